/*
 * Configuration screen for the calls plugin: it reads the widget id and "PluginAdd" from the
 * launching intent, offers a spinner of fixed refresh intervals and a reset-counter checkbox, and
 * on save writes both to the "CallIntPlugin" preferences keyed by widget id before finishing with
 * RESULT_OK.
 */
package com.gardatia.plugins.callsInt;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;

import com.gardatia.R;
import com.gardatia.local.utils.DialogUtils;

import java.util.Arrays;

public class ConfigActivityCalls extends Activity {

    public static final String PREFS_NAME = "CallIntPlugin";
    public static final String PREFS_CALLS_INTERVAL = "OWP-Phone-Interval-%d";
    public static final String PREFS_RESET_CALLS_COUNTER = "ResetPhoneCNT-%d";
    public static final String PREFS_RESET_CALLS_COUNTER_LONG = "ResetPhoneCNTLong-%d";
    public static final int defaultIntervalNumber = 0;
    /**
     * Seconds, kept in ascending order because onCreate looks up the stored value with
     * Arrays.binarySearch.
     */
    public static final int[] intervals = {15, 30, 60, 300, 600, 900, 1800};
    private int appWidgetId;
    private int pluginAdd;

    String[] names = new String[intervals.length];
    /**
     * Static, so it is shared by every instance of this activity; the spinner listener writes it
     * and the save handler reads it.
     */
    public static int intervalNowNumber = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            pluginAdd = extras.getInt("PluginAdd");
            // finish() does not return early, so onCreate still builds the layout after it.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }
        setTitle(R.string.calls_label);

        Resources res = getResources();
        if (res.getString(R.string.text_align).equals("right")) {
            setContentView(R.layout.config_activity_calls_right);
        } else {
            setContentView(R.layout.config_activity_calls);
        }

        final SharedPreferences config = getSharedPreferences(PREFS_NAME, 0);

        // An unset preference defaults to 15, giving index 0; a stored value not in the array,
        // such as 120, gives the negative insertion result -4.
        intervalNowNumber = Arrays.binarySearch(intervals,
                config.getInt(String.format(PREFS_CALLS_INTERVAL, appWidgetId), intervals[defaultIntervalNumber]));

        for (int i = 0; i < intervals.length; i++) {
            // Whole minutes are labelled in minutes, e.g. 300 becomes "5 " plus the minutes
            // suffix; 15 and 30 keep the seconds suffix.
            if (intervals[i] % 60 == 0) {
                names[i] = intervals[i] / 60 + " " + res.getString(R.string.minuts_prefix);
            } else {
                names[i] = intervals[i] + " " + res.getString(R.string.seconds_prefix);
            }
        }

        DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                intervalNowNumber = pos;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final CheckBox checkBox = (CheckBox) findViewById(R.id.reset_phone_informer);
        // Defaults to 1, so the checkbox starts checked for a widget with no saved setting.
        int reset_phone_cnt = config.getInt(String.format(PREFS_RESET_CALLS_COUNTER, appWidgetId), 1);
        if (reset_phone_cnt == 1) {
            checkBox.setChecked(true);
        }

        Button save = (Button) findViewById(R.id.save_button);

        // "PluginAdd" equal to 1 means the plugin is being added, so the button reads as add
        // rather than apply.
        if (pluginAdd == 1) {
            save.setText(R.string.plugin_add);
        } else {
            save.setText(R.string.plugin_apply);
        }
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences.Editor configEditor = config.edit();

                int reset_phone_counter = 0;
                if (checkBox.isChecked()) {
                    reset_phone_counter = 1;
                }
                configEditor.putInt(String.format(PREFS_RESET_CALLS_COUNTER, appWidgetId), reset_phone_counter);
                // Stores the interval in seconds, not its index, which the binarySearch in
                // onCreate maps back to a position.
                configEditor.putInt(String.format(PREFS_CALLS_INTERVAL, appWidgetId), intervals[intervalNowNumber]);
                configEditor.apply();

                Intent resultValue = new Intent();
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
