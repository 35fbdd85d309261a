/*
 * Keeps the widgets refreshed by scheduling repeating AlarmManager broadcasts to
 * OfficeWidgetProvider. A "GET_COUNTERS" broadcast fires at the shortest interval any plugin asks
 * for, and a daily alive-statistics broadcast fires at a fixed hour. The service also starts or
 * stops the SMS observer depending on the latest widget's tabs. Whether the update PendingIntent
 * exists serves as the running flag: onStartCommand schedules only when isRunning is false.
 * stop_service cancels both alarms and their PendingIntents, so the next start schedules again.
 * INTERVAL is static and shared by setUpdateAlarm and getStartOffset, so it must be set before the
 * offset is computed.
 */
package com.gardatia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.plugins.smsInt.SMSObserverService;
import com.gardatia.plugins.weatherandclock.SOWClockPlugin;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class UpdateService extends Service {
    private static final int REQUEST_CODE = 11112014;
    private static final int REQUEST_CODE_STATISTICS = 11112015;
    /**
     * Update period in milliseconds, replaced by the plugins' minimum on each scheduling.
     */
    private static int INTERVAL = 15 * 1000;
    private static final String LOG_TAG = "UpdateService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand, is running: " + isRunning(this));
        if (!isRunning(this))
            run_service();
        // Not sticky, so the service isn't restarted after being killed. The alarms keep firing on
        // their own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        stop_service();
        super.onDestroy();
    }

    /**
     * Rebuilds PendingIntents with the same component, action and request codes as when
     * scheduling, so that cancel matches the alarms already set.
     */
    void stop_service() {
        Log.d(LOG_TAG, "stop_service()");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;
        Intent myIntent = new Intent(this, OfficeWidgetProvider.class);
        myIntent.setAction("com.organizer.GET_COUNTERS");
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, myIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        alarmManager.cancel(updatePendingIntent);

        Intent myIntentStatistics = new Intent(this, OfficeWidgetProvider.class);
        myIntentStatistics.setAction("com.organizer.SEND_ALIVE_STATISTICS");
        PendingIntent statisticsPendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE_STATISTICS, myIntentStatistics,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(statisticsPendingIntent);

        // Cancelling the PendingIntents themselves makes isRunning report false afterwards.
        updatePendingIntent.cancel();
        statisticsPendingIntent.cancel();
    }

    private void run_service() {

        Log.d(LOG_TAG, "run_service()");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The statistics alarm is set before the update alarm, and both are set before the SMS
        // check.
        setStatisticsAlarm(alarmManager);

        setUpdateAlarm(alarmManager);

        checkSMSPlugin();

    }

    private void checkSMSPlugin() {
        // The last installed widget id decides, or id 0 when none is installed. getState writes
        // defaults for an id with no saved tabs.
        int[] ids = Utils.getInstalledAppwidgetIds(this);
        int latestId = 0;
        if (ids.length > 0)
            latestId = ids[ids.length - 1];

        State state = State.getState(this, latestId);

        List<String> showTabs = Arrays.asList(state.showTabs);
        // Only the exact entry "smsInt#0" keeps the observer running.
        if (!showTabs.contains("smsInt#0"))
            stopService(new Intent(getApplicationContext(), SMSObserverService.class));
        else
            startService(new Intent(getApplicationContext(), SMSObserverService.class));
    }

    private void setForceUpdate() {
        Intent intent = new Intent(this, OfficeWidgetProvider.class);
        intent.setAction("com.organizer.GET_COUNTERS");
        sendBroadcast(intent);
        Log.d(UpdateService.class.getSimpleName(), "Send Force Update");
    }

    private void setStatisticsAlarm(AlarmManager alarmManager) {
        Intent myIntentStatistics = new Intent(this, OfficeWidgetProvider.class);
        myIntentStatistics.setAction("com.organizer.SEND_ALIVE_STATISTICS");
        PendingIntent pendingMyIntentStatistics = PendingIntent.getBroadcast(this, REQUEST_CODE_STATISTICS,
                myIntentStatistics, PendingIntent.FLAG_UPDATE_CURRENT);
        long startOffsetStatistics = getStartOffsetForStatistics();
        long intervalStatistics = AlarmManager.INTERVAL_DAY;
        Log.d(LOG_TAG, "startOffsetStatistics " + startOffsetStatistics);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + startOffsetStatistics,
                intervalStatistics, pendingMyIntentStatistics);
    }

    /**
     * Milliseconds until the next whole target hour. For example, with a target of 3 at 14:30:15,
     * h = 3 - 14 + 24 = 13, giving 13h minus 30m15s = 12h29m45s. When the current hour equals the
     * target, h becomes 24.
     */
    private long getStartOffsetForStatistics() {
        int hourToSend = Constants.STATISTICS_ALIVE_PING_START_HOUR;
        Calendar t = Calendar.getInstance();
        int hour = t.get(Calendar.HOUR_OF_DAY);
        int minutes = t.get(Calendar.MINUTE);
        int seconds = t.get(Calendar.SECOND);
        int h = hourToSend - hour;
        if (h <= 0)
            h += 24;
        return 1000 * (3600 * h - 60 * minutes - seconds);
    }

    private void setUpdateAlarm(AlarmManager alarmManager) {
        Intent myIntent = new Intent(this, OfficeWidgetProvider.class);
        myIntent.setAction("com.organizer.GET_COUNTERS");
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, myIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        // The plugins' minimum is in seconds. A result of 0 means no plugin gave one, so 15
        // seconds is used.
        INTERVAL = getMinimumUpdateInterval() * 1000;
        if (INTERVAL == 0)
            INTERVAL = 15 * 1000;
        long startOffset = getStartOffset();
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + startOffset, INTERVAL,
                updatePendingIntent);

        Log.d(LOG_TAG, "run_service() started at " + new Timestamp(System.currentTimeMillis()).toString());
        Log.d(LOG_TAG, "SystemClock.elapsedRealtime() " + SystemClock.elapsedRealtime());
        Log.d(LOG_TAG, "startOffset " + startOffset);
        Log.d(LOG_TAG, "INTERVAL " + INTERVAL);

        // Sends one refresh at once so the widget doesn't wait for the first aligned alarm.
        if (startOffset > 0)
            this.sendBroadcast(myIntent);
    }

    /**
     * FLAG_NO_CREATE returns null unless a matching update PendingIntent already exists.
     */
    public static boolean isRunning(Context context) {
        Intent i = new Intent(context, OfficeWidgetProvider.class);
        i.setAction("com.organizer.GET_COUNTERS");
        return (PendingIntent.getBroadcast(context, UpdateService.getRequestCode(), i, PendingIntent.FLAG_NO_CREATE) != null);
    }

    public static int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * Returns the delay before the first update alarm fires.
     */
    private long getStartOffset() {
        Calendar t = Calendar.getInstance();
        int seconds = t.get(Calendar.SECOND);
        long milliseconds = t.get(Calendar.MILLISECOND);
        int offset;
        // Aligns the first alarm to the next multiple of INTERVAL within the minute. With INTERVAL
        // 15000 at 20.3s: 20000 % 15000 = 5000, offset = 10000, and subtracting 300 ms gives 9700.
        if (seconds * 1000 < INTERVAL)
            offset = INTERVAL - seconds * 1000;
        else
            offset = INTERVAL - seconds * 1000 % INTERVAL;
        return offset - milliseconds;
    }

    /**
     * Minimum over every plugin worker and the clock plugin, ignoring zero intervals. For example,
     * intervals 0, 30 and 15 give 15.
     */
    private int getMinimumUpdateInterval() {
        String[] prefixes_array = getResources().getStringArray(R.array.plugins_prefixes);
        int min_interval = 0;
        int[] widgetIds = Utils.getInstalledAppwidgetIds(this);
        for (String prefix : prefixes_array) {
            PluginWorker plw = Utils.getPluginWorker(null, 0, prefix, 0);
            if (plw == null) continue;
            int interval = plw.getMinimalInterval(getApplicationContext(), widgetIds);
            if (min_interval == 0)
                min_interval = interval;
            else if (interval != 0 && interval < min_interval)
                min_interval = interval;
        }
        int interval_clock = SOWClockPlugin.getInstance().getMinimalInterval(getApplicationContext(), widgetIds);
        if (interval_clock != 0 && (min_interval == 0 || interval_clock < min_interval))
            min_interval = interval_clock;
        return min_interval;
    }

}
