/*
 * Configures one Telegram widget, identified by the widget id from the launching intent, and
 * closes at once when that id is absent or invalid. Login state and user name are read from the
 * preferences returned by Utils. The login button either logs out through AuthReset or asks TdApi
 * for the auth state, opening LoginActivity when that state is not OK. A spinner picks the refresh
 * interval, and every button click stores it with a zeroed last-update time under keys that carry
 * the widget id.
 */
package com.gardatia.plugins.telegram;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.DialogUtils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.telegram.handlers.ApiRequester;
import com.gardatia.plugins.telegram.handlers.BaseHandler;
import com.gardatia.plugins.telegram.handlers.EmptyHandler;
import com.gardatia.plugins.telegram.handlers.Enums;
import com.gardatia.plugins.telegram.handlers.GetStateHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.drinkless.td.libcore.telegram.TdApi;

public class ConfigActivityTelegram extends FragmentActivity implements View.OnClickListener, ApiRequester.OnApiResultHandler {

	// constants
	public static final String	PREFS_NAME							= ConfigActivityTelegram.class.getSimpleName();
	public static final String	PREFS_TELEGRAM_IS_LOGGED			= "PREFS_TELEGRAM_IS_LOGGED";
	public static final String	PREFS_TELEGRAM_USER_NAME			= "OWP-Telegram-User-Name";
	public static final String	PREFS_TELEGRAM_INTERVAL				= "OWP-Telegram-Interval-%d";
	public static final String	PREFS_TELEGRAM_LAST_UPDATED_TIME	= "OWP-Telegram-LastUpdatedTime-%d";

	public static final int		MAX_CHATS_COUNT						= 20;
	private static final int	DEFAULT_INTERVAL_NUMBER				= 3;
	/**
	 * This is static, so every instance of this activity shares the selected index; it indexes
	 * intervals.
	 */
	public static int			intervalNowNumber					= DEFAULT_INTERVAL_NUMBER;
	/**
	 * Refresh intervals are in seconds and must stay in ascending order, because onCreate looks up
	 * the stored value with Arrays.binarySearch.
	 */
	public static int			intervals[]							= { 15, 30, 60, 300, 600, 900, 1800 };
	public static int			DEFAULT_INTERVAL					= 15;

	private Button				bt_telegram_login_button;
	private Button				bt_telegram_save;

	private TextView			tv_telegram_logged_user;

	private boolean				isLogged;
	private String[]			names								= new String[intervals.length];

