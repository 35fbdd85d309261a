/*
 * Collects device, display, app-version, locale and widget details and builds them into a
 * plain-text report through toString, or into a JSON object through getDeviceInfoJSON. An instance
 * holds a context and a widget id, where -1 means no widget. It can also hold a reason, a log
 * message and a launch intent. setReason and setLogMessage must be called before toString for
 * their lines to appear. The report reads widget state only for a real widget id, and then asks
 * each selected plugin for its state string. Other helpers read account names and the secure
 * device id through the platform account and settings services.
 */
package com.gardatia.local.utils.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.gardatia.State;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.plugins.weatherandclock.SOWWeatherClockPlugin;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoUtil {
	public static final String EXTRA_WIDGET_SIZE = "EXTRA_WIDGET_SIZE";
	public static final String EXTRA_WIDGET_THEME = "EXTRA_WIDGET_THEME";

	private Context mContext;
	/**
	 * -1 marks "no widget"; toString then skips loading state and leaves out the plugin section.
	 */
	private int mAppWidgetId = -1;

	private String mReason;
	private String logMessage;
	/**
	 * Supplies the widget size and theme extras shown in the report; it stays null when the object
	 * is built through either shorter constructor.
	 */
	private Intent launchIntent;

	public InfoUtil(Context mContext, int mAppWidgetId) {
		super();
		this.mContext = mContext;
		this.mAppWidgetId = mAppWidgetId;
	}

	public InfoUtil(Context mContext, int mAppWidgetId, Intent launchIntent) {
		super();
		this.mContext = mContext;
		this.mAppWidgetId = mAppWidgetId;
		this.launchIntent = launchIntent;
	}

	public InfoUtil(Context mContext) {
		// Passes -1, so the report built from this instance has no widget-specific parts.
		this(mContext, -1);
	}

	public String getAndroidVersion() {
		return android.os.Build.VERSION.CODENAME + " "
				+ android.os.Build.VERSION.RELEASE;
	}

	public static String getModel() {
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}

	/**
	 * Returns "versionName (versionCode)", for example "2.1 (45)"; any exception during the lookup
	 * leaves "unknown".
	 */
	public String getAppVersion() {
		String app_ver = "unknown";
		try {
			PackageInfo pInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			app_ver = pInfo.versionName + " (" + pInfo.versionCode + ")";
		} catch (Exception e) {
		}
		return app_ver;
	}

	/**
	 * Appends to the release string the name of each VERSION_CODES constant whose value equals the
	 * running SDK level, so release 13 on level 33 gives "13:" followed by that constant's name;
	 * with no match the release is returned alone.
	 */
	public static String getOSVersion() {
		String apiLevel = "unknown";
		String result = android.os.Build.VERSION.RELEASE;

		Field[] fields = android.os.Build.VERSION_CODES.class.getFields();
		for (Field field : fields) {

			String fieldName = field.getName();
			int fieldValue = -1;

			try {
				// The fields are static, so the object passed is ignored; a failed read keeps -1,
				// which cannot equal a real SDK level.
				fieldValue = field.getInt(new Object());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			if (fieldValue == android.os.Build.VERSION.SDK_INT) {
				apiLevel = fieldName;
				// A second constant with the same value would add a second ":name" suffix.
				result += ":" + apiLevel;
			}
		}

		return result;
	}

	/**
	 * Metrics are read again on each call, so each getter reflects the current resources.
	 */
	private DisplayMetrics getDisplayMetrics() {
		return mContext.getResources().getDisplayMetrics();
	}

	public int getDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public int getDensityDpi() {
		return getDisplayMetrics().densityDpi;
	}

	public float getDensityDpiFactor() {
		return getDisplayMetrics().density;
	}

	public void setReason(String reason) {
		this.mReason = reason;
	}

	public void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}

	@Override
	public String toString() {
		// State is loaded only for a real widget id; without it the plugin section is skipped.
		State state = null;
		if (mAppWidgetId != -1) {
			state = State.getState(mContext, mAppWidgetId);
		}

		String app_info = "";
		if (mReason != null) {
			app_info += "Reason: " + mReason + "\n";
		}
		if (logMessage != null) {
			app_info += "Log message: " + logMessage + "\n";
		}
		app_info += "\nPhone information:\n";
		app_info += "Android version: " + getAndroidVersion() + "\n";
		app_info += "Model: " + getModel() + "\n";
		app_info += "Application version: " + getAppVersion() + "\n";
		app_info += "Application options: " + "\n";
		app_info += "Extra pack: "
				+ BillingHelper.getAdvancedMode(mContext) + "\n";

		app_info += "Display width: " + getDisplayWidth() + "\n";
		app_info += "Display height: " + getDisplayHeight() + "\n";
		app_info += "Display dpi: " + getDensityDpi() + "\n";
		app_info += "Display dpi factor: " + getDensityDpiFactor() + "\n";
		if (launchIntent != null) {
			Bundle extras = launchIntent.getExtras();
			// An intent without extras is read through an empty bundle, so the size falls back to
			// "" and the theme to -1.
			if (extras == null) extras = Bundle.EMPTY;
			app_info += "Widget size: " + extras.getString(EXTRA_WIDGET_SIZE, "") + "\n";
			app_info += "Widget theme: " + extras.getInt(EXTRA_WIDGET_THEME, -1) + "\n";
		}
		app_info += "System language: " + Locale.getDefault() + "\n";
		if (state != null) {
			app_info += "Selected plugins: " + Arrays.toString(state.showTabs)
					+ "\n";
			app_info += "-------- Plugin settings --------\n";
			for (String fullPrefix : state.showTabs) {
				PluginWorker pw = Utils.getPluginWorker(mContext, mAppWidgetId,
						fullPrefix);
				// Prefixes with no worker are skipped unless they contain "clock"; those are
				// reported through the weather-and-clock plugin's singleton under the fixed label
				// "clock".
				if (pw == null) {
					if (fullPrefix.contains("clock")) {
						String stateString = SOWWeatherClockPlugin.getInstance()
								.getStateString(mContext, mAppWidgetId);
						app_info += "clock: " + stateString + "\n";
					}
					continue;
				}
				String stateString = pw.getStateString(mContext, mAppWidgetId);
				app_info += fullPrefix + ": " + stateString + "\n";
			}
		}
		return app_info;
	}

	public static JSONObject getDeviceInfoJSON(Context context) {

		// If a put throws, the exception is printed and the object is returned with only the keys
		// added before the failure.
		JSONObject client_info = new JSONObject();

		// osLang comes from the JVM default locale and appLang from the resources configuration,
		// so the two can differ.
		String osLang = java.util.Locale.getDefault().toString();
		String appLang = context.getResources().getConfiguration().locale
				.toString();
		String appVersion = getAppVersionAndCode(context);
		String osVersion = getOSVersion();

		try {
			client_info.put("os", "Android");
			client_info.put("os_version", osVersion);
			client_info.put("app_version", appVersion);
			client_info.put("os_lang", osLang);
			client_info.put("app_lang", appLang);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return client_info;
	}

	/**
	 * Uses the same "name (code)" format and "unknown" fallback as getAppVersion, but is static
	 * and queries with the metadata flag.
	 */
	public static String getAppVersionAndCode(Context context) {
		String app_ver = "unknown";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			app_ver = pInfo.versionName + " (" + pInfo.versionCode + ")";
		} catch (Exception e) {
		}
		return app_ver;
	}

	/**
	 * Returns the name of the first account of type "com.google", or null when there is none.
	 */
	public String getUserGoogleAccount(Context context) {
		Account[] ga = AccountManager.get(context).getAccountsByType(
				"com.google");

		String mail = null;
		if (ga.length > 0) {
			mail = ga[0].name;
		}
		return mail;
	}

	/**
	 * Collects names that match the email pattern and belong to accounts whose type equals
	 * "com.google" ignoring case; the set drops repeated names and is empty when nothing matches.
	 */
	public static Set<String> getUserAccounts(Context context) {
		Set<String> accountList = new HashSet<String>();

		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		Account[] accounts = AccountManager.get(context).getAccounts();

		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				if (account.type.equalsIgnoreCase("com.google")) {
					accountList.add(account.name);
				}
			}
		}
		return accountList;
	}

	/**
	 * Applies the same filter as getUserAccounts but stops at the first match, returning null when
	 * none is found.
	 */
	public String getUserId() {
		String possibleEmail = null;

		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(mContext).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				if (account.type.equalsIgnoreCase("com.google")) {
					possibleEmail = account.name;
					break;
				}
			}
		}
		return possibleEmail;
	}

	/**
	 * Reads the ANDROID_ID secure setting through this instance's context.
	 */
	public String getDeviceId() {
		return Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
