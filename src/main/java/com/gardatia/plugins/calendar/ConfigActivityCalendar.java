/*
 * Edits the settings of one plugin on one widget: a check box per source, a spinner of refresh
 * intervals and a spinner of apps, all saved together by the button. Subclasses set the protected
 * fields before onCreate and override the hooks for labels, sources and default flags. The static
 * helpers locate the calendar provider and query it. CalendarReader uses these helpers and reads
 * the flags this screen writes.
 */
package com.gardatia.plugins.calendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.gardatia.R;
import com.gardatia.local.utils.AddAdapter;
import com.gardatia.local.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings of the calendar plugin per widget: the calendars to show (flag per 0-based row of the
 * calendars cursor, default on), the refresh interval in seconds and the calendar app.
 * ConfigActivityBirthday reuses the screen with its own keys and sources.
 */
public class ConfigActivityCalendar extends Activity {

    public static final String PREFS_NAME = "CalendarPlugin";
    /**
     * Seconds, in ascending order, as the binarySearch in onCreate requires.
     */
    public static final int[] intervals = {15, 30, 60, 300, 600, 900, 1800};

    /**
     * These fields are read in onCreate, so a subclass sets them in its constructor.
     */
    protected String prefsName = PREFS_NAME;
    protected String pkgKey = "OWP-Calendar-PKG-%d";
    protected String intervalKey = "OWP-Calendar-Interval-%d";
    protected int[] values = intervals;
    protected int defaultValue = 300;
    /**
     * Passed as the sort order of the calendars query; null leaves the provider's order.
     */
    protected String sortOrder = null;
    private int appWidgetId;

    /**
     * The authority "calendar" first, then "com.android.calendar", as the plugins resolve it.
     */
    static String getCalendarUriBase(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.resolveContentProvider("calendar", 0) != null) return "content://calendar";
        // When neither authority resolves, the base is empty; every caller checks for a null
        // cursor and catches exceptions.
        return pm.resolveContentProvider("com.android.calendar", 0) != null ? "content://com.android.calendar" : "";
    }

    static Cursor queryCalendars(Context context, String sortOrder) {
        // Columns are read by position: 0 is _id, 1 the display name, 2 visible.
        return context.getContentResolver().query(Uri.parse(getCalendarUriBase(context) + "/calendars"),
                new String[]{"_id", "calendar_displayName", "visible"}, null, null, sortOrder);
    }

    /**
     * A new widget shows the calendars that are visible in the calendar app. Runs on any thread
     * and never throws: without a provider or permission nothing is written.
     */
    public static void setDefaultCalendarSelected(Context context, int appWidgetId) {
        Cursor c = null;
        try {
            c = queryCalendars(context, null);
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
            for (int cnt = 0; c != null && c.moveToPosition(cnt); cnt++) {
                // Writes one flag per cursor row, true when the calendar's visible column is
                // non-zero, under the key CalendarReader reads.
                editor.putBoolean(String.format("OWP-Calendar-PKG-%d", appWidgetId) + "calendarEnabled" + cnt, c.getInt(2) != 0);
            }
            // apply writes to disk asynchronously, but readers in the same process see the new
            // values at once.
            editor.apply();
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
    }

    protected String getIntervalLabel(int seconds) {
        Resources res = getResources();
        // Whole minutes are shown in minutes: 300 gives 5 with the minutes label, while 15 stays
        // 15 with the seconds label.
        return seconds % 60 == 0 ? seconds / 60 + " " + res.getString(R.string.minuts_prefix)
                : seconds + " " + res.getString(R.string.seconds_prefix);
    }

    protected List<String> getSourceNames() {
        List<String> names = new ArrayList<>();
        Cursor c = null;
        try {
            c = queryCalendars(this, sortOrder);
        } catch (Exception ignored) { }
        // A failed query or a missing provider gives an empty list, so no check boxes are shown.
        if (c != null) {
            while (c.moveToNext()) names.add(c.getString(1));
            c.close();
        }
        return names;
    }

    protected boolean isEnabledByDefault(int i) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        appWidgetId = extras == null ? AppWidgetManager.INVALID_APPWIDGET_ID
                : extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
        setContentView(R.layout.config_activity_calendar);
        final SharedPreferences config = getSharedPreferences(prefsName, MODE_PRIVATE);
        // All per-widget keys share this prefix: the app package is stored under the prefix
        // itself, and each flag adds calendarEnabled and its index.
        final String pkgKeyId = String.format(pkgKey, appWidgetId);
        Resources res = getResources();
        PackageManager pm = getPackageManager();

        LinearLayout checkboxList = (LinearLayout) findViewById(R.id.checkbox_list);
        final List<CheckBox> boxes = new ArrayList<>();
        for (String name : getSourceNames()) {
            CheckBox cb = new CheckBox(this);
            cb.setText(name);
            // boxes.size() is the index this box gets, so flag i belongs to the i-th source name;
            // a missing flag takes the subclass default.
            cb.setChecked(config.getBoolean(pkgKeyId + "calendarEnabled" + boxes.size(), isEnabledByDefault(boxes.size())));
            checkboxList.addView(cb);
            boxes.add(cb);
        }

        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = getIntervalLabel(values[i]);
        // binarySearch returns a negative number for a stored value not in the table, and max
        // clamps it to position 0, so a stored 45 selects 15 seconds.
        int intervalNowNumber = Arrays.binarySearch(values, config.getInt(String.format(intervalKey, appWidgetId), defaultValue));
        final Spinner intervalSpinner = DialogUtils.setSpinner(this, R.id.interval_spinner, names, Math.max(0, intervalNowNumber));

        // Position 0 is the automatic choice (empty package), then the calendar apps.
        AddAdapter adapter = new AddAdapter(this);
        final List<String> packages = new ArrayList<>();
        packages.add("");
        // Each item's actionTag is its index in packages, so the spinner position and the package
        // index line up.
        adapter.mItems.add(new AddAdapter.ListItem(res, res.getString(R.string.auto_application_label), res.getDrawable(android.R.drawable.sym_def_app_icon), 0));
        // Lists every activity in the calendar app category; only its package name is stored.
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR), 0)) {
            adapter.mItems.add(new AddAdapter.ListItem(res, r.loadLabel(pm), r.loadIcon(pm), packages.size()));
            packages.add(r.activityInfo.packageName);
        }
        final Spinner appSpinner = DialogUtils.setSpinner(this, R.id.calendar_app_spinner, adapter,
                Math.max(0, packages.indexOf(config.getString(pkgKeyId, ""))));

        Button save = (Button) findViewById(R.id.save_button);
        // A PluginAdd of 1 labels the button as adding; getInt returns 0 for a missing key.
        save.setText(extras != null && extras.getInt("PluginAdd") == 1 ? R.string.plugin_add : R.string.plugin_apply);
        save.setOnClickListener(v -> {
            SharedPreferences.Editor editor = config.edit();
            // Writes one flag per box, in the same index order the flags were read.
            for (int i = 0; i < boxes.size(); i++) editor.putBoolean(pkgKeyId + "calendarEnabled" + i, boxes.get(i).isChecked());
            // Stores the interval value itself, not the spinner position.
            editor.putInt(String.format(intervalKey, appWidgetId), values[intervalSpinner.getSelectedItemPosition()]);
            editor.putString(pkgKeyId, packages.get(appSpinner.getSelectedItemPosition()));
            // The calendar re-reads on its next refresh (birthdays keep no such stamp).
            editor.remove(String.format("OWP-Calendar-Last-Update-Interval-%d", appWidgetId));
            editor.apply();
            setResult(RESULT_OK, new Intent());
            finish();
        });
    }
}
