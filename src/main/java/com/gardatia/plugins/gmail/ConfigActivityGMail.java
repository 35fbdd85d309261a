/*
 * Configures one instance of the mail plugin on a home-screen widget and stores its settings in a
 * SharedPreferences file named after the widget id, with each key suffixed by the instance number.
 * onCreate reads the widget id, add flag and instance number from the launching intent, then fills
 * two spinners: apps that handle a mailto send intent, and refresh intervals. The login button
 * runs getResultsFromApi, which checks Play Services, then the account, then connectivity; the
 * activity results and the GET_ACCOUNTS permission grant call it again. Saving writes the
 * interval, the chosen app, a zero last-update time and a loading placeholder to the cache, then
 * asks the plugin to check its update time.
 */
package com.gardatia.plugins.gmail;

import android.Manifest;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.gardatia.R;
import com.gardatia.local.utils.AddAdapter;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.DialogUtils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.gmail.events.GmailGoogleErrorEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ConfigActivityGMail extends GoogleApiActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

	/**
	 * The key patterns below take a "%d": PREFS_NAME gets the widget id, and each key gets the
	 * instance number, so several instances can share one widget's file.
	 */
	public static final String PREFS_NAME = "GMailPlugin-%d";
	public static final String OLD_PREFS_NAME = "GMailPlugin";
	public static final String PREFS_GMAIL_AEMAIL = "OWP-GMail-aEmail-%d";
	public static final String OLD_PREFS_GMAIL_AEMAIL = "OWP-GMail-aEmail";
	public static final String PREFS_GMAIL_APASSWORD = "OWP-GMail-aPassword-%d";
	public static final String OLD_PREFS_GMAIL_APASSWORD = "OWP-GMail-aPassword";
	public static final String PREFS_GMAIL_LAST_UPDATE_TIME = "OWP-GMail-LastUpdateTime-%d";
	public static final String OLD_PREFS_GMAIL_LAST_UPDATE_TIME = "OWP-GMail-LastUpdateTime";
	public static final String PREFS_GMAIL_INTERVAL = "OWP-GMail-Interval-%d";
	public static final String PREFS_GMAIL_ACTIVITY = "OWP-GMAIL-ACT-%d";
	public static final String PREFS_GMAIL_PACKAGE = "OWP-GMAIL-PKG-%d";

	/**
	 * Index into intervals; position 3 is 300 seconds, which matches DEFAULT_INTERVAL.
	 */
	private final static int DEFAULT_INTERVAL_NUMBER = 3;
	/**
	 * Static, so all instances share it. It holds the interval spinner position, and saveData
	 * turns it into seconds through intervals.
	 */
	public static int intervalNowNumber = DEFAULT_INTERVAL_NUMBER;
	/**
	 * Selected spinner position. 0 means the automatic entry, and n > 0 means
	 * mailApplications.get(n - 1). It is static, so its value outlives the activity instance.
	 */
	private static int mailAppPosition = 0;

	private int appWidgetId;
	private int pluginAdd;
	private int mInstanceNumber;
	/**
	 * Set to the activity itself in the constructor and passed to the plugin and cache calls in
	 * saveData.
	 */
	private Context context;

	private Button btLogIn;
	private TextView tvUserName;
	private GoogleAccountCredential mCredential;

	public ConfigActivityGMail() {
		super();
		context = this;
	}

	/**
	 * Refresh periods in seconds. They must stay in ascending order, because onCreate finds the
	 * stored value with Arrays.binarySearch.
	 */
	public static int intervals[] = new int[] { 15, 30, 60, 300, 600, 900, 1800 };
	public static int DEFAULT_INTERVAL = 300;

	/**
	 * Spinner labels, parallel to intervals and filled in onCreate.
	 */
	String names[] = new String[intervals.length];

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Resources res = null;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			pluginAdd = extras.getInt("PluginAdd");
			mInstanceNumber = extras.getInt("instance_number");
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
		} else {
			finish();
		}

		setTitle(R.string.gmail_label);

		res = getResources();

		int layout;

		// The layout is chosen by the text_align resource: "right" gives the right-aligned
		// variant.
		if (res.getString(R.string.text_align).equals("right")) {
			layout = R.layout.config_activity_gmail_main_rigth;
		} else {
			layout = R.layout.config_activity_gmail_main;
		}
		setContentView(layout);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.gmail_config_toolbar);
		setSupportActionBar(toolbar);

		// Must run after setContentView, because it looks up the login views in the layout.
		initLoginViews();

		SharedPreferences config = getSharedPreferences(String.format(PREFS_NAME, appWidgetId), MODE_PRIVATE);

		PackageManager pm = this.getPackageManager();

		// An empty stored package or activity means the automatic entry was chosen.
		String mail_package = config.getString(String.format(PREFS_GMAIL_PACKAGE, mInstanceNumber), "");
		String mail_activity = config.getString(String.format(PREFS_GMAIL_ACTIVITY, mInstanceNumber), "");

		final AddAdapter mAdapter = new AddAdapter(ConfigActivityGMail.this);
		// Only activities that resolve this ACTION_SENDTO mailto intent are offered as mail apps.
		Uri uri = Uri.parse("mailto:youremail@gmail.com?subject=subject&body=text");
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(uri);

		final List<ResolveInfo> pkgAppsList = this.getPackageManager().queryIntentActivities(sendIntent, 0);
		CharSequence appLabel;
		int i = 1;
		// Reset here because the static value may still hold a position from an earlier screen.
		mailAppPosition = 0;

		// Position 0 is the automatic entry, so adapter position i corresponds to mailApplications
		// index i - 1.
		mAdapter.mItems.add(new AddAdapter.ListItem(res, res.getString(R.string.auto_application_label), res.getDrawable(android.R.drawable.sym_def_app_icon), 0));

		// Adapter position i pairs with mailApplications index i - 1. For example, with two apps
		// and the second stored, mailAppPosition becomes 2.
		for (final ResolveInfo activity : pkgAppsList) {
			final AddAdapter.selected_app app = new AddAdapter.selected_app();
			final ActivityInfo ai = activity.activityInfo;
			app.PackageName = ai.packageName;
			app.ActivityName = ai.name;
			mailApplications.add(app);
			// Prefers the application label and falls back to the activity's own label if the
			// lookup throws.
			try {
				appLabel = pm.getApplicationLabel(pm.getApplicationInfo(app.PackageName.toString(), PackageManager.GET_META_DATA));
			} catch (Exception e) {
				appLabel = activity.loadLabel(pm);
			}

			mAdapter.mItems.add(new AddAdapter.ListItem(res, appLabel, activity.loadIcon(pm), i));

			// Package and activity must both match the stored pair.
			if (mail_package.equals(app.PackageName) && mail_activity.equals(app.ActivityName)) {
				mailAppPosition = i;
			}
			i++;
		}

		AddAdapter.selected_app storedApp = new AddAdapter.selected_app();

		storedApp.ActivityName = config.getString(String.format(PREFS_GMAIL_ACTIVITY, mInstanceNumber), "");
		storedApp.PackageName = config.getString(String.format(PREFS_GMAIL_PACKAGE, mInstanceNumber), "");

		// A second lookup that relies on selected_app equality; adding 1 skips the automatic entry
		// at position 0.
		if (mailApplications.contains(storedApp)) {
			mailAppPosition = mailApplications.indexOf(storedApp) + 1;
		}

		DialogUtils.setSpinner(this, R.id.mail_app_spinner, mAdapter, mailAppPosition).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mailAppPosition = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// binarySearch gives a negative result when the stored seconds are not in intervals (a
		// stored 45, for example), and the default index 3 is then used.
		intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(String.format(PREFS_GMAIL_INTERVAL, mInstanceNumber), DEFAULT_INTERVAL));

		if (intervalNowNumber < 0) {
			intervalNowNumber = DEFAULT_INTERVAL_NUMBER;
		}

		// Multiples of 60 are shown in minutes (900 becomes "15" with the minutes suffix); 15 and
		// 30 stay in seconds.
		for (i = 0; i < intervals.length; i++) {
			if (intervals[i] % 60 == 0) {
				names[i] = intervals[i] / 60 + " " + res.getString(R.string.minuts_prefix);
			} else {
				names[i] = intervals[i] + " " + res.getString(R.string.seconds_prefix);
			}
		}

		DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				intervalNowNumber = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final Button save = (Button) findViewById(R.id.save_button);

		// A pluginAdd extra of 1 labels the button Add; any other value labels it Apply.
		if (pluginAdd == 1) {
			save.setText(R.string.plugin_add);
		} else {
			save.setText(R.string.plugin_apply);
		}

		save.setOnClickListener(this);

		// The credential starts with no account; chooseAccount and saveUserMail set one later.
		mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SOWGMailPlugin.SCOPES)).setBackOff(new ExponentialBackOff());
	}

	/**
	 * Filled in onCreate in adapter order, without the automatic entry.
	 */
	final List<AddAdapter.selected_app> mailApplications = new ArrayList<>();

	/**
	 * Each missing prerequisite starts a step whose callback (onActivityResult or the permission
	 * grant) calls this method again. Only when every check passes are the settings saved and a
	 * fetch forced.
	 */
	private void getResultsFromApi() {
		if (!isGooglePlayServicesAvailable()) {
			acquireGooglePlayServices();
		} else if (mCredential.getSelectedAccountName() == null) {
			chooseAccount();
		} else if (!isDeviceOnline()) {
			DialogUtils.showAlertDialog(getApplicationContext(), R.string.error_title, R.string.error_connection_not_avaible);
		} else {
			saveData();
			SOWGMailPlugin.getInstance(mInstanceNumber).forceGetData(this, appWidgetId);
		}
	}

	private void saveData() {
		SharedPreferences config = getSharedPreferences(String.format(PREFS_NAME, appWidgetId), MODE_PRIVATE);
		SharedPreferences.Editor configEditor = config.edit();
		// Turns the spinner position into seconds, for example position 4 gives 600.
		configEditor.putInt(String.format(PREFS_GMAIL_INTERVAL, mInstanceNumber), intervals[intervalNowNumber]);

		String mail_pkg = "";
		String mail_act = "";
		// If the stored position no longer fits the list, the setting falls back to the automatic
		// entry and empty package and activity are stored.
		try {
			if (mailAppPosition > 0) {
				mail_pkg = (String) mailApplications.get(mailAppPosition - 1).PackageName;
				mail_act = (String) mailApplications.get(mailAppPosition - 1).ActivityName;
			}
		} catch (Exception e) {
			mailAppPosition = 0;
			mail_pkg = "";
			mail_act = "";
		}

		configEditor.putString(String.format(PREFS_GMAIL_PACKAGE, mInstanceNumber), mail_pkg);
		configEditor.putString(String.format(PREFS_GMAIL_ACTIVITY, mInstanceNumber), mail_act);
		configEditor.putLong(String.format(PREFS_GMAIL_LAST_UPDATE_TIME, mInstanceNumber), 0);
		configEditor.apply();

		// The previous rows are read before the placeholder overwrites the cache, so
		// checkUpdateTime receives the old data.
		List<WidgetDataMulti> oldData = SOWGMailPlugin.getInstance(mInstanceNumber).getDataMultiline(context, appWidgetId);
		final ArrayList<WidgetDataMulti> data = new ArrayList<>();
		final WidgetDataMulti dataMulti = new WidgetDataMulti();
		dataMulti.res_str = getString(R.string.loading_message);
		data.add(dataMulti);
		// The cache now holds a single loading row under the key "gmail#" plus the instance
		// number.
		final CachedDataMulti cachedData = new CachedDataMulti(data, 0, "gmail#" + mInstanceNumber, 0);
		CachedDataMulti.saveData(cachedData, context, appWidgetId);
		SOWGMailPlugin.checkUpdateTime(context, appWidgetId, oldData, mInstanceNumber);
	}

	/**
	 * EasyPermissions calls this method again once request 1003 is granted.
	 */
	@AfterPermissionGranted(1003)
	private void chooseAccount() {
		if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
			// A stored account is reused without showing the picker; otherwise the picker result
			// arrives in onActivityResult under code 1000.
			String accountName = getUserMail();
			if (accountName != null) {
				mCredential.setSelectedAccountName(accountName);
				saveUserMail(accountName);
				getResultsFromApi();
			} else {
				startActivityForResult(mCredential.newChooseAccountIntent(), 1000);
			}
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.google_account_permission_request), 1003,
					Manifest.permission.GET_ACCOUNTS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 1002 is Play Services resolution, 1000 is the account picker and 1001 is
		// authorization; any other code is ignored.
		switch (requestCode) {
		// Google Play Services resolution
		case 1002:
			if (resultCode != RESULT_OK) {
				DialogUtils.showAlertDialog(getApplicationContext(), R.string.error_title, R.string.google_play_services_error);
			} else {
				getResultsFromApi();
			}
			break;
		// account picker
		case 1000:
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (!TextUtils.isEmpty(accountName)) {
					saveUserMail(accountName);
					initLoginViews();
					getResultsFromApi();
				}
			}
			break;
		// authorization
		case 1001:
			// Unlike the picker case, authorization retries the request even when no account name
			// came back.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (!TextUtils.isEmpty(accountName)) {
					saveUserMail(accountName);
					initLoginViews();
				}
				getResultsFromApi();
			}
			break;
		}
	}

	/**
	 * Passing null removes the account key, which is how logging out works. commit is synchronous,
	 * so getUserMail sees the new value at once.
	 */
	private void saveUserMail(String accountName) {
		SharedPreferences config = getSharedPreferences(String.format(PREFS_NAME, appWidgetId), MODE_PRIVATE);
		SharedPreferences.Editor configEditor = config.edit();
		configEditor.putString(String.format(PREFS_GMAIL_AEMAIL, mInstanceNumber), accountName);
		configEditor.putInt(String.format(PREFS_GMAIL_INTERVAL, mInstanceNumber), intervals[intervalNowNumber]);
		mCredential.setSelectedAccountName(accountName);
		configEditor.commit();
	}

	private String getUserMail() {
		SharedPreferences config = getSharedPreferences(String.format(PREFS_NAME, appWidgetId), MODE_PRIVATE);
		return config.getString(String.format(PREFS_GMAIL_AEMAIL, mInstanceNumber), null);
	}

	private void initLoginViews() {
		// The views are looked up once and then reused on each refresh.
		btLogIn = btLogIn == null ? (Button) findViewById(R.id.bt_gmail_login_logout) : btLogIn;
		btLogIn.setOnClickListener(this);
		tvUserName = tvUserName == null ? (TextView) findViewById(R.id.tv_gmail_username) : tvUserName;
		// A missing or empty account shows the log-in label and hides the name line.
		final boolean emptyName = TextUtils.isEmpty(getUserMail());
		btLogIn.setText(emptyName ? R.string.com_facebook_loginview_log_in_button : R.string.com_facebook_loginview_log_out_button);
		tvUserName.setVisibility(emptyName ? View.GONE : View.VISIBLE);
		tvUserName.setText(emptyName ? "" : String.format(getString(R.string.facebook_logged_in_as), getUserMail()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the login state after returning from the picker or another screen.
		initLoginViews();
	}

	/**
	 * Sticky events posted before this subscriber registers are still delivered; removing the
	 * event keeps it from being handled twice.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onShowErrorDialog(@NonNull GmailGoogleErrorEvent event) {
		if (event.getE() != null) {
			handleGoogleException(event);
		}
		EventBus.getDefault().removeStickyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_button: {
			// Saves without requiring a login.
			saveData();

			final Intent intent = new Intent();

			setResult(RESULT_OK, intent);

			finish();
			break;
		}
		case R.id.bt_gmail_login_logout: {
			// getResultsFromApi may only start another activity and return, so the button is
			// re-enabled right after the call.
			btLogIn.setEnabled(false);
			if (TextUtils.isEmpty(getUserMail())) {
				getResultsFromApi();
			} else {
				saveUserMail(null);
			}
			btLogIn.setEnabled(true);
			initLoginViews();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding to EasyPermissions is what triggers chooseAccount after a grant.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
}
