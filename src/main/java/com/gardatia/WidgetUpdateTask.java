/*
 * Builds the RemoteViews for one app widget on a background thread and pushes them to
 * AppWidgetManager. doInBackground chooses between the tabbed home-screen build and the
 * lock-screen build from the widget size, then publishes the result under a static monitor unless
 * the task was cancelled. The tabbed build takes a layout from the static tables, lets ThemeEngine
 * style it, and draws one icon and badge per configured tab. It then fills the content area for
 * the selected tab through getPluginsData, which handles clock or weather, a contacts collection,
 * or a plugin's data list. State is reloaded at the start of every build, and isCancelled is
 * polled between steps so a cancelled task stops early with partial views.
 */
package com.gardatia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.gardatia.State.ButtonsPosition;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.DataListUtils;
import com.gardatia.local.utils.DateTimeUtils;
import com.gardatia.local.utils.LocaleContainer;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.local.utils.WidgetSize;
import com.gardatia.plugins.contacts.ContactsFillerService;
import com.gardatia.plugins.contacts.PopUpContactActivity;
import com.gardatia.plugins.contacts.SOWContactsPlugin;
import com.gardatia.plugins.weatherandclock.SOWClockPlugin;
import com.gardatia.plugins.weatherandclock.SOWWeatherClockPlugin;
import com.gardatia.plugins.weatherandclock.WeatherLayout;
import com.gardatia.plugins.weatherandclock.WeatherViewUpdater;
import com.gardatia.theme.ListRow;
import com.gardatia.theme.Theme;
import com.gardatia.theme.ThemeEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Each instance serves one widget id and, as an AsyncTask, executes once. res and mContext are
 * cleared when doInBackground ends, so none of the helper methods may be called afterwards.
 */
public class WidgetUpdateTask extends AsyncTask<Void, Void, Void> {

	private static final String LOG_TAG = WidgetUpdateTask.class.getSimpleName();

	private final int mAppWidgetId;
	/**
	 * When true, getPluginsData asks the plugin worker for forceGetData instead of getData, and
	 * passes the flag to the weather plugin.
	 */
	private final boolean mForceUpdate;

	/**
	 * Indexed in getRemoteViews as (0 for left-aligned text, 3 for right) + button position id +
	 * text_size * 6. The first six entries are normal text and the last six large. The index stays
	 * inside the twelve entries only for position ids 0 to 2 and text_size 0 or 1. Example: right
	 * alignment, position id 2, text_size 1 gives 3 + 2 + 6 = 11,
	 * widget_vertical_tabl_right_old_large.
	 */
	public static final int[] widgetLayouts = {
			R.layout.new_tabs_layout_small,
			R.layout.widget_vertical_tabr_old,
			R.layout.widget_vertical_tabl_old,
			R.layout.new_tabs_layout_right_small,
			R.layout.widget_vertical_tabr_right_old,
			R.layout.widget_vertical_tabl_right_old,
			R.layout.new_tabs_layout_large, // state.text_size > 0
			R.layout.widget_vertical_tabr_old_large,
			R.layout.widget_vertical_tabl_old_large,
			R.layout.new_tabs_layout_right_large,
			R.layout.widget_vertical_tabr_right_old_large,
			R.layout.widget_vertical_tabl_right_old_large
	};

	/**
	 * Read for x1 widgets with normal text. Entries 0 to 5 are left-aligned and 6 to 11
	 * right-aligned. Within each half, entries 0 to 2 serve three tabs, 3 and 4 serve two tabs,
	 * and 5 serves one tab, offset by the selected tab. Example: left alignment, two tabs, second
	 * selected gives 0 + 3 + 1 = 4, x1_a2_tabs2_color_normal_left.
	 */
	public static final int[] layouts_x1 = {
			R.layout.x1_a1_tabs3_color_normal_left,
			R.layout.x1_a2_tabs3_color_normal_left,
			R.layout.x1_a3_tabs3_color_normal_left,
			R.layout.x1_a1_tabs2_color_normal_left,
			R.layout.x1_a2_tabs2_color_normal_left,
			R.layout.x1_a1_tabs1_color_normal_left,
			R.layout.x1_a1_tabs3_color_normal_right,
			R.layout.x1_a2_tabs3_color_normal_right,
			R.layout.x1_a3_tabs3_color_normal_right,
			R.layout.x1_a1_tabs2_color_normal_right,
			R.layout.x1_a2_tabs2_color_normal_right,
			R.layout.x1_a1_tabs1_color_normal_right
	};

	/**
	 * Same ordering as layouts_x1, chosen instead whenever state.text_size is not 0.
	 */
	public static final int[] layouts_x1_large = {
			R.layout.x1_a1_tabs3_color_large_left,
			R.layout.x1_a2_tabs3_color_large_left,
			R.layout.x1_a3_tabs3_color_large_left,
			R.layout.x1_a1_tabs2_color_large_left,
			R.layout.x1_a2_tabs2_color_large_left,
			R.layout.x1_a1_tabs1_color_large_left,
			R.layout.x1_a1_tabs3_color_large_right,
			R.layout.x1_a2_tabs3_color_large_right,
			R.layout.x1_a3_tabs3_color_large_right,
			R.layout.x1_a1_tabs2_color_large_right,
			R.layout.x1_a2_tabs2_color_large_right,
			R.layout.x1_a1_tabs1_color_large_right
	};

	/**
	 * Single layout used by updateLockScreenDisplayState for widgets of size SIZE_LOCK_SCREEN.
	 */
	public static final int layoutLockScreen = R.layout.lock_screen_layout;


	/**
	 * Cached in the constructor and read by almost every helper. It is set to null at the end of
	 * doInBackground.
	 */
	Resources res;
    /**
     * Static, so updateAppWidget calls from all running tasks in the process are serialized, not
     * just calls from one instance.
     */
    private static final Object mMonitor = new Object();
	private Context mContext;

    /**
     * A null forceUpdate means no flag was given. Example: Boolean.FALSE yields mForceUpdate false
     * and mUserUpdate true, while null yields false for both.
     */
    public WidgetUpdateTask(Context context, int appWidgetId, Boolean forceUpdate) {
		mContext = context;
		mAppWidgetId = appWidgetId;
		mForceUpdate = forceUpdate == null ? false : forceUpdate;
		res = mContext.getResources();
        // True for any non-null argument, including Boolean.FALSE, so it records that a flag was
        // supplied, not its value.
        mUserUpdate = forceUpdate == null ? false : true;
    }

	public final boolean mUserUpdate;

