/*
 * Sends analytics hits through the EasyTracker singleton, guarded by one static enable flag that
 * every public method checks first. Event and purchase hits start as a parameter map. When a
 * non-zero widget id is given, addWidgetParams adds custom dimensions for that widget's type,
 * locale, theme, advanced mode and shown tabs before the map is sent. The session methods only
 * write debug log lines.
 */
package com.gardatia.local.utils;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.Constants.Analytics;
import com.gardatia.theme.Theme;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsUtils {
	private static final String LOG_TAG = AnalyticsUtils.class
			.getSimpleName();

	private static boolean mEnabled = true;

	/**
	 * Runs the session call before storing the flag, so the check inside it sees the old value:
	 * disabling from enabled still logs stopSession, while enabling from disabled logs nothing.
	 */
	public static void setEnabledManual(final boolean enabled,
			final Context context) {
		if (!enabled) {
			stopSession(context);
		} else {
			startSession(context);
		}
		mEnabled = enabled;
	}

	/**
	 * Changes the flag without the session side effects of setEnabledManual.
	 */
	public static void setEnabled(final boolean enabled) {
		mEnabled = enabled;
	}

	public static void stopSession(Context context) {

		if (mEnabled) {
			Log.d(LOG_TAG, "stopSession()");
		}
	}

	public static void startSession(Context context) {

		if (mEnabled) {
			Log.d(LOG_TAG, "startSession()");
		}
	}

	/**
	 * Fills custom dimensions 1 to 4 from the widget's stored State, then adds one dimension per
	 * shown tab starting at PARAM_PLUGIN, capped at PARAM_PLUGIN_MAX_COUNT. Three tabs give
	 * dimensions 5, 6 and 7, and twelve tabs stop at 10.
	 */
	private static void addWidgetParams(Map<String, String> params,
			Context context, int appWidgetId) {
		if (mEnabled) {
			String widgetTypeParam = Analytics.PARAM_WIDGET_TYPE_NORMAL;
			if (OfficeWidgetProvider.isAppWidgetId_x1Widget(appWidgetId,
					context)) {
				widgetTypeParam = Analytics.PARAM_WIDGET_TYPE_X1;

			}
			final State state = State.getState(context, appWidgetId);
			params.put(Fields.customDimension(Analytics.PARAM_WIDGET_TYPE),
					widgetTypeParam);
			params.put(Fields.customDimension(Analytics.PARAM_LANGUAGE),
					context.getResources().getConfiguration().locale
					.toString()
					);
			params.put(Fields.customDimension(Analytics.PARAM_THEME),
					Theme.getInstance(state.theme).name());
			params.put(Fields.customDimension(Analytics.PARAM_ADVANCED_MODE),
					String.valueOf(BillingHelper.getAdvancedMode(context)));

			for (int j = 0; j < state.getShowTabs().length
					&& j < Analytics.PARAM_PLUGIN_MAX_COUNT; j++) {
				params.put(
						Fields.customDimension(Analytics.PARAM_PLUGIN + j),
						state.getShowTabs()[j]);
			}
		}
	}

	public static void logPurchaseFinished(final boolean success,
			final String purchaseToken, Context context, int appWidgetId) {
		if (mEnabled) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(Analytics.PARAM_PURCHASE_SUCCESS,
					String.valueOf(success));
			if (purchaseToken != null) {
				params.put(Analytics.PARAM_PURCHASE_SUCCESS, purchaseToken);
			}
			// Zero means no widget, so no widget dimensions are added.
			if (appWidgetId != 0) {
				addWidgetParams(params, context, appWidgetId);
			}

			EasyTracker.getInstance(context).set(Fields.HIT_TYPE, "purchase");
			EasyTracker.getInstance(context).send(params);
		}
	}

	public static void logDefaultEvent(String event, Context context,
			int appWidgetId) {
		if (mEnabled) {
			Log.d(LOG_TAG, "logDefaultEvent()");

			// Builds a standard event hit with an empty label and no value; the built map is then
			// extended with the widget dimensions.
			Map<String, String> params = MapBuilder.createEvent(
					Analytics.CATEGORY_NAME, //category
					event, //action
					"", //label
					null //value
					) //event
			.build();
			if (appWidgetId != 0) {
				addWidgetParams(params, context, appWidgetId);
			}
			EasyTracker.getInstance(context).send(
					params);
		}
	}

	private static Tracker getGaTracker(final Context context) {
		GoogleAnalytics googleAnalytics = GoogleAnalytics
				.getInstance(context);
		return googleAnalytics.getTracker(context
				.getString(R.string.ga_trackingId));
	}
}
