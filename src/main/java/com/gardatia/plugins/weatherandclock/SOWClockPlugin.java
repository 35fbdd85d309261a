/*
 * Supplies a clock widget plugin with its click action, display data, configuration screen,
 * refresh interval and settings label, all through one shared instance from getInstance. Each
 * widget's settings live in the "ClockPlugin" preferences under keys built from the widget id: a
 * string-size index and a theme. getData reads them, writes the size back and packs the current
 * time fields from getClockData into an Intent. getMinimalInterval treats that stored size key as
 * the sign that a widget needs refreshing, and deleteData removes both keys.
 */
package com.gardatia.plugins.weatherandclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;

import com.gardatia.AlarmActivity;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.LocaleContainer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SOWClockPlugin {
    public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";
    public static Context context;

    public static SOWClockPlugin getInstance() {
        return SOWClockPlugin.SingletonHolder.instance;
    }

    /**
     * Builds a launcher-style MAIN intent aimed at the component from
     * AlarmActivity.startAlarmActivity when that is non-null. NEW_TASK is set because the intent
     * is started from a PendingIntent rather than from an activity.
     */
    public PendingIntent getOnClickActionIntent(Context context) {
        Intent alarm_intent = new Intent("android.intent.action.MAIN")
                .addCategory("android.intent.category.LAUNCHER");
        if (AlarmActivity.startAlarmActivity(context) != null) {
            alarm_intent.setComponent(AlarmActivity.startAlarmActivity(context));
        }
        alarm_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0,
                alarm_intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Intent getData(Context context, int appWidgetId) {
        Intent intentBack = new Intent();
        intentBack.putExtra("DataOfPlugin", getClockData(context));

        // default string size depends on the widget provider
        int strSize = 2;
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        // Size defaults to 2 when the provider is unknown or equals the first entry of
        // OfficeWidgetProvider.ComponentsNames, and to 0 otherwise; a stored value for this widget
        // overrides either.
        if(info != null && !info.provider.equals(OfficeWidgetProvider.ComponentsNames[0])) strSize = 0;
        strSize = config.getInt(String.format("OWP-Clock-strSize-%d", appWidgetId), strSize);
        intentBack.putExtra("StrSizes", strSize);

        // clock theme
        int clk_theme = 0;
        // Without advanced mode the theme is 0 (regular); with it, the stored theme is used,
        // defaulting to 1.
        if(BillingHelper.getAdvancedMode(context))
            clk_theme = context.getSharedPreferences("ClockPlugin",
                    Context.MODE_PRIVATE)
                    .getInt(String.format("OWP-Clock-theme-%d", appWidgetId), 1);

        intentBack.putExtra("ClkTheme", clk_theme);

        // Writing the size back makes the key exist from the first call, and getMinimalInterval
        // relies on that key to turn on refreshing for this widget.
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putInt(String.format("OWP-Clock-strSize-%d", appWidgetId), strSize);
        configEditor.apply();
        return intentBack;
    }

    /**
     * Returns eight strings in this order: hour, minute, upper-cased localized date, AM/PM marker,
     * next alarm text, Calendar day of week (1 for Sunday to 7), US-format time and upper-cased
     * US-format date.
     */
    private String[] getClockData(Context context) {
        Calendar c = Calendar.getInstance();
        Date current_time = c.getTime();
        String ampm = "";
        DateFormat timeGlobalFormat;
        String time_global;

        if (android.text.format.DateFormat.is24HourFormat(context)) {
            timeGlobalFormat = new SimpleDateFormat("HH:mm", Locale.US);
            time_global = timeGlobalFormat.format(current_time);
        } else {
            // Example: at 14:05 this yields "02:05", and ampm becomes "PM" because the check below
            // reads the 24-hour field.
            timeGlobalFormat = new SimpleDateFormat("hh:mm", Locale.US);
            time_global = timeGlobalFormat.format(current_time);
            if (c.get(Calendar.HOUR_OF_DAY) >= 12) {
                ampm="PM";
            } else {
                ampm="AM";
            }
        }

        // Arabic locales use the system time format
        DateFormat timeFormat;
        // Only the ar_EG and ar_IS app locales switch to the system time format; every other
        // locale reuses the pattern chosen above.
        if (!LocaleContainer.getAppLocale(context).toString().equals("ar_EG")
                && !LocaleContainer.getAppLocale(context).toString().equals("ar_IS")) {
            timeFormat = timeGlobalFormat;
        } else {
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        DateFormat dateFormat = new SimpleDateFormat("E dd/MM", LocaleContainer.getAppLocale(context));
        DateFormat dateGlobalFormat = new SimpleDateFormat("E dd/MM", Locale.US);

        String date_local = dateFormat.format(current_time).toUpperCase(LocaleContainer.getAppLocale(context));

        String time = timeFormat.format(current_time);
        String day_of_week_int = c.get(Calendar.DAY_OF_WEEK) + "";
        String date_global = dateGlobalFormat.format(current_time).toUpperCase(Locale.US);

        // A system format may give a one-digit hour such as "2:05"; prefixing the Arabic-Indic
        // zero keeps the hour at positions 0-1 and the minutes at 3-4 for the substrings below.
        if (time.matches("\\d:.*")) time = '\u0660' + time;

        // If the formatted time ends with a letter, that last character replaces the AM/PM marker
        // set earlier.
        if (time.matches(".*\\p{javaLetter}")) {
            ampm = time.substring(time.length() - 1, time.length());
        }

        String hour_local = time.substring(0, 2);
        String minute_local = time.substring(3, 5);


        // May be null, so an empty string is sent in its place.
        String alarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);

        return new String[]{hour_local, minute_local, date_local, ampm, alarm != null ? alarm : "",
                day_of_week_int, time_global, date_global};
    }

    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intentActivity = new Intent(context, ConfigActivityWeatherClock.class);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        return intentActivity;
    }

    /**
     * Returns 60 as soon as any listed widget has a stored size, and 0 otherwise, including for an
     * empty array.
     */
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        int time_interval = 0;

        SharedPreferences config = context.getSharedPreferences("ClockPlugin",
                Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIdList) {
            int strSize = config.getInt(String.format("OWP-Clock-strSize-%d", appWidgetId), -1);
            if (strSize != -1) {
                time_interval = 60;
                break;
            }
        }
        return time_interval;
    }

    /**
     * Removing the size key also stops this widget from counting in getMinimalInterval.
     */
    public void deleteData(Context context, int appWidgetId) {
        SharedPreferences.Editor configEditor = context.getSharedPreferences("ClockPlugin",
                Context.MODE_PRIVATE)
                .edit();
        configEditor.remove(String.format("OWP-Clock-strSize-%d", appWidgetId));
        configEditor.remove(String.format("OWP-Clock-theme-%d", appWidgetId));
        configEditor.apply();
    }

    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("ClockPlugin",
                Context.MODE_PRIVATE);
        Resources res = context.getResources();

        // theme
        int clkTheme = 0;
        if(BillingHelper.getAdvancedMode(context))
            clkTheme = config.getInt(String.format("OWP-Clock-theme-%d", appWidgetId), 1);

        String theme;
        if(clkTheme == 0)
            theme = res.getString(R.string.theme_clock_regular);
        else theme = res.getString(R.string.theme_clock_electronic);

        // size
        int strSize = config.getInt(String.format("OWP-Clock-strSize-%d", appWidgetId), 0);
        // The stored size is used directly as an index into ConfigActivityWeatherClock.sizes,
        // defaulting to 0 when absent.
        String size = res.getString(ConfigActivityWeatherClock.sizes[strSize]);

        return theme + ", " + size;
    }

    /**
     * The instance is created once, when getInstance first touches this holder class.
     */
    private static class SingletonHolder {
        private static final SOWClockPlugin instance = new SOWClockPlugin();
    }

}
