/*
 * Configuration screen for one home-screen widget, started with an app widget id and a PluginAdd
 * flag in its extras. It opens the shared Evernote session and lets the user log in or out through
 * one toggle button. It shows the account name, which it fetches in the background and keeps in
 * the EvernotePlugin preferences. A spinner picks a refresh interval, and Save writes that
 * interval under a key built from the widget id, zeroes the shared last-update time and returns
 * RESULT_OK. Each login-state refresh and each save overwrite the cached widget data with a single
 * loading or session-expired placeholder.
 */
package com.gardatia.plugins.evernote;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.User;
import com.evernote.thrift.transport.TTransportException;
import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.DialogUtils;
import com.gardatia.local.utils.WidgetDataMulti;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

public class ConfigActivityEvernote extends Activity implements View.OnClickListener {
	public static final String LOG_TAG = ConfigActivityEvernote.class.getSimpleName();
	
	//EvernoteOAuth consumer and secret
	final static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	final static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	//Evernote config
	static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
	
	
	private EvernoteSession mEvernoteSession;

	private Button mLoginButton;
	
	//Intervals
	public static final int DEFAULT_INTERVAL = 15;
	/**
	 * Index into intervals of the current choice; it is static, so every instance of this screen
	 * shares it, and the spinner listener writes it.
	 */
	public static int intervalNowNumber = 0;
	/**
	 * Refresh intervals in seconds, kept in ascending order because onCreate finds the saved value
	 * with Arrays.binarySearch.
	 */
	public static int[] intervals = new int[] {
        15, 30, 60, 300, 600, 900, 1800
	};
	
	public static final String PREFS_NAME = "EvernotePlugin";
	public static final String PREFS_EVERNOTE_LAST_UPDATED_TIME = "OWP-Evernote-LastUpdatedTime";
    /**
     * This key and the next are format templates where %d takes the widget id, so widget 7 stores
     * its interval under OWP-Evernote-Interval-7; the other keys are shared by all widgets.
     */
    public static final String PREFS_EVERNOTE_INTERVAL = "OWP-Evernote-Interval-%d";
    public static final String PREFS_EVERNOTE_SHOW_DATA = "OWP-Evernote-ShowData-%d";
    public static final String PREFS_EVERNOTE_USER_NAME = "OWP-Evernote-UserName";
    public static final String PREFS_EVERNOTE_USER_INBOX_LAST_UPDATED_TIME = "OWP-Evernote-UserInboxLastUpdatedTime";
    
	/**
	 * True when the text_align string resource reads right; it selects the right-aligned layout.
	 */
	private boolean isRightText;
	
