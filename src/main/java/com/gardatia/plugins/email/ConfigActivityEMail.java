/*
 * Fills the form from the per-widget preferences, using keys formatted with the instance number
 * from the starting intent, and writes every field back on save. The protocol is stored as its
 * spinner position and the interval as seconds from the table. The mail app is stored as a package
 * and activity name pair, both empty for the automatic choice.
 */
package com.gardatia.plugins.email;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.gardatia.R;
import com.gardatia.local.utils.DialogUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Settings screen for one e-mail plugin instance on one widget. The preferences file is per widget
 * ("EMailPlugin-" plus appWidgetId), and each key inside it ends with the instance number.
 */
public class ConfigActivityEMail extends Activity {

    public static final String PREFS_NAME = "EMailPlugin-%d";
    /**
     * Seconds; 300 is at position 3 in intervals.
     */
    public static final int DEFAULT_INTERVAL = 300;
    /**
     * Refresh periods in seconds, ascending for Arrays.binarySearch.
     */
    public static final int[] intervals = {15, 30, 60, 300, 600, 900, 1800};

    /**
     * Stored as its id under OWP-EMail-aProtocol; EMailReader takes id 1 for IMAP.
     */
    public enum Protocol {
        /**
         * Ids are ordinals, so reordering or inserting constants changes what stored ids mean.
         */
        POP, IMAP, EXCHANGE_EWS;

        public int getId() {
            return ordinal();
        }

        public static Protocol getById(int id) {
            // Throws ArrayIndexOutOfBoundsException for an id outside 0..2.
            return values()[id];
        }
    }

    private int mInstanceNumber;
    private SharedPreferences config;

    /**
     * Every preference key goes through this method, so keys differ per instance within the same
     * per-widget file.
     */
    private String key(String pattern) {
        return String.format(pattern, mInstanceNumber);
    }

    private EditText text(int id, String pattern) {
        EditText view = (EditText) findViewById(id);
        // Fills the view from the stored value, or leaves it empty when nothing is stored, and
        // returns the view so save can read it.
        view.setText(config.getString(key(pattern), ""));
        return view;
    }

    private CheckBox check(int id, String pattern, boolean def) {
        CheckBox view = (CheckBox) findViewById(id);
        view.setChecked(config.getBoolean(key(pattern), def));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        int appWidgetId = extras == null ? AppWidgetManager.INVALID_APPWIDGET_ID
                : extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            // The return stops setup, so extras is not null below.
            return;
        }
        // A missing instance_number reads as 0.
        mInstanceNumber = extras.getInt("instance_number");
        setContentView(R.layout.config_activity_email);
        config = getSharedPreferences(String.format(PREFS_NAME, appWidgetId), MODE_PRIVATE);

        final EditText email = text(R.id.email_address, "OWP-EMail-aEmail-%d");
        // The password is saved exactly as typed, while address, host and port are trimmed.
        final EditText password = text(R.id.email_password, "OWP-EMail-aPassword-%d");
        final EditText host = text(R.id.email_host, "OWP-EMail-aHost-%d");
        final EditText port = text(R.id.email_port, "OWP-EMail-aPort-%d");
        // Defaults when unset are SSL on and ignoring untrusted certificates off; these two keys
        // use underscores and are written with the same spelling on save.
        final CheckBox ssl = check(R.id.email_ssl, "OWP_Email_aSSL-%d", true);
        final CheckBox untrusted = check(R.id.email_ignore_untrusted, "OWP_Email_aIgnoreUntrusted-%d", false);
        final Spinner protocol = DialogUtils.setSpinner(this, R.id.email_protocol_spinner,
                getResources().getStringArray(R.array.email_protocols), config.getInt(key("OWP-EMail-aProtocol-%d"), 0));

        // Periods divisible by 60 are shown in minutes, the rest in seconds. A stored period
        // outside the table selects the default.
        String[] names = new String[intervals.length];
        for (int i = 0; i < intervals.length; i++) {
            // 900 becomes 15 with the minutes label, while 15 stays 15 with the seconds label.
            names[i] = intervals[i] % 60 == 0 ? intervals[i] / 60 + " " + getString(R.string.minuts_prefix)
                    : intervals[i] + " " + getString(R.string.seconds_prefix);
        }
        // For example, a stored 45 gives a negative index, and position 3 (300 seconds) is chosen
        // instead.
        int intervalPos = Arrays.binarySearch(intervals, config.getInt(key("OWP-EMail-Interval-%d"), DEFAULT_INTERVAL));
        final Spinner interval = DialogUtils.setSpinner(this, R.id.interval_spinner, names,
                intervalPos < 0 ? Arrays.binarySearch(intervals, DEFAULT_INTERVAL) : intervalPos);

        // Position 0 is the automatic choice; position n is the n-th app that can send mail.
        final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0);
        // One slot more than the app count, for the automatic entry.
        String[] appNames = new String[apps.size() + 1];
        appNames[0] = getString(R.string.auto_application_label);
        int appPos = 0;
        for (int i = 0; i < apps.size(); i++) {
            appNames[i + 1] = apps.get(i).loadLabel(getPackageManager()).toString();
            // Both package and activity must match the stored pair; an app no longer present
            // leaves position 0, the automatic choice.
            if (apps.get(i).activityInfo.packageName.equals(config.getString(key("OWP-EMAIL-PKG-%d"), ""))
                    && apps.get(i).activityInfo.name.equals(config.getString(key("OWP-EMAIL-ACT-%d"), "")))
                appPos = i + 1;
        }
        final Spinner mailApp = DialogUtils.setSpinner(this, R.id.mail_app_spinner, appNames, appPos);

        Button save = (Button) findViewById(R.id.save_button);
        save.setText(extras.getInt("PluginAdd") == 1 ? R.string.plugin_add : R.string.plugin_apply);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner position n maps to apps.get(n - 1); position 0 stores an empty package
                // and activity.
                int app = mailApp.getSelectedItemPosition();
                // LastUpdateTime 0 makes the next getNotify read the mailbox with the new settings.
                config.edit()
                        .putString(key("OWP-EMail-aEmail-%d"), email.getText().toString().trim())
                        .putString(key("OWP-EMail-aPassword-%d"), password.getText().toString())
                        .putString(key("OWP-EMail-aHost-%d"), host.getText().toString().trim())
                        .putString(key("OWP-EMail-aPort-%d"), port.getText().toString().trim())
                        .putBoolean(key("OWP_Email_aSSL-%d"), ssl.isChecked())
                        .putBoolean(key("OWP_Email_aIgnoreUntrusted-%d"), untrusted.isChecked())
                        .putInt(key("OWP-EMail-aProtocol-%d"), protocol.getSelectedItemPosition())
                        .putInt(key("OWP-EMail-Interval-%d"), intervals[interval.getSelectedItemPosition()])
                        .putString(key("OWP-EMAIL-PKG-%d"), app > 0 ? apps.get(app - 1).activityInfo.packageName : "")
                        .putString(key("OWP-EMAIL-ACT-%d"), app > 0 ? apps.get(app - 1).activityInfo.name : "")
                        .putLong(key("OWP-EMail-LastUpdateTime-%d"), 0)
                        .apply();
                // RESULT_OK with an empty intent tells the caller the settings were saved.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }
}