	/**
	 * Runs on the AsyncTask worker thread. Both builds only assemble RemoteViews actions, and
	 * nothing reaches the host until updateAppWidget below.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		Log.i(LOG_TAG, "updateTaskStarted, widget: " + mAppWidgetId);
		RemoteViews remoteView;
		// The size decides the whole build. Every size except SIZE_LOCK_SCREEN takes the tabbed
		// path.
		WidgetSize widgetType = OfficeWidgetProvider.getWidgetSize(mAppWidgetId, mContext);
		if (!widgetType.equals(WidgetSize.SIZE_LOCK_SCREEN)) {
			remoteView = updateDisplayState();
		} else {
			remoteView = updateLockScreenDisplayState();
		}

		// A cancelled task may have returned a partly built RemoteViews early. That result is
		// dropped here instead of being published.
		if (!isCancelled()) {
			synchronized (mMonitor) {
				Log.d(LOG_TAG, "updatingAppwidget " + mAppWidgetId);
				AppWidgetManager.getInstance(mContext).updateAppWidget(mAppWidgetId, remoteView);
			}
		} else {
			Log.w(LOG_TAG, "updateTask cancelled, widget: " + mAppWidgetId);
		}
		// Releasing these fields lets the Context be collected once the task finishes. Any helper
		// reached after this point would dereference null.
		res = null;
		mContext = null;
		return null;
	}

	/**
	 * Loads State, picks a layout, and themes it. A 4x1 widget fills fixed slots tab_i and btn_i
	 * that already exist in its layout. Every other size inflates one tab view per entry and
	 * appends it to tab_linearl. Only the selected tab (widgetViewMode) gets its content loaded.
	 * Tab type is decided by substring: entries containing "calendar" or "clock" use theme-drawn
	 * bitmaps, and all others use icons from the theme's arrays.
	 */
	@TargetApi(15)
	public RemoteViews updateDisplayState() {
		State state = State.getState(mContext, mAppWidgetId);

		boolean isOrientationLand = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		WidgetSize widgetType = OfficeWidgetProvider.getWidgetSize(mAppWidgetId, mContext);

		// getRemoteViews also applies state.language through LocaleContainer, before any label
		// below is read from resources.
		RemoteViews remoteView = getRemoteViews(state, res);
		ThemeEngine themeEngine = ThemeEngine.getInstance();

		themeEngine.setTheme(mContext, remoteView, state, widgetType, isOrientationLand);

		// A pair of tab backgrounds for the current button position. Element 0 is used for
		// unselected tabs and element 1 for the selected tab.
		int[] tabres = themeEngine.tabres_all[state.getButtonsPosition().getId()];

		Theme theme = state.getTheme();

		// addView only appends, so the tab container is emptied first so that each build holds
		// exactly one view per tab.
		remoteView.removeAllViews(R.id.tab_linearl);

		int tmpTabId, numberOfNotifies;
		boolean pressedCalendar, pressedClock;

		// In 4x1 layouts the slots are resolved by name, for example tab_2 and btn_2 for i = 2.
		// getIdentifier returns 0 for a name the layout does not define.
		if (widgetType.equals(WidgetSize.SIZE_4X1)) {
			for (int i = 0; i < state.showTabs.length; i++) {
				if (isCancelled()) return remoteView;

				tmpTabId = res.getIdentifier("tab_" + i, "id", mContext.getPackageName());
				if (state.showTabs[i].contains("calendar")) {
					// The pressed icon is used only when the theme supports pressed icons and this
					// tab is the selected one. The flag is also saved per widget through
					// State.saveTabCalendarState.
					pressedCalendar = theme.needUsePressedIcons() && i == state.getWidgetViewMode();
					State.saveTabCalendarState(mContext, mAppWidgetId, pressedCalendar);
					Bitmap calendarIcon = theme.getCalendarIcon(mContext, pressedCalendar);
					remoteView.setImageViewBitmap(res.getIdentifier("btn_" + i, "id", mContext.getPackageName()),
							calendarIcon);
					if (Utils.sdkVersionAbove16()) {
						remoteView.setContentDescription(res.getIdentifier("btn_" + i, "id", mContext.getPackageName()),
								res.getString(R.string.calendar_label));
					}
				} else if (state.showTabs[i].contains("clock")) {
					pressedClock = theme.needUsePressedIcons() && i == state.getWidgetViewMode();
					State.saveTabClockState(mContext, mAppWidgetId, pressedClock);
					Bitmap clockIcon = theme.getClockIcon(mContext, pressedClock);
					remoteView.setImageViewBitmap(res.getIdentifier("btn_" + i, "id", mContext.getPackageName()),
							clockIcon);
					if (Utils.sdkVersionAbove16()) {
						remoteView.setContentDescription(res.getIdentifier("btn_" + i, "id", mContext.getPackageName()),
								res.getString(R.string.clock_label));
					}
				} else {
					// Each TypedArray obtained here is recycled exactly once on every branch. Only
					// the pressed array can be null, which happens when the theme has no pressed
					// icons.
					TypedArray pressedIconsArray = null;
					if (theme.needUsePressedIcons()) {
						pressedIconsArray = state.getTheme().getIconsArrayPressed(res);
					}
					TypedArray iconsArray = state.getTheme().getIconsArray(res);

					int imageResourceId;
					String plugPref = Utils.getPluginPrefix(state.showTabs[i]);
					// The position of the plugin prefix in plugins_prefixes is used as the index
					// into the theme's icon arrays, so those arrays must follow the same order.
					// Example: a prefix at position 2 takes the third icon.
					int index = Utils.indexOf(res.getStringArray(R.array.plugins_prefixes), plugPref);
					if (theme.needUsePressedIcons() && pressedIconsArray != null) {
						if (state.getWidgetViewMode() == i) {
							imageResourceId = pressedIconsArray.getResourceId(index, 0);
							pressedIconsArray.recycle();
							iconsArray.recycle();
						} else {
							imageResourceId = iconsArray.getResourceId(index, 0);
							iconsArray.recycle();
							pressedIconsArray.recycle();
						}
					} else {
						imageResourceId = iconsArray.getResourceId(index, 0);
						iconsArray.recycle();
					}
					remoteView.setImageViewResource(res.getIdentifier("btn_" + i, "id", mContext.getPackageName()),
							imageResourceId);
					if (Utils.sdkVersionAbove16()) {
						remoteView.setContentDescription(res.getIdentifier("btn_" + i, "id", mContext.getPackageName()),
								plugPref);
					}
					// The drawable level is set to the plugin instance number, so a level-list
					// icon can show a variant for each instance of the same plugin.
					remoteView.setInt(res.getIdentifier("btn_" + i, "id", mContext.getPackageName()),
							"setImageLevel", Utils.getPluginInstanceNumber(state.showTabs[i]));
				}
				remoteView.setViewVisibility(tmpTabId, View.VISIBLE);

				// A tap sends the control intent "active_" followed by the full tab entry, which
				// carries the plugin prefix and instance.
				remoteView.setOnClickPendingIntent(tmpTabId, OfficeWidgetProvider.makeControlPendingIntent(mContext,
						"active_" + state.showTabs[i], mAppWidgetId));

				// The "_" + i suffix points getPluginsNotifies at this slot's badge views, for
				// example btn_warn_1 and btn_warn_bg_1.
				getPluginsNotifies(remoteView, state.showTabs[i], mAppWidgetId, "_" + i, state);

				if (state.widgetViewMode == i) {
					getPluginsData(remoteView, state, mAppWidgetId, widgetType, mForceUpdate);
				}
			}

			// Looks up the name by position in parallel arrays: selected entry, then its prefix,
			// then its index in plugins_prefixes, then the same index in plugins_names.
			if (!isOrientationLand) { // if not landscape, show plugin name under
				remoteView.setTextViewText(R.id.plugin_name_x1,
						res.getStringArray(R.array.plugins_names)[Utils.indexOf(
								res.getStringArray(R.array.plugins_prefixes),
								Utils.getPluginPrefix(state.showTabs[state.widgetViewMode]))]);
			}
			// The 4x1 path returns before State.storeState, so nothing changed here is written
			// back apart from the pressed flags saved per tab.
			return remoteView; // return if widget 4x1
		}

		// The number of tabs that fit for this button position and orientation. It is compared
		// with the real tab count below to decide whether the overflow button appears.
		int showTabsCount = getMaxCountOfTabs(state);
		for (int i = 0; i < state.getShowTabs().length; i++) {
			if (isCancelled()) return remoteView;
			// The tab layout depends on the button position: a bottom-row variant or a side-column
			// variant.
			RemoteViews tabView = new RemoteViews(mContext.getPackageName(),
					state.getButtonsPosition() == ButtonsPosition.BOTTOM ? R.layout.tab_buttons_linear_layout_bottom
							: R.layout.tab_buttons_linear_layout_side);


			if (state.showTabs[i].contains("calendar")) {
				pressedCalendar = theme.needUsePressedIcons() && i == state.getWidgetViewMode();
				Bitmap calendarIcon = theme.getCalendarIcon(mContext, pressedCalendar);
				State.saveTabCalendarState(mContext, mAppWidgetId, pressedCalendar);
				tabView.setImageViewBitmap(R.id.btn_background, calendarIcon);
				if (Utils.sdkVersionAbove16()) {
					tabView.setContentDescription(R.id.btn_background, res.getString(R.string.calendar_label));
				}
			} else if (state.showTabs[i].contains("clock")) {
				pressedClock = theme.needUsePressedIcons() && i == state.getWidgetViewMode();
				State.saveTabClockState(mContext, mAppWidgetId, pressedClock);
				Bitmap clockIcon = theme.getClockIcon(mContext, pressedClock);
				tabView.setImageViewBitmap(R.id.btn_background, clockIcon);
				if (Utils.sdkVersionAbove16()) {
					tabView.setContentDescription(R.id.btn_background, res.getString(R.string.clock_label));
				}
			} else {
				TypedArray pressedIconsArray = null;
				if (theme.needUsePressedIcons()) {
					pressedIconsArray = state.getTheme().getIconsArrayPressed(res);
				}
				TypedArray iconsArray = state.getTheme().getIconsArray(res);

				int imageResourceId;
				String plugPref = Utils.getPluginPrefix(state.showTabs[i]);
				int index = Utils.indexOf(res.getStringArray(R.array.plugins_prefixes), plugPref);
				if (theme.needUsePressedIcons() && pressedIconsArray != null) {
					if (state.getWidgetViewMode() == i) {
						imageResourceId = pressedIconsArray.getResourceId(index, 0);
						pressedIconsArray.recycle();
						iconsArray.recycle();
					} else {
						imageResourceId = iconsArray.getResourceId(index, 0);
						iconsArray.recycle();
						pressedIconsArray.recycle();
					}
				} else {
					imageResourceId = iconsArray.getResourceId(index, 0);
					iconsArray.recycle();
				}
				tabView.setImageViewResource(R.id.btn_background, imageResourceId);
				if (Utils.sdkVersionAbove16()) {
					tabView.setContentDescription(R.id.btn_background, plugPref);
				}
				tabView.setInt(R.id.btn_background,
						"setImageLevel", Utils.getPluginInstanceNumber(state.showTabs[i]));
			}

			tabView.setOnClickPendingIntent(R.id.tab_for_button, OfficeWidgetProvider.makeControlPendingIntent(
					mContext, "active_" + state.showTabs[i], mAppWidgetId));

			// The count is recorded in State and persisted by storeState at the end of this
			// method.
			numberOfNotifies = getPluginsNotifies(tabView, state.showTabs[i], mAppWidgetId, "", state);
			state.setNotifiesForTab(i, numberOfNotifies);

			if (state.widgetViewMode == i) {
				getPluginsData(remoteView, state, mAppWidgetId, widgetType, mForceUpdate);
			}

			// Uses tabres[1] for the selected tab and tabres[0] for all others.
			int background_res_id = i != state.widgetViewMode ? tabres[0] : tabres[1];
			tabView.setInt(R.id.tab_for_button,
					"setBackgroundResource", background_res_id);
			tabView.setViewVisibility(R.id.tab_for_button, View.VISIBLE);

			remoteView.addView(R.id.tab_linearl, tabView);
		}


		// All tabs were still added above. This only swaps the settings button for the plugin-list
		// button, and only from Honeycomb on. Example: with a limit of 4 and 6 configured tabs,
		// openFullPluginsList shows and tab_settings is gone.
		if (showTabsCount < state.getShowTabs().length &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			remoteView.setViewVisibility(R.id.openFullPluginsList, View.VISIBLE);
			remoteView.setOnClickPendingIntent(R.id.openFullPluginsList, OfficeWidgetProvider.makeControlPendingIntent(
					mContext, "open_plugins_list", mAppWidgetId));
			remoteView.setViewVisibility(R.id.tab_settings, View.GONE);
		} else {
			remoteView.setViewVisibility(R.id.openFullPluginsList, View.GONE);
			remoteView.setViewVisibility(R.id.tab_settings, View.VISIBLE);
		}

		// The settings click is wired even when tab_settings was hidden above, so it is ready when
		// the overflow case ends.
		remoteView.setOnClickPendingIntent(R.id.tab_settings, OfficeWidgetProvider.makeControlPendingIntent(mContext,
				"com.organizer.OPEN_CONFIG_ACTIVITY", mAppWidgetId));
		if (Utils.sdkVersionAbove16()) {
			remoteView.setContentDescription(R.id.tab_settings, res.getString(R.string.global_settings_label));
		}

		// Writes back State, including the per-tab notification counts set in the loop.
		State.storeState(mContext, mAppWidgetId, state);

		return remoteView;
	}