	// logic
	private int					appWidgetId;
	private int					mInstanceNumber						= 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
				return;
			}
		} else {
			finish();
			return;
		}
		// grab some reference
		boolean isRightText = getResources().getString(R.string.text_align).equals("right");
		if (isRightText) {
			setContentView(R.layout.telegram_config_activity_right);
		} else {
			setContentView(R.layout.telegram_config_activity);
		}

		SharedPreferences config = getSharedPreferences(String.format(PREFS_NAME, appWidgetId), 0);

		tv_telegram_logged_user = (TextView) findViewById(R.id.tv_telegram_logged_user);
		bt_telegram_login_button = (Button) findViewById(R.id.bt_telegram_login_button);
		bt_telegram_save = (Button) findViewById(R.id.bt_telegram_save);

		// init callbacks
		bt_telegram_login_button.setOnClickListener(this);
		bt_telegram_save.setOnClickListener(this);

		// The field is seeded before setTextViews, so the first call sees no state change and
		// leaves the cache alone.
		isLogged = isLogged();

		setTextViews();

		// A missing value defaults to 15 seconds, which is index 0. A stored value not in the
		// list, such as 45, gives a negative result and falls back to index 3, which is 300
		// seconds.
		intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(String.format(PREFS_TELEGRAM_INTERVAL, appWidgetId), DEFAULT_INTERVAL));
		if (intervalNowNumber < 0) {
			intervalNowNumber = DEFAULT_INTERVAL_NUMBER;
		}
		for (int i = 0; i < intervals.length; i++) {
			// Whole minutes are shown in minutes, so 300 becomes "5" plus the minutes label, while
			// 15 stays "15" plus the seconds label.
			if (intervals[i] % 60 == 0) {
				names[i] = intervals[i] / 60 + " " + getString(R.string.minuts_prefix);
			} else {
				names[i] = intervals[i] + " " + getString(R.string.seconds_prefix);
			}
		}

		// A selection only updates the static index; the index is written to preferences on the
		// next button click.
		DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				intervalNowNumber = position;
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});

		CountryManager.getCountries(this);
	}

	private void setTextViews() {

		if (isLogged()) {
			bt_telegram_login_button.setText(getString(R.string.com_facebook_loginview_log_out_button));
			String userName = Utils.getSharedPreferences(this).getString(PREFS_TELEGRAM_USER_NAME, "");
			tv_telegram_logged_user.setText(String.format(getString(R.string.telegram_logged_in_as), userName));
			tv_telegram_logged_user.setVisibility(View.VISIBLE);
		} else {
			tv_telegram_logged_user.setVisibility(View.GONE);
			bt_telegram_login_button.setText(getString(R.string.com_facebook_loginview_log_in_button));
		}
		// The field holds the login state last seen here; when it differs, the cache is replaced
		// with a placeholder and a fresh read starts only if now logged in.
		if (isLogged != isLogged()) {
			isLogged = isLogged();
			resetCache();
			if (isLogged()) {
				new TMessReaderAsync(this, appWidgetId);
			}
		}
	}

	private boolean isLogged() {
		return Utils.getSharedPreferences(this).getBoolean(PREFS_TELEGRAM_IS_LOGGED, false);
	}

	private void resetCache() {
		CachedDataMulti cachedData;
		ArrayList<WidgetDataMulti> allWD = new ArrayList<WidgetDataMulti>();
		// The cache is replaced by a single placeholder entry: a loading message with error code 0
		// when logged in, or a session-expired message with error code 1 otherwise, saved under
		// this widget id.
		WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
		tmpWidgetData.show_time = 0;
		tmpWidgetData.res_str = getString((isLogged() ? R.string.loading_message : R.string.error_session_expired));
		tmpWidgetData.error_code = (isLogged() ? 0 : 1);
		allWD.add(tmpWidgetData);
		cachedData = new CachedDataMulti(allWD, 0, "telegram", 3);
		CachedDataMulti.saveData(cachedData, getApplicationContext(), appWidgetId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_telegram_login_button:
				if (isLogged()) {
					logOut();
				} else {
					// The user singleton is reset before TdApi is asked for the auth state; the
					// answer arrives in onApiResult.
					UserManager.resetInstance();
					ApiRequester.callMethodAsync(new TdApi.AuthGetState(), new GetStateHandler(), this);
				}
				break;

			case R.id.bt_telegram_save:
				finish();
				break;
			default:
				break;
		}

		// This runs after the switch for every click, including save, because finish does not stop
		// the method. It stores the zeroed last-update time and the chosen interval for this
		// widget.
		SharedPreferences.Editor configEditor = getSharedPreferences(String.format(PREFS_NAME, appWidgetId), 0).edit();
		configEditor.putLong(String.format(PREFS_TELEGRAM_LAST_UPDATED_TIME, appWidgetId), 0);

		TMessReaderAsync.isRunning = false;
		configEditor.putInt(String.format(PREFS_TELEGRAM_INTERVAL, appWidgetId), intervals[intervalNowNumber]);
		configEditor.apply();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecking on resume picks up a login or logout done in another activity, and the cache
		// is reset when the state has changed.
		setTextViews();
	}

	private void logOut() {
		UserManager.resetInstance();
		// The reset result is ignored, and local state is cleared right away without waiting for
		// it.
		ApiRequester.callMethodAsync(new TdApi.AuthReset(), new EmptyHandler(), new ApiRequester.OnApiResultHandler() {

			@Override
			public void onApiResult(BaseHandler output) {
			}
		});
		Utils.getSharedPreferences(this).edit().putBoolean(PREFS_TELEGRAM_IS_LOGGED, false).apply();
		// A null string removes the user name key. The closing setTextViews then sees the change,
		// hides the user line and writes the session-expired placeholder.
		Utils.getSharedPreferences(this).edit().putString(PREFS_TELEGRAM_USER_NAME, null).apply();
		setTextViews();
	}

	@Override
	public void onApiResult(BaseHandler output) {
		Log.d("Login", "onApiResult" + output.hasAnswer());
		// Any state other than OK opens the phone login flow; an OK state leaves the screen as it
		// is.
		if (output.getResponse() != Enums.StatesEnum.OK) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}
}