	private int appWidgetId;
	/**
	 * PluginAdd extra: 1 labels the save button as add, and any other value labels it as apply.
	 */
	private int pluginAdd;
	String[] names = new String[intervals.length];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	pluginAdd = extras.getInt("PluginAdd");
	    	
	        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	            finish();
	        }
	    } else {
	        finish();
	    }
		
		try {
	        PackageInfo info = getPackageManager().getPackageInfo(
	                getPackageName(),
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	        }
	    } catch (Exception e) {
	    }
		
		setTitle(R.string.evernote_label);

        Resources res = getResources();
		isRightText = res.getString(R.string.text_align).equals("right");
		
		if (isRightText) {
			setContentView(R.layout.config_activity_evernote_right);
		} else {
			setContentView(R.layout.config_activity_evernote);
		}
        
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, 0);
        
		// The session must exist before setLoginButton, whose calls use mEvernoteSession.
		mEvernoteSession = EvernoteSession.getInstance(this, CONSUMER_KEY, CONSUMER_SECRET,
				EVERNOTE_SERVICE);
		// Needs the content view set above, because it looks up the login button and the name
		// label.
		setLoginButton();
		
		// A widget with no saved interval falls back to intervals[3], which is 300 seconds, so the
		// index is 3.
		intervalNowNumber = Arrays.binarySearch(intervals,
	    		config.getInt(String.format(PREFS_EVERNOTE_INTERVAL, appWidgetId), intervals[3]));
		
		for (int i = 0; i < intervals.length; ++i) {
			// Whole minutes are labelled in minutes and other values in seconds: 300 becomes 5
			// with the minutes suffix, and 15 stays 15 with the seconds suffix.
			if ((intervals[i] % 60) == 0)
				names[i] = (intervals[i] / 60) + " " + res.getString(R.string.minuts_prefix);
			else
				names[i] = intervals[i] + " " + res.getString(R.string.seconds_prefix);
		}
		
       	// Set up spinners
       	DialogUtils.setSpinner(this, R.id.interval_spinner,
       			names, intervalNowNumber).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Only records the choice; nothing is stored until the save button is clicked.
					intervalNowNumber = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
           	});
        // Setup button click
        Button save = (Button)findViewById(R.id.save_button);
        
        if (pluginAdd == 1)
        	save.setText(R.string.plugin_add);
        else
        	save.setText(R.string.plugin_apply);
        
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
   	           	// When the button is clicked, store the selected interval
   	           	SharedPreferences.Editor configEditor = config.edit();
   	           	// Stores the interval value in seconds rather than the spinner index.
   	           	configEditor.putInt(String.format(PREFS_EVERNOTE_INTERVAL, appWidgetId), intervals[intervalNowNumber]);
   	           	// This key has no widget id in it, so zeroing it affects every widget that uses
   	           	// these preferences.
   	           	configEditor.putLong(PREFS_EVERNOTE_LAST_UPDATED_TIME, 0);
   	           	configEditor.apply();
   	           	
   	           	Intent intent = new Intent();
   	           	setResult(RESULT_OK, intent);
   	           	
   		        resetCache();

                finish();
            }
       	});
	}
	
	/**
	 * Wires the toggle button, asks the server for the account name and sets the button and label
	 * from the current session state.
	 */
	private void setLoginButton() {
		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(this);
		fetchUserInfo();
		setViewsOnLoginChange();
	}
	
	/**
	 * Builds a one-item list and saves it under cache key evernote0, the key EvernoteRequestHelper
	 * writes to: a loading message with error_code 0 when logged in, or a session-expired message
	 * with error_code 1 otherwise.
	 */
	private void resetCache() {
		ArrayList<WidgetDataMulti> alWD = new ArrayList<WidgetDataMulti>();
		WidgetDataMulti tmpWidgetData;
		
		tmpWidgetData = new WidgetDataMulti();
		tmpWidgetData.show_time = 0;
		tmpWidgetData.res_str = getString(mEvernoteSession.isLoggedIn() ? R.string.loading_message :
			R.string.error_session_expired);
		tmpWidgetData.error_code = mEvernoteSession.isLoggedIn() ? 0 : 1;
		alWD.add(tmpWidgetData);
		
		CachedDataMulti cachedData;
		for (int i = 0; i < 1; ++i) {
			cachedData = new CachedDataMulti(alWD, 0, "evernote" + i, 3);
			CachedDataMulti.saveData(cachedData, getApplicationContext(), 0);
		}
	}
	
	/**
	 * Uses the user name cached in preferences; when logged in without one, it asks the server and
	 * the callback fills the label later.
	 */
	private void setViewsOnLoginChange() {
		TextView tvLoggedIn = (TextView) findViewById(R.id.tv_logged_user);
		final String userName = getSharedPreferences(PREFS_NAME, 0).getString(PREFS_EVERNOTE_USER_NAME, null);
		boolean isButtonLoginSet = false;
		// When logged in the button becomes log-out; otherwise the label is hidden and cleared and
		// the button reads log-in.
		if (mEvernoteSession.isLoggedIn()) {
			if (!TextUtils.isEmpty(userName)) {
				tvLoggedIn.setText(String.format(getString(R.string.facebook_logged_in_as), userName)); 
				tvLoggedIn.setVisibility(View.VISIBLE);
			} else {
				fetchUserInfo();
			}
			mLoginButton.setText(R.string.com_facebook_loginview_log_out_button);
			isButtonLoginSet = true;
		} else {
			tvLoggedIn.setVisibility(View.GONE);
			tvLoggedIn.setText("");
		}
		if (!isButtonLoginSet) {
			mLoginButton.setText(R.string.com_facebook_loginview_log_in_button);
		}
		
		// Runs from onCreate, after logout and after a successful OAuth result, so each of these
		// replaces the widget cache.
		resetCache();
	}

    private void fetchUserInfo() {
        try {
			mEvernoteSession.getClientFactory().createUserStoreClient().getUser(
					new OnClientCallback<User>() {
						public void onSuccess(User data) {
							// Falls back from the display name to the username and then to an
							// empty string, so the stored preference is never null.
							String user = data.getName();
							if (user == null) {
								user = data.getUsername();
							}
							if (user == null) {
								user = "";
							}
							final SharedPreferences config = getSharedPreferences(PREFS_NAME, 0);
							config.edit().putString(PREFS_EVERNOTE_USER_NAME, user).apply();
							TextView tvLoggedIn = (TextView) findViewById(R.id.tv_logged_user);
							if (!TextUtils.isEmpty(user)) {
								tvLoggedIn.setText(String.format(getString(R.string.facebook_logged_in_as), user)); 
								tvLoggedIn.setVisibility(View.VISIBLE);
							} else {
								tvLoggedIn.setVisibility(View.GONE);
							}
						}
	
						// Failures are ignored, and the label keeps its previous state.
						public void onException(Exception exception) {
						}
					});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (TTransportException e) {
			e.printStackTrace();
		}
    }
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.login_button:
				if (mEvernoteSession.isLoggedIn()) {
	                try {
	                    mEvernoteSession.logOut(this);
	                } catch (InvalidAuthenticationException e) {
	                    Log.e(LOG_TAG, "Tried to call logout with not logged in", e);
	                }
	                // Clearing the stored name makes a later login fetch the new account's name
	                // through setViewsOnLoginChange instead of showing the old one.
	                final SharedPreferences config = getSharedPreferences(PREFS_NAME, 0);
	                final SharedPreferences.Editor edit = config.edit();
	                edit.putString(PREFS_EVERNOTE_USER_NAME, "");
	                edit.apply();
	                
	                setViewsOnLoginChange();
				} else {
					// Starts the OAuth flow; its outcome comes back through onActivityResult with
					// REQUEST_CODE_OAUTH.
					mEvernoteSession.authenticate(this);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EvernoteSession.REQUEST_CODE_OAUTH:
			// A cancelled or failed login leaves the views as they were.
			if (resultCode == RESULT_OK) {
				setViewsOnLoginChange();
			}
			break;
		}
	}
}