	/**
	 * Picks one of four constants: horizontal or vertical by button position (BOTTOM means
	 * horizontal), then landscape or portrait by the current configuration.
	 */
	private int getMaxCountOfTabs(State state) {
		final Configuration systemConfiguration = mContext.getResources().getConfiguration();
		boolean isLandscape = systemConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
		ButtonsPosition buttonsPosition = state.getButtonsPosition();
		return buttonsPosition == ButtonsPosition.BOTTOM ?
				(isLandscape ? Constants.MAX_TAB_COUNT_HORIZONTAL_LANDSCAPE : Constants.MAX_TAB_COUNT_HORIZONTAL_PORTRAIT) :
				(isLandscape ? Constants.MAX_TAB_COUNT_VERTICAL_LANDSCAPE : Constants.MAX_TAB_COUNT_VERTICAL_PORTRAIT);
	}

	/**
	 * Fills a fixed number of containers, lock_screen_tab_1 to lock_screen_tab_N, where N is
	 * MAX_TAB_ON_LOCK_SCREEN. Each container is hidden first and shown only if a tab exists for
	 * it. Theming always passes landscape false. Taps go straight to the plugin's own action
	 * intent, not to the control intent. No content area is filled and State is not stored.
	 */
	@TargetApi(15)
	public RemoteViews updateLockScreenDisplayState() {
		State state = State.getState(mContext, mAppWidgetId);

		WidgetSize widgetType = OfficeWidgetProvider.getWidgetSize(mAppWidgetId, mContext);

		RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), layoutLockScreen);
		ThemeEngine themeEngine = ThemeEngine.getInstance();
		themeEngine.setTheme(mContext, remoteView, state, widgetType, false);

		Theme theme = state.getTheme();
		int i, tabContainerId;

		int maxCount = Constants.MAX_TAB_ON_LOCK_SCREEN;
		RemoteViews tabView;
		PluginWorker pluginWorker;
		// The loop runs over slots, not tabs. Slots beyond showTabs stay invisible, and tabs
		// beyond the slot count are not shown.
		for (i = 0; i < maxCount; i++) {
			// Container ids are numbered from 1 while i starts at 0, so slot i uses
			// lock_screen_tab_(i + 1).
			tabContainerId = mContext.getResources().getIdentifier(
					"lock_screen_tab_" + (i + 1), "id", mContext.getPackageName());
			tabView = new RemoteViews(mContext.getPackageName(), R.layout.tab_buttons_lock_screen);

			remoteView.setViewVisibility(tabContainerId, View.INVISIBLE);

			if (i < state.showTabs.length) {
				if (isCancelled() || i > maxCount) {
					return remoteView;
				}

				if (state.showTabs[i].contains("calendar")) {
					boolean pressedCalendar = theme.needUsePressedIcons() && i == state.getWidgetViewMode();
					State.saveTabCalendarState(mContext, mAppWidgetId, pressedCalendar);
					Bitmap calendarIcon = theme.getCalendarIcon(mContext, pressedCalendar);
					tabView.setImageViewBitmap(R.id.btn_background, calendarIcon);
					if (Utils.sdkVersionAbove16()) {
						tabView.setContentDescription(R.id.btn_background, res.getString(R.string.calendar_label));
					}
				} else if (state.showTabs[i].contains("clock")) {
					boolean pressedClock = theme.needUsePressedIcons() && i == state.getWidgetViewMode();
					State.saveTabClockState(mContext, mAppWidgetId, pressedClock);
					Bitmap clockIcon = theme.getClockIcon(mContext, pressedClock);
					tabView.setImageViewBitmap(R.id.btn_background, clockIcon);
					if (Utils.sdkVersionAbove16()) {
						tabView.setContentDescription(R.id.btn_background, res.getString(R.string.clock_label));
					}
				} else {
					TypedArray pressedIconsArray = null;
					if (theme.needUsePressedIcons()) {
						pressedIconsArray = state.getTheme().getIconsArrayPressed(res);
					}
					TypedArray iconsArray = state.getTheme().getIconsArray(res);

					int imageResourceId;
					String plugPref = Utils.getPluginPrefix(state.showTabs[i]);
					int index = Utils.indexOf(res.getStringArray(R.array.plugins_prefixes), plugPref);
					if (theme.needUsePressedIcons() && pressedIconsArray != null) {
						if (state.getWidgetViewMode() == i) {
							imageResourceId = pressedIconsArray.getResourceId(index, 0);
							pressedIconsArray.recycle();
							iconsArray.recycle();
						} else {
							imageResourceId = iconsArray.getResourceId(index, 0);
							iconsArray.recycle();
							pressedIconsArray.recycle();
						}
					} else {
						imageResourceId = iconsArray.getResourceId(index, 0);
						iconsArray.recycle();
					}
					tabView.setImageViewResource(R.id.btn_background, imageResourceId);
					if (Utils.sdkVersionAbove16()) {
						tabView.setContentDescription(R.id.btn_background, plugPref);
					}
					tabView.setInt(R.id.btn_background,
							"setImageLevel", Utils.getPluginInstanceNumber(state.showTabs[i]));
				}

				// The worker is fetched with instance 0, whereas the content path uses the
				// instance number parsed from the tab entry.
				pluginWorker = Utils.getPluginWorker(mContext, mAppWidgetId,
						Utils.getPluginPrefix(state.showTabs[i]), 0);

				// Clock tabs take their action from SOWClockPlugin. Other tabs use the worker's
				// intent, and a tab whose worker is null gets no click action.
				if (Utils.getPluginPrefix(state.showTabs[i]).contains("clock")) {
					tabView.setOnClickPendingIntent(R.id.tab_for_button,
							SOWClockPlugin.getInstance().getOnClickActionIntent(mContext));
				} else if (pluginWorker != null) {
					tabView.setOnClickPendingIntent(R.id.tab_for_button,
							pluginWorker.getOnClickActionIntent(mContext, mAppWidgetId));
				}
				getPluginsNotifies(tabView, state.showTabs[i], mAppWidgetId, "", state);
				tabView.setViewVisibility(R.id.tab_for_button, View.VISIBLE);

				// Clears the container so it holds only this tab view before the container is made
				// visible.
				remoteView.removeAllViews(tabContainerId);
				remoteView.addView(tabContainerId, tabView);
				remoteView.setViewVisibility(tabContainerId, View.VISIBLE);
			}
		}


		remoteView.setOnClickPendingIntent(R.id.tab_settings, OfficeWidgetProvider.makeControlPendingIntent(mContext,
				"com.organizer.OPEN_CONFIG_ACTIVITY", mAppWidgetId));
		if (Utils.sdkVersionAbove16()) {
			remoteView.setContentDescription(R.id.tab_settings, res.getString(R.string.global_settings_label));
		}

		return remoteView;
	}

	/**
	 * Applies the stored language, then picks a layout. x1 widgets index layouts_x1 or
	 * layouts_x1_large; every other size indexes widgetLayouts. Text alignment comes from the
	 * text_align string resource, where "right" selects the right-aligned half of each table.
	 */
	private RemoteViews getRemoteViews(State state, Resources res) {
		RemoteViews remoteView;
		LocaleContainer.setAppLocale(mContext, state.language);
		if (OfficeWidgetProvider.isAppWidgetId_x1Widget(mAppWidgetId, mContext)) {
			int tabCountOffset = 0;
			// Selects the block for the tab count: 5 for one tab, 3 for two, and 0 for any other
			// count.
			if (state.showTabs.length == 1) tabCountOffset = 5; else
			if (state.showTabs.length == 2) tabCountOffset = 3;
			int[] layouts_x1_select;
			if (state.text_size == 0) {
				layouts_x1_select = layouts_x1;
			} else {
				layouts_x1_select = layouts_x1_large;
			}
			// Example: right alignment, one tab, large text gives layouts_x1_large[6 + 5 + 0],
			// x1_a1_tabs1_color_large_right.
			remoteView = new RemoteViews(
					mContext.getPackageName(),
					layouts_x1_select[(!(res.getString(R.string.text_align).equals("right")) ? 0 : 6) +
							tabCountOffset + state.widgetViewMode]);
		} else {
			// Example: left alignment, position id 1, text_size 0 gives widgetLayouts[1],
			// widget_vertical_tabr_old.
			remoteView = new RemoteViews(
					mContext.getPackageName(),
					widgetLayouts[(!(res.getString(R.string.text_align).equals("right")) ? 0 : 3) +
							state.getButtonsPosition().getId() +
							state.text_size * 6]);
		}
		return remoteView;
	}

	/**
	 * Fills the content area for the selected tab. The branches are tested in order: an entry
	 * containing "clock", then one containing "contacts", then any plugin with a worker. Each
	 * branch hides the sibling containers it does not use, because all containers live in the same
	 * layout. A tab that matches none of them and has a null worker leaves the content area
	 * untouched.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void getPluginsData(
			RemoteViews remoteView,
			State state,
			int appWidgetId,
			WidgetSize widgetType,
			boolean forceUpdate) {

		if (isCancelled()) {
			return;
		}

		// The worker is looked up before the branch. The clock and contacts branches never use it.
		String plugin = state.showTabs[state.widgetViewMode];
		PluginWorker pluginWorker = Utils.getPluginWorker(mContext, appWidgetId,
				Utils.getPluginPrefix(plugin), Utils.getPluginInstanceNumber(plugin));

		if (plugin.contains("clock")) {

			remoteView.setViewVisibility(R.id.list_view_text_square, View.GONE);
			remoteView.setViewVisibility(R.id.contacts_layout, View.GONE);

			// The collection view is hidden, and the host is told its data changed so it stops
			// showing the previous adapter's rows.
			if (Utils.sdkVersionAbove16()) {
				remoteView.setViewVisibility(R.id.text_square, View.GONE);
				AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(
						appWidgetId, R.id.text_square);
			}

			// With weather enabled, weather_square replaces the digital clock and is filled from
			// the weather plugin's data Intent, which is fetched honoring forceUpdate. Otherwise
			// processClock draws the digital clock from image resources.
			if (state.isWeatherEnabled()) {
				SOWWeatherClockPlugin weatherPlugin = SOWWeatherClockPlugin.getInstance();
				remoteView.setOnClickPendingIntent(R.id.weather_square,
						weatherPlugin.getOnClickActionIntent(mContext, appWidgetId));

				remoteView.setViewVisibility(R.id.weather_square, View.VISIBLE);
				remoteView.setViewVisibility(R.id.digital_clock_square, View.GONE);
				WeatherLayout weatherLayout = WeatherLayout.getWeatherLayout(mContext, state);
				Intent data = weatherPlugin.getData(mContext, appWidgetId, forceUpdate);
				WeatherViewUpdater updater = new WeatherViewUpdater(mContext, remoteView, appWidgetId, data);
				updater.updateTodayWeather(weatherLayout);
			} else {
				remoteView.setOnClickPendingIntent(R.id.digital_clock_square,
						SOWClockPlugin.getInstance().getOnClickActionIntent(mContext));

				remoteView.setViewVisibility(R.id.weather_square, View.GONE);
				remoteView.setViewVisibility(R.id.digital_clock_square, View.VISIBLE);
				processClock(remoteView, state, appWidgetId);
			}

			return;
		}

		if (plugin.contains("contacts")) {

			SOWContactsPlugin.getInstance();

			remoteView.setViewVisibility(R.id.contacts_layout, View.VISIBLE);
			int contentViewId;
			// The grid matches the tab bar position: contacts_grid_bottom for BOTTOM and
			// contacts_grid_side otherwise. The other grid is hidden.
			if (state.getButtonsPosition() == ButtonsPosition.BOTTOM) {
				contentViewId = R.id.contacts_grid_bottom;
				remoteView.setViewVisibility(R.id.contacts_grid_side, View.GONE);
			} else {
				contentViewId = R.id.contacts_grid_side;
				remoteView.setViewVisibility(R.id.contacts_grid_bottom, View.GONE);
			}
			remoteView.setViewVisibility(contentViewId, View.VISIBLE);

			remoteView.setViewVisibility(R.id.weather_square, View.GONE);
			remoteView.setViewVisibility(R.id.digital_clock_square, View.GONE);
			remoteView.setViewVisibility(R.id.list_view_text_square, View.GONE);
			remoteView.setViewVisibility(R.id.text_square, View.GONE);

			Intent intent = new Intent(mContext, ContactsFillerService.class);
			intent.putExtra("appWidgetId", appWidgetId);
			// Setting the data to the Intent's own URI form includes the widget id extra in the
			// data. Intent equality ignores extras, so without this every widget's service intent
			// would compare equal and could share one adapter.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			remoteView.setRemoteAdapter(contentViewId, intent);

			// Clicks on grid items launch PopUpContactActivity in a new, cleared task, merged with
			// any fill-in intent the item supplies.
			Intent intentTemplate = new Intent(mContext, PopUpContactActivity.class);
			intentTemplate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT means every widget shares this one
			// PendingIntent, and each build refreshes it.
			remoteView.setPendingIntentTemplate(contentViewId, PendingIntent.getActivity(mContext, 0, intentTemplate,
					PendingIntent.FLAG_UPDATE_CURRENT));

			// Makes the host re-query ContactsFillerService for this widget's grid.
			AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(
					appWidgetId, contentViewId);

			return;
		}

		// If no worker exists for the selected tab, nothing in the content area is changed on this
		// path.
		if (pluginWorker != null) {
			boolean isAdvancedMode = BillingHelper.getAdvancedMode(mContext);

			if (!widgetType.equals(WidgetSize.SIZE_4X1)) {
				remoteView.setViewVisibility(R.id.weather_square, View.GONE);
				remoteView.setViewVisibility(R.id.digital_clock_square, View.GONE);
				remoteView.setViewVisibility(R.id.contacts_layout, View.GONE);
			}

			List<WidgetDataMulti> alWD;
			// forceGetData is used when the task was built with a true force flag. Otherwise
			// getData is used.
			if (forceUpdate) {
				alWD = pluginWorker.forceGetData(mContext, appWidgetId);
			} else {
				alWD = pluginWorker.getData(mContext, appWidgetId);
			}
			// For a locked plugin without advanced mode, this replaces the fetched entries with
			// one error entry before any rendering.
			checkFreePlugin(alWD, state);

			// The collection view is used only above API 16, with non-empty data, on widgets other
			// than 4x1. Its rows then take clicks through a template. Otherwise the whole list
			// container gets one click action. In both cases a locked plugin leads to the config
			// screen.
			if (Utils.sdkVersionAbove16() && !Utils.isEmptyData(alWD) && !widgetType.equals(WidgetSize.SIZE_4X1)) {
				if (isFreePlugin(plugin) || isAdvancedMode) {
					remoteView.setPendingIntentTemplate(R.id.text_square,
							generateListViewPendingIntentTemplate(state, mContext, appWidgetId));
				} else {
					remoteView.setPendingIntentTemplate(R.id.text_square, OfficeWidgetProvider.makeControlPendingIntent(mContext,
							"com.organizer.OPEN_CONFIG_ACTIVITY", mAppWidgetId));
				}
			} else {
				if (isFreePlugin(plugin) || isAdvancedMode) {
					remoteView.setOnClickPendingIntent(R.id.list_view_text_square, pluginWorker.getOnClickActionIntent(mContext, appWidgetId));
				} else {
					remoteView.setOnClickPendingIntent(R.id.list_view_text_square, OfficeWidgetProvider.makeControlPendingIntent(mContext,
							"com.organizer.OPEN_CONFIG_ACTIVITY", mAppWidgetId));
				}
			}
			remoteView.setViewVisibility(R.id.list_view_text_square, View.VISIBLE);

			if (!widgetType.equals(WidgetSize.SIZE_4X1)) {
				remoteView.setViewVisibility(R.id.digital_clock_square, View.GONE);
			}

			// Calendar and birthdays data change how date separators are labeled in
			// updateListData.
			boolean isCalendar = (Utils.getPluginPrefix(plugin).equals("calendar") ||
					Utils.getPluginPrefix(plugin).equals("birthdays"));

			// Date and time text is added to the entries first, depending on the 4x1 flag, the
			// calendar flag and the right-alignment flag, so the renderers below see the final
			// strings.
			if (alWD != null) {
				DataListUtils.addDateAndTimeToWidgetData(widgetType.equals(WidgetSize.SIZE_4X1), isCalendar, alWD,
						res.getString(R.string.text_align).equals("right"), mContext);
			}

			if (alWD != null) {
				if (widgetType.equals(WidgetSize.SIZE_4X1)) {
					updateListDataX1(alWD, appWidgetId, remoteView, state);
				} else {
					updateListData(state, alWD, appWidgetId, remoteView, isCalendar);
				}
			}
		}

	}

	/**
	 * Returns the badge count for one tab and draws the badge on tabView. Clock and contacts tabs
	 * always count 0, and every other tab asks its worker for getNotify. Badge ids are resolved by
	 * name with the idx suffix. If either id is missing the badge is left alone, but the count is
	 * still returned. A count of 0 hides the badge with INVISIBLE, which keeps its space.
	 */
	private int getPluginsNotifies(RemoteViews tabView, String plugin,
			int appWidgetId, String idx, State state) {

		if (isCancelled()) {
			return 0;
		}

		int numberOfNotifies = 0;

		if (!(plugin.contains("clock") || plugin.contains("contacts"))) {
			PluginWorker pluginWorker = Utils.getPluginWorker(mContext, appWidgetId,
					Utils.getPluginPrefix(plugin), Utils.getPluginInstanceNumber(plugin));
			numberOfNotifies = pluginWorker.getNotify(mContext, appWidgetId);
		}

		int warn_bg = res.getIdentifier("btn_warn_bg" + idx, "id", mContext.getPackageName());
		int warn = res.getIdentifier("btn_warn" + idx, "id", mContext.getPackageName());

		int notificationBgId = R.drawable.red_circle;
		// The NOKIA theme uses its own badge background. Every other theme uses the red circle.
		if (state.theme == Theme.NOKIA.getId()) {
			notificationBgId = R.drawable.nokia_notification_bg;
		}

		if (warn != 0 && warn_bg != 0) {
			if (numberOfNotifies != 0) {
				// Counts above MAX_COUNT_UNREAD_MSG are shown as "99+". Example: with a limit of
				// 99, a count of 150 shows "99+" and a count of 7 shows "7".
				tabView.setTextViewText(warn, numberOfNotifies > Constants.MAX_COUNT_UNREAD_MSG ?
						"99+" : "" + numberOfNotifies);
				tabView.setViewVisibility(warn_bg, View.VISIBLE);
				tabView.setImageViewResource(warn_bg, notificationBgId);
				tabView.setViewVisibility(warn, View.VISIBLE);
			} else {
				tabView.setViewVisibility(warn_bg, View.INVISIBLE);
				tabView.setViewVisibility(warn, View.INVISIBLE);
			}
		}

		return numberOfNotifies;
	}

	/**
	 * Draws the digital clock from image resources using the Intent returned by the clock plugin.
	 * StrSizes picks one of three size variants (0 to 2). ClkTheme picks the drawable family
	 * clock_(ClkTheme+1)_. DataOfPlugin supplies strings: index 3 is the am/pm marker, index 4 the
	 * alarm marker, index 5 the weekday suffix, index 6 the digits for the hour and minute views,
	 * and index 7 the digits for the day and month views.
	 */
	private void processClock(RemoteViews remoteView, State state, int appWidgetId) {
		String pkgName = mContext.getPackageName();
		Intent i;

		// PROCESSING CLOCK
		i = SOWClockPlugin.getInstance().getData(mContext, appWidgetId);
		int strSizes, clkTheme;
		strSizes = i.getIntExtra("StrSizes", 0);
		clkTheme = i.getIntExtra("ClkTheme", 0);
		String[] str = i.getStringArrayExtra("DataOfPlugin");

		// Under the NOKIA theme all three size variants are hidden and processNokiaClock draws its
		// own layout from the same strings.
		if (Theme.getInstance(state.theme) == Theme.NOKIA) {
			for (int l = 0; l < 3; l++) {
				remoteView.setViewVisibility(
						res.getIdentifier("digital_clock_electron_" + l, "id", pkgName),
						View.GONE);
			}

			remoteView.setViewVisibility(R.id.nokia_clock_square, View.VISIBLE);

			processNokiaClock(remoteView, appWidgetId, str);
		} else {
			remoteView.setViewVisibility(R.id.nokia_clock_square, View.GONE);

			// Only the variant whose number equals strSizes stays visible. Example: StrSizes 1
			// shows digital_clock_electron_1 and hides 0 and 2.
			for (int l = 0; l < 3; l++) {
				if (strSizes == l)
					remoteView.setViewVisibility(
							res.getIdentifier("digital_clock_electron_" + l,
									"id", pkgName), View.VISIBLE);
				else
					remoteView.setViewVisibility(
							res.getIdentifier("digital_clock_electron_" + l,
									"id", pkgName), View.GONE);
			}

			// The theme's suffix is appended to each drawable name, so each theme supplies its own
			// digit images.
			String theme_name = Theme.getInstance(state.theme).getClockResSuffix();

			// Digits are read from the end of the string at offsets 5, 4, 2 and 1, skipping the
			// separator at offset 3. Example: a value ending in 25/12 gives '2' and '5' for the
			// day and '1' and '2' for the month. With ClkTheme 0 the first day digit uses drawable
			// clock_1_2 plus the theme suffix.
			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_day_1_" + strSizes, "id",
							pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_"
									+ str[7].charAt(str[7].length() - 5) + theme_name,
							"drawable", pkgName));

			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_day_2_" + strSizes, "id",
							pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_"
									+ str[7].charAt(str[7].length() - 4) + theme_name,
							"drawable", pkgName));

			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_month_1_" + strSizes,
							"id", pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_"
									+ str[7].charAt(str[7].length() - 2) + theme_name,
							"drawable", pkgName));

			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_month_2_" + strSizes,
							"id", pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_"
									+ str[7].charAt(str[7].length() - 1) + theme_name,
							"drawable", pkgName));

			// Same offsets on index 6. Example: a value ending in 12:34 sets the hour images to
			// '1' and '2' and the minute images to '3' and '4'.
			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_hour_1_" + strSizes, "id",
							pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_"
									+ str[6].charAt(str[6].length() - 5) + theme_name,
							"drawable", pkgName));

			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_hour_2_" + strSizes, "id",
							pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_"
									+ str[6].charAt(str[6].length() - 4) + theme_name,
							"drawable", pkgName));

			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_minute_1_" + strSizes,
							"id", pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_"
									+ str[6].charAt(str[6].length() - 2) + theme_name,
							"drawable", pkgName));

			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_minute_2_" + strSizes,
							"id", pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_"
									+ str[6].charAt(str[6].length() - 1) + theme_name,
							"drawable", pkgName));

			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_day_separator_" + strSizes,
							"id", pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_separator" + theme_name,
							"drawable", pkgName));

			remoteView.setImageViewResource(
					res.getIdentifier("dc_electron_hour_separator_" + strSizes,
							"id", pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_double_point" + theme_name,
							"drawable", pkgName));

			int ampmId = res.getIdentifier(
					"dc_electron_ampm_" + strSizes, "id", pkgName);
			// An empty marker hides the am/pm view. Otherwise the text is lowercased with
			// Locale.US so the drawable name does not depend on the device locale, then used as a
			// name suffix.
			if (str[3].equals("")) {
				remoteView.setViewVisibility(ampmId, View.GONE);
			} else {
				remoteView.setImageViewResource(ampmId,
						res.getIdentifier(
								"clock_" + (clkTheme + 1) + "_"
										+ str[3].toLowerCase(Locale.US) + theme_name,
								"drawable", pkgName)
				);
				remoteView.setViewVisibility(ampmId, View.VISIBLE);
			}

			remoteView.setImageViewResource(
					res.getIdentifier(
							"dc_electron_week_day_" + strSizes, "id", pkgName),
					res.getIdentifier(
							"clock_" + (clkTheme + 1) + "_day_" + str[5] + theme_name,
							"drawable", pkgName)
			);

			int alarm_id = res.getIdentifier(
					"dc_electron_alarm_" + strSizes, "id", pkgName);
			// An empty alarm string hides the icon. Any other value shows the single alarm
			// drawable, regardless of what the string contains.
			if (str[4].equals("")) {
				remoteView.setViewVisibility(alarm_id, View.GONE);
			} else {
				remoteView.setImageViewResource(alarm_id,
						res.getIdentifier(
								"clock_" + (clkTheme + 1) + "_alarm" + theme_name,
								"drawable", pkgName)
				);
				remoteView.setViewVisibility(alarm_id, View.VISIBLE);
			}
		}
	}

	/**
	 * Fills the NOKIA clock layout from the same string positions as processClock, using
	 * weather_digit_electron_ drawables with a fixed "black" suffix. It then renders the network
	 * operator name one letter image at a time, and sets signal and battery bars from the static
	 * levels on MonitorService.
	 */
	private void processNokiaClock(RemoteViews remoteView, int appWidgetId, String[] str) {
		String pkgName = mContext.getPackageName();

		String theme_name = "black";

		String electron = "electron_";

		remoteView.setImageViewResource(R.id.clock_nokia_day_1,
				res.getIdentifier(
						"weather_digit_" + electron
								+ str[7].charAt(str[7].length() - 5) + "_" + theme_name,
						"drawable", pkgName));

		remoteView.setImageViewResource(R.id.clock_nokia_day_2,
				res.getIdentifier(
						"weather_digit_" + electron
								+ str[7].charAt(str[7].length() - 4) + "_" + theme_name,
						"drawable", pkgName));

		remoteView.setImageViewResource(R.id.clock_nokia_month_1,
				res.getIdentifier(
						"weather_digit_" + electron
								+ str[7].charAt(str[7].length() - 2) + "_" + theme_name,
						"drawable", pkgName));

		remoteView.setImageViewResource(R.id.clock_nokia_month_2,
				res.getIdentifier(
						"weather_digit_" + electron
								+ str[7].charAt(str[7].length() - 1) + "_" + theme_name,
						"drawable", pkgName));

		remoteView.setImageViewResource(R.id.clock_nokia_hour_1,
				res.getIdentifier(
						"weather_digit_" + electron
								+ str[6].charAt(str[6].length() - 5) + "_" + theme_name,
						"drawable", pkgName));

		remoteView.setImageViewResource(R.id.clock_nokia_hour_2,
				res.getIdentifier(
						"weather_digit_" + electron
								+ str[6].charAt(str[6].length() - 4) + "_" + theme_name,
						"drawable", pkgName));

		remoteView.setImageViewResource(R.id.clock_nokia_minute_1,
				res.getIdentifier(
						"weather_digit_" + electron
								+ str[6].charAt(str[6].length() - 2) + "_" + theme_name,
						"drawable", pkgName));

		remoteView.setImageViewResource(R.id.clock_nokia_minute_2,
				res.getIdentifier(
						"weather_digit_" + electron
								+ str[6].charAt(str[6].length() - 1) + "_" + theme_name,
						"drawable", pkgName));

		remoteView.setImageViewResource(R.id.clock_nokia_day_separator,
				res.getIdentifier(
						"weather_clock_" + electron + "day_separator" + "_" + theme_name,
						"drawable", pkgName));

		remoteView.setImageViewResource(R.id.clock_nokia_hour_separator,
				res.getIdentifier(
						"weather_digit_" + electron + "double_point" + "_" + theme_name,
						"drawable", pkgName));

		int ampmId = R.id.clock_nokia_ampm;
		// Here the am/pm view follows the device 24-hour setting, not an empty str[3]. INVISIBLE
		// keeps the view's space in the row.
		if (DateFormat.is24HourFormat(mContext)) {
			remoteView.setViewVisibility(ampmId, View.INVISIBLE);
		} else {
			remoteView.setImageViewResource(ampmId,
					res.getIdentifier(
							"weather_clock_" + electron + str[3].toLowerCase(Locale.US)
									+ "_" + theme_name,
							"drawable", pkgName)
			);
			remoteView.setViewVisibility(ampmId, View.VISIBLE);
		}

		remoteView.setImageViewResource(R.id.clock_nokia_week_day,
				res.getIdentifier(
						"weather_clock_" + electron + "day_" + str[5] + "_" + theme_name,
						"drawable", pkgName)
		);

		int alarm_id = R.id.clock_nokia_alarm;
		if (str[4].equals("")) {
			remoteView.setViewVisibility(alarm_id, View.GONE);
		} else {
			remoteView.setImageViewResource(alarm_id,
					res.getIdentifier(
							"weather_clock_" + electron + "alarm" + "_" + theme_name,
							"drawable", pkgName)
			);
			remoteView.setViewVisibility(alarm_id, View.VISIBLE);
		}

		// The TelephonyManager is created lazily and kept in a static field on
		// OfficeWidgetProvider, so later builds reuse it.
		if (OfficeWidgetProvider.manager == null) {
			OfficeWidgetProvider.manager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
		}
		String operator = OfficeWidgetProvider.manager.getNetworkOperatorName();
		// Lowercased with the default locale because each character becomes part of a drawable
		// name, nokia_clock_font_ followed by the character. A character with no such drawable
		// resolves to id 0.
		operator = operator.toLowerCase(Locale.getDefault());
		// Old letters are removed first because addView appends. Without this, each build would
		// lengthen the operator string.
		remoteView.removeAllViews(R.id.clock_nokia_electron_operator_string);
		final char[] chars = operator.toCharArray();
		for (char c : chars) {
			RemoteViews letter = new RemoteViews(mContext.getPackageName(), R.layout.nokia_digital_clock_text_letter);
			letter.setImageViewResource(R.id.clock_nokia_letter,
					res.getIdentifier(
							"nokia_clock_font_" + c,
							"drawable", pkgName)

			);
			remoteView.addView(R.id.clock_nokia_electron_operator_string, letter);
		}

		// Image k (counting from 1) is visible while the level is at least k. Example: a scale of
		// 5 with NETWORK_STRENGTH 3 shows signal images 1 to 3 and hides 4 and 5. Battery bars
		// follow the same rule.
		for (int i = 0; i < Constants.NOKIA_INDICATOR_SCALE; i++) {
			int viewVisibility;
			if (MonitorService.NETWORK_STRENGTH > i) {
				viewVisibility = View.VISIBLE;
			} else {
				viewVisibility = View.INVISIBLE;
			}
			remoteView.setViewVisibility(
					res.getIdentifier("signal_level_image_" + (i + 1), "id", mContext.getPackageName()),
					viewVisibility);
			if (MonitorService.BATTERY_LEVEL > i) {
				viewVisibility = View.VISIBLE;
			} else {
				viewVisibility = View.INVISIBLE;
			}
			remoteView.setViewVisibility(
					res.getIdentifier("battery_level_image_" + (i + 1), "id", mContext.getPackageName()),
					viewVisibility);
		}
	}

	/**
	 * Broadcast template for taps on collection rows. It carries the full selected tab entry and
	 * the widget id. Using appWidgetId as the request code keeps one PendingIntent per widget, and
	 * FLAG_UPDATE_CURRENT refreshes its extras on every build.
	 */
	private PendingIntent generateListViewPendingIntentTemplate(State state, Context context, int appWidgetId) {
		Intent intent = new Intent("com.organizer.ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK");
		intent.putExtra("onClickPluginPrefix", state.showTabs[state.widgetViewMode]);
		intent.putExtra("appWidgetId", appWidgetId);
		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Renders the non-4x1 content from the first entry's error_code. -1 shows the generic unknown
	 * error, any other nonzero value shows that entry's res_str, and 0 renders data. Reading
	 * element 0 requires a non-empty list. Data goes to the MyRemoteViewsService collection above
	 * API 16 when non-empty. Otherwise up to MAX_ROWS rows are added by hand, each new date
	 * preceded by a separator.
	 */
	@SuppressLint("NewApi")
	private void updateListData(State state, List<WidgetDataMulti> al, int appWidgetId, RemoteViews remoteView, boolean isCalendar) {
		if (isCancelled()) return;
		Theme theme = state.getTheme();
		int textColor = theme.getTextColor();

		OfficeWidgetProvider.TextAlign textAlign = getTextAlign(state);

		int separatorResId, rowResId;
		int separatorTriangleResId, separatorLineResId, separatorBgResId;
		String old_date = "";

		// Removes rows and error views from the previous build, since both branches below append
		// to this container.
		remoteView.removeAllViews(R.id.list_view_text_square);
		int iconResourceId = 0;

		if (al.get(0).error_code == -1) {
			errorMes(remoteView, res.getString(R.string.unknown_error), appWidgetId, textColor, textAlign);
		} else if (al.get(0).error_code != 0) {
			errorMes(remoteView, al.get(0).res_str, appWidgetId, textColor, textAlign);
		} else {
			if (isCancelled()) {
				return;
			}

			if (Utils.sdkVersionAbove16() && !Utils.isEmptyData(al)) {
				remoteView.setViewVisibility(R.id.text_square, View.VISIBLE);
				Intent intentCopy = new Intent(mContext, MyRemoteViewsService.class);

				intentCopy.putExtra("appWidgetId", appWidgetId);
				intentCopy.putExtra("text_align", res.getString(R.string.text_align));
				// Same data-URI step as the contacts branch, so each widget gets its own adapter.
				// The text_align extra lets the service lay out rows for the current alignment.
				intentCopy.setData(Uri.parse(intentCopy.toUri(Intent.URI_INTENT_SCHEME)));

				remoteView.setRemoteAdapter(R.id.text_square, intentCopy);

				AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(
						appWidgetId, R.id.text_square);

			} else {
				if (Utils.sdkVersionAbove16()) {
					remoteView.setViewVisibility(R.id.text_square, View.GONE);
					AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(
							appWidgetId, R.id.text_square);
				}

				ListRow rowData = theme.getListRow(textAlign);

				rowResId = rowData.rowLayoutId;
				separatorResId = rowData.separatorLayoutId;
				separatorTriangleResId = rowData.separatorTriangleDrawableId;
				separatorBgResId = rowData.separatorBgId;
				separatorLineResId = rowData.separatorLineId;

				Calendar c;
				String current_date = "";

				String listIconsPrefix = theme.getListDataIconPrefix(state.text_size);

				// Stops at MAX_ROWS, at the end of the list, or on cancellation. A separator and
				// its row count as a single iteration.
				for (int i = 0; i < Constants.MAX_ROWS && ! isCancelled() && i < al.size(); i++) {
					RemoteViews rowDataView = new RemoteViews(
							mContext.getPackageName(),
							rowResId);

					RemoteViews separatorView = new RemoteViews(
							mContext.getPackageName(),
							separatorResId);

					current_date = DateTimeUtils.convert_date_from_long(mContext, al.get(i).data);
					c = Calendar.getInstance();
					c.setTimeInMillis(al.get(i).data);
					// A separator is considered only when the formatted date differs from the
					// previous row's date. Rows on the same date get none.
					if (!old_date.equals(current_date)) {
						// A new date group that would begin on the last allowed row is dropped
						// along with its row, and the method returns.
						if (i == Constants.MAX_ROWS - 1) {
							return;
						}
						old_date = current_date;

						Calendar dateStart = Calendar.getInstance();
						Calendar dateNow = Calendar.getInstance();
						// Tomorrow and yesterday are taken as now plus or minus 24 hours, then
						// compared by day of year and year.
						long dayInMillis = 86400000L;
						Calendar dateTomorrow = Calendar.getInstance();
						dateTomorrow.setTimeInMillis(System.currentTimeMillis() + dayInMillis);
						Calendar dateYesterday = Calendar.getInstance();
						dateYesterday.setTimeInMillis(System.currentTimeMillis() - dayInMillis);
						dateStart.setTimeInMillis(al.get(i).data);

						// Labels are tried in order: tomorrow, yesterday, then for the first row
						// only, today (an active calendar event or the current day) or else the
						// date string. Later rows with an active calendar event get no separator.
						if ((dateStart.get(Calendar.DAY_OF_YEAR) == dateTomorrow.get(Calendar.DAY_OF_YEAR)
								&& dateStart.get(Calendar.YEAR) == dateTomorrow.get(Calendar.YEAR))) {
							separatorView.setTextViewText(R.id.separator_text,
									res.getString(R.string.tomorrow_label));
						} else
						if ((dateStart.get(Calendar.DAY_OF_YEAR) == dateYesterday.get(Calendar.DAY_OF_YEAR)
								&& dateStart.get(Calendar.YEAR) == dateYesterday.get(Calendar.YEAR))) {
							separatorView.setTextViewText(R.id.separator_text,
									res.getString(R.string.yesterday_label));
						} else
						if (i == 0) {
							if (isCalendar && Utils.isEventActive(al.get(i).data, al.get(i).date_end)) {
								separatorView.setTextViewText(R.id.separator_text,
										res.getString(R.string.today));
							} else if (dateNow.get(Calendar.YEAR) == dateStart.get(Calendar.YEAR)
									&& dateNow.get(Calendar.DAY_OF_YEAR) == dateStart.get(Calendar.DAY_OF_YEAR)) {
								separatorView.setTextViewText(R.id.separator_text,
										res.getString(R.string.today));
							} else {
								// When the formatted date equals the decimal text of
								// Long.MAX_VALUE, three spaces are shown in place of a date.
								separatorView.setTextViewText(R.id.separator_text,
										!old_date.equals(String.valueOf(Long.MAX_VALUE)) ? old_date : "   ");
							}
						} else {
							if (isCalendar && Utils.isEventActive(al.get(i).data, al.get(i).date_end)) {
								separatorView = null;
							} else {
								separatorView.setTextViewText(R.id.separator_text,
										!old_date.equals(String.valueOf(Long.MAX_VALUE)) ? old_date : "   ");
							}
						}
					} else {
						separatorView = null;
					}

					// The separator is styled from the theme's ListRow just before it is added, so
					// it appears above the row it belongs to.
					if (separatorView != null) {
						separatorView.setImageViewResource(R.id.separator_triangle,
								separatorTriangleResId);
						separatorView.setInt(R.id.separator_line, "setBackgroundResource", separatorLineResId);
						separatorView.setInt(R.id.separator_text, "setBackgroundResource", separatorBgResId);
						separatorView.setTextColor(R.id.separator_text, rowData.separatorTextColor);
						remoteView.addView(R.id.list_view_text_square, separatorView);
					}

					// Icon precedence: a named drawable formed from listIconsPrefix followed by
					// iconResourceName, then raw bytes decoded with BitmapFactory, then no icon
					// with the view kept invisible so rows stay aligned.
					if (al.get(i).iconResourceName != null) {
						StringBuffer resStringName = new StringBuffer(listIconsPrefix);
						resStringName.append(al.get(i).iconResourceName);
						iconResourceId = res.getIdentifier(resStringName.toString(),
								"drawable", mContext.getPackageName());
						Log.d("TAG", "OfficeWidgProvider iconResourceId");
						rowDataView.setViewVisibility(R.id.row_type, View.VISIBLE);
						rowDataView.setImageViewResource(R.id.row_type, iconResourceId);
					} else if (al.get(i).icon != null) {
						rowDataView.setViewVisibility(R.id.row_type, View.VISIBLE);
						rowDataView.setImageViewBitmap(R.id.row_type, BitmapFactory.decodeByteArray(al.get(i).icon, 0, al.get(i).icon.length));
					} else {
						rowDataView.setViewVisibility(R.id.row_type, View.INVISIBLE);
					}

					rowDataView.setTextViewText(R.id.row_text, al.get(i).res_str);
					rowDataView.setTextColor(R.id.row_text, textColor);
					rowDataView.setViewVisibility(R.id.row, View.VISIBLE);

					remoteView.addView(R.id.list_view_text_square, rowDataView);
				}
			}
		}
	}

	/**
	 * Maps two inputs to four values: the text_align resource ("right" or anything else) and
	 * whether text_size is 0. Example: right alignment with text_size 1 gives LARGE_RIGHT.
	 */
	private OfficeWidgetProvider.TextAlign getTextAlign(State state) {
		OfficeWidgetProvider.TextAlign textAlign;
		boolean isRight = res.getString(R.string.text_align).equals("right");
		if (isRight) {
			if (state.text_size == 0) {
				textAlign = OfficeWidgetProvider.TextAlign.NORMAL_RIGHT;
			} else {
				textAlign = OfficeWidgetProvider.TextAlign.LARGE_RIGHT;
			}
		} else {
			if (state.text_size == 0) {
				textAlign = OfficeWidgetProvider.TextAlign.NORMAL_LEFT;
			} else {
				textAlign = OfficeWidgetProvider.TextAlign.LARGE_LEFT;
			}
		}
		return textAlign;
	}

	/**
	 * Without advanced mode, a selected plugin whose prefix is not free has its entries replaced
	 * in place by one entry with error_code 1 and the buy-extra-pack message. The list passed in
	 * must therefore be mutable. A null list is left null, and free plugins or advanced mode leave
	 * it untouched.
	 */
	private void checkFreePlugin(List<WidgetDataMulti> al, State state) {
		WidgetDataMulti tmpWD;
		boolean isAdvancedMode = BillingHelper.getAdvancedMode(mContext);
		if (!isAdvancedMode && !isFreePlugin(Utils.getPluginPrefix(state.showTabs[state.widgetViewMode]))) {
			ArrayList<WidgetDataMulti> tmpWDList = new ArrayList<WidgetDataMulti>(1);
			tmpWD = new WidgetDataMulti();
			tmpWD.error_code = 1;
			tmpWD.res_str = res.getString(R.string.buy_extra_pack_to_unlock_this_plugin);
			tmpWDList.add(tmpWD);
			if (al != null) { al.clear(); al.addAll(tmpWDList); }
		}
	}

	/**
	 * Fills the fixed slots of an x1 layout, row_0 and onward. Up to MAX_ROWS_X1 rows are shown
	 * for normal text and 3 for large. Slots past the end of the list are hidden. An entry with a
	 * nonzero error_code hides every row and delimiter and shows the error text instead.
	 */
	private void updateListDataX1(List<WidgetDataMulti> al, int appWidgetId, RemoteViews remoteView, State state) {
		String old_date;
		long current_time_long;
		long previous_time_long;
		Calendar timeNow, oldTime;
		String current_date;
		int today, todayYear;
		old_date = "";
		timeNow = Calendar.getInstance();
		oldTime = Calendar.getInstance();
		today = timeNow.get(Calendar.DAY_OF_YEAR);
		todayYear = timeNow.get(Calendar.YEAR);
		int numberOfRows;

		if (state.text_size == 0) {
			numberOfRows = Constants.MAX_ROWS_X1;
		} else {
			numberOfRows = 3;
		}

		// The error panel is hidden first so it stays visible only when the error branch below
		// runs.
		remoteView.setViewVisibility(R.id.error_text_relative, View.GONE);

		Theme theme = state.getTheme();
		int iconResourceId;
		String listIconPrefix = theme.getListDataIconPrefix(state.text_size);
		int inactiveRowResId = theme.getListRow(getTextAlign(state)).greyCircleId;
		StringBuffer resStringName;
		for (int i = 0; i < numberOfRows; i++) {
			if (i >= al.size()) {
				remoteView.setViewVisibility(res.getIdentifier("row_" + i, "id", mContext.getPackageName()), View.GONE);
				continue;
			}

			if (al.get(i).error_code == 0) {
				if (i == 0) {
					previous_time_long = al.get(i).data;
				} else {
					previous_time_long = al.get(i - 1).data;
				}

				current_time_long = al.get(i).data;
				oldTime.setTimeInMillis(previous_time_long);
				current_date = DateTimeUtils.convert_date_from_long(mContext, current_time_long);
				// Delimiter row_delim_(i-1) sits between rows i-1 and i. If the date changes and
				// the earlier entry falls on today, it is shown. If the date is the same, it is
				// made invisible. Example: today 10:00, today 15:00, tomorrow 09:00 gives delim_0
				// invisible and delim_1 visible.
				if (i != 0) {
					if (!old_date.equals(current_date)) {
						old_date = current_date;
						if (oldTime.get(Calendar.DAY_OF_YEAR) == today && oldTime.get(Calendar.YEAR) == todayYear) {
							remoteView.setViewVisibility(res.getIdentifier("row_delim_" + (i - 1), "id", mContext.getPackageName()), View.VISIBLE);
						}
					} else {
						remoteView.setViewVisibility(res.getIdentifier("row_delim_" + (i - 1), "id", mContext.getPackageName()), View.INVISIBLE);
					}
				} else {
					old_date = current_date;
				}

				remoteView.setViewVisibility(res.getIdentifier("row_" + i, "id", mContext.getPackageName()), View.VISIBLE);
				remoteView.setTextViewText(res.getIdentifier("row_text_" + i, "id", mContext.getPackageName()), al.get(i).res_str);

				int row_id = res.getIdentifier("row_type_" + i, "id", mContext.getPackageName());
				remoteView.setViewVisibility(row_id, View.VISIBLE);
				if (al.get(i).iconResourceName != null) {
					Log.d("TAG", "OfficeWidgProvider iconResourceId");
					resStringName = new StringBuffer(listIconPrefix);
					resStringName.append(al.get(i).iconResourceName);
					iconResourceId = res.getIdentifier(resStringName.toString(),
							"drawable", mContext.getPackageName());
					remoteView.setImageViewResource(row_id, iconResourceId);
				} else if (al.get(i).icon != null) {
					remoteView.setImageViewBitmap(row_id, BitmapFactory.decodeByteArray(al.get(i).icon, 0, al.get(i).icon.length));
				} else {
					// Rows without any icon get the theme's grey circle, whereas updateListData
					// leaves the icon invisible.
					remoteView.setImageViewResource(row_id, inactiveRowResId);
				}
			} else {
				// The loop over k hides every slot and delimiter because an error replaces the
				// whole list.
				for (int k = 0; k < numberOfRows; k++) {
					remoteView.setViewVisibility(res.getIdentifier("row_" + k, "id", mContext.getPackageName()), View.GONE);
				}
				for (int k = 0; k < numberOfRows - 1; k++) {
					remoteView.setViewVisibility(res.getIdentifier("row_delim_" + k, "id", mContext.getPackageName()), View.GONE);
				}
				String s;

				// -1 means an error with no message of its own, so the generic unknown_error
				// string is shown.
				if (al.get(i).error_code == -1) {
					s = res.getString(R.string.unknown_error);
				} else {
					s = al.get(i).res_str;
				}

				remoteView.setViewVisibility(R.id.error_text_relative, View.VISIBLE);
				remoteView.setTextViewText(R.id.error_text, s);
			}
		}
	}

	/**
	 * Hides the collection view, tells the host it changed, and appends a 4x3 error layout
	 * matching the alignment and text size into the manual list container. It relies on
	 * updateListData having emptied that container first.
	 */
	@SuppressLint("NewApi")
	private void errorMes(RemoteViews remoteView, String text_arg, int appWidgetId, int textColor, OfficeWidgetProvider.TextAlign textAlign) {
		if (Utils.sdkVersionAbove16()) {
			remoteView.setViewVisibility(R.id.text_square, View.GONE);
			AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(
					appWidgetId, R.id.text_square);
		}

		RemoteViews errorRv;
		int errorLayout;

		switch (textAlign) {
			case NORMAL_LEFT:
				errorLayout = R.layout.error_message_4x3_normal_left;
				break;
			case NORMAL_RIGHT:
				errorLayout = R.layout.error_message_4x3_normal_right;
				break;
			case LARGE_LEFT:
				errorLayout = R.layout.error_message_4x3_large_left;
				break;
			case LARGE_RIGHT:
				errorLayout = R.layout.error_message_4x3_large_right;
				break;
			// Only reached for a TextAlign value not listed above, and falls back to the normal
			// left layout.
			default:
				errorLayout = R.layout.error_message_4x3_normal_left;
		}

		errorRv = new RemoteViews(
				mContext.getPackageName(),
				errorLayout);

		errorRv.setViewVisibility(R.id.error_text_relative, View.VISIBLE);
		errorRv.setTextViewText(R.id.error_text, text_arg);
		errorRv.setTextColor(R.id.error_text, textColor);

		remoteView.addView(R.id.list_view_text_square, errorRv);
	}

	/**
	 * Matches by substring: a free prefix matches any argument that contains it. It therefore
	 * accepts both a bare prefix and a full tab entry that includes an instance suffix.
	 */
	private boolean isFreePlugin(String pluginPrefix) {
		String[]  freePluginPrefixes = mContext.getResources().getStringArray(R.array.plugins_free_prefixes);
		for (String pref : freePluginPrefixes) {
			if (pluginPrefix.contains(pref))
				return true;
		}
		return false;
	}
}
