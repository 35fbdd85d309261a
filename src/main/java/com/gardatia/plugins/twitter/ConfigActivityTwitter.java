/*
 * A configuration screen for one widget's Twitter plugin lets the user sign in or out through
 * OAuth 1.0 and pick an update interval stored per widget id. Sign-in builds a signpost consumer
 * and provider from SOWTwitterPlugin's key, secret and API URL and starts OAuthRequestTokenTask.
 * The browser callback comes back through onNewIntent, which runs RetrieveAccessTokenTask with the
 * same consumer and provider fields, so both must still be set when the callback arrives. The
 * token, secret and screen name live under fixed keys in the "TwitterPlugin" preferences, while
 * the interval key carries the widget id. Save stores the interval, lets the plugin check its
 * update time, and closes with RESULT_OK.
 */
package com.gardatia.plugins.twitter;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.local.utils.DialogUtils;

import java.util.Arrays;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class ConfigActivityTwitter extends Activity {

    private static final String TAG = ConfigActivityTwitter.class.getSimpleName();

    public static final String PREFS_NAME = "TwitterPlugin";
    public static final String PREFS_TWITTER_USERNAME = "OWP-Twitter-UserName";
    public static final String PREFS_TWITTER_INTERVAL
            = "OWP-Twitter-Interval-%d";
    public static final int defaultIntervalIndex = 1;
    /**
     * Index into intervals for the spinner's current choice; it is static, so every instance of
     * this screen shares it.
     */
    public static int intervalNowNumber = defaultIntervalIndex;
    /**
     * Values are seconds and must stay in ascending order, because onCreate finds the stored value
     * with Arrays.binarySearch.
     */
    public static int[] intervals = {120, 300, 600, 900, 1800};
    private TextView loginStatus;
    private Button button_auth;
    private int appWidgetId;
    private int pluginAdd;
    private SharedPreferences config;
    private OAuthConsumer consumer;
    private OAuthProvider provider;
    /**
     * Spinner labels built in onCreate, one per entry of intervals.
     */
    String[] names = new String[intervals.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get app id
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            pluginAdd = extras.getInt("PluginAdd");
            // finish() only asks for the activity to close; the rest of onCreate still runs. When
            // there are no extras, appWidgetId keeps its field default of 0.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }

        setTitle(R.string.twitter_label);
        // get config
        config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        Resources res = getResources();
        // set layout
        if (res.getString(R.string.text_align).equals("right")) {
            setContentView(R.layout.config_activity_twitter_right); // set right alignment
        } else {
            setContentView(R.layout.config_activity_twitter); // set left/center alignment
        }

        button_auth = (Button) findViewById(R.id.button_auth);
        loginStatus = (TextView) findViewById(R.id.twitter_logged_status);

        // auth button click
        button_auth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // if is loged - remove permissions
                if (!config.getString("oauth_token", "").equals("") && !TextUtils.isEmpty(config.getString(PREFS_TWITTER_USERNAME, ""))) {
                    clearCredentials(config, getApplicationContext(), appWidgetId);
                    // update buttons text
                    updateLoginStatus(getResources().getString(R.string.sign_in_twitter), null, null);
                } else {
                    try {
                        // The consumer and provider are kept in fields, not locals, because
                        // onNewIntent must finish the exchange with the same pair after the
                        // browser redirect.
                        consumer = new CommonsHttpOAuthConsumer(SOWTwitterPlugin.CONSUMER_KEY, SOWTwitterPlugin.CONSUMER_SECRET);
                        String api = SOWTwitterPlugin.getApiUrl();
                        provider = new CommonsHttpOAuthProvider(api + "oauth/request_token",
                                api + "oauth/access_token", api + "oauth/authorize");
                    } catch (Exception ignored) {

                    }
                    new OAuthRequestTokenTask(getApplicationContext(), consumer, provider).execute();
                }
            }
        });

        // spinner config
        intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(String.format(PREFS_TWITTER_INTERVAL, appWidgetId), intervals[defaultIntervalIndex]));
        for (int i = 0; i < intervals.length; i++) {
            // Integer division turns seconds into whole minutes, for example 900 / 60 = 15.
            names[i] = intervals[i] / 60 + " " + res.getString(R.string.minuts_prefix);
        }
        DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                intervalNowNumber = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // SAVE BUTTON
        Button save = (Button) findViewById(R.id.save_button);
        // set text
        if (pluginAdd == 1) {
            save.setText(R.string.plugin_add); // add if is open first
        } else {
            save.setText(R.string.plugin_apply);
        }
        // save click
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // save data to config
                SharedPreferences.Editor configEditor = config.edit();
                configEditor.putLong("LAST_UPDATE ", 0);
                // Stores the seconds value, not the index: picking position 3 saves 900.
                configEditor.putInt(String.format(PREFS_TWITTER_INTERVAL, appWidgetId), intervals[intervalNowNumber]);
                configEditor.apply();
                // check update time, refresh data
                SOWTwitterPlugin.getInstance().checkUpdateTime(ConfigActivityTwitter.this, appWidgetId);
                Intent resultValue = new Intent();
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
        // show login status
        updateLoginStatus("", getResources(), config);
    }

    // updates the auth button text and the logged-in user label
    public void updateLoginStatus(String text, Resources res, SharedPreferences config) {
        // An empty text means the label is derived from config; any other text is shown as is with
        // the status hidden. In that case res and config are never read, which is why the sign-out
        // path passes null for both.
        if (TextUtils.isEmpty(text)) {
            if (config.getString("oauth_token", "").equals("") || TextUtils.isEmpty(config.getString(PREFS_TWITTER_USERNAME, ""))) {
                text = res.getString(R.string.sign_in_twitter);
                loginStatus.setVisibility(View.GONE);
            } else {
                text = res.getString(R.string.sign_out_twitter);
                loginStatus.setVisibility(View.VISIBLE);
                // The user name is put into the facebook_logged_in_as format string.
                String userLogged = String.format(res.getString(R.string.facebook_logged_in_as), config.getString(ConfigActivityTwitter.PREFS_TWITTER_USERNAME, ""));
                loginStatus.setText(userLogged);
            }
        } else {
            loginStatus.setVisibility(View.GONE);
        }
        button_auth.setText(text);
    }

    /**
     * The token keys are not tied to a widget id, so removing them signs out every widget that
     * reads this preference file; only the given widget's data is deleted through deleteData.
     */
    public static void clearCredentials(SharedPreferences config, Context context, int appWidgetId) {
        SharedPreferences.Editor e = config.edit();
        e.remove("oauth_token");
        e.remove("oauth_token_secret");
        e.remove(PREFS_TWITTER_USERNAME);
        e.apply();
        SOWTwitterPlugin.getInstance().deleteData(context, appWidgetId);
    }

    /**
     * An inner, non-static class, so onPostExecute can call the enclosing activity's
     * updateLoginStatus.
     */
    public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, String> {
        private Twitter twitter;
        private Context context;
        private OAuthConsumer consumer;
        private OAuthProvider provider;

        private SharedPreferences prefs;
        public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider, SharedPreferences prefs) {
            this.context = context;
            this.consumer = consumer;
            this.provider = provider;
            this.prefs = prefs;
        }

        @Override
        protected String doInBackground(Uri... params) {
            final Uri uri = params[0];
            // The verifier comes from the query of the callback URI that onNewIntent received.
            final String oauth_verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
            try {
                // Any failure of the exchange returns null; onPostExecute still refreshes the
                // label from what is stored.
                provider.retrieveAccessToken(consumer, oauth_verifier);
            } catch (Exception e) {
                return null;
            }
            String userName = null;
            if (null != consumer) {
                SharedPreferences.Editor edit = prefs.edit();
                // The token must be written before getTwitter at 262, because that call builds the
                // client from these preferences.
                edit.putString("oauth_token", consumer.getToken());
                edit.putString("oauth_token_secret", consumer.getTokenSecret());
                edit.apply();
                consumer.setTokenWithSecret(prefs.getString("oauth_token", ""),
                        prefs.getString("oauth_token_secret", ""));
                twitter = SOWTwitterPlugin.getTwitter(prefs);
                try {
                    // If the screen-name lookup throws, userName stays null.
                    userName = twitter.getScreenName();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
                // In SharedPreferences, putString with null removes the key, so a failed lookup
                // leaves the user shown as signed out.
                edit.putString(ConfigActivityTwitter.PREFS_TWITTER_USERNAME, userName);
                edit.apply();
            }

            return userName;
        }

        @Override
        protected void onPostExecute(String userName) {
            if (context != null) {
                Resources res = context.getResources();
                // An empty text makes the label follow the stored token and user name rather than
                // the returned value.
                updateLoginStatus("", res, prefs);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        Uri uri = intent.getData();
        // Only callback URIs with this scheme start the exchange, and it uses the consumer and
        // provider fields set by the earlier sign-in click.
        if (null != uri && uri.getScheme().equals("x-oauthflow-twitter1")) {
            new RetrieveAccessTokenTask(getApplicationContext(), consumer, provider, prefs).execute(uri);
        }
    }
}
