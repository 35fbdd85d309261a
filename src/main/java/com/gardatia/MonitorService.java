/*
 * Keeps the widget's background work in step with the screen and launcher by polling itself once a
 * second through an AlarmManager alarm. Each onCreate or onStartCommand calls runService. It
 * starts UpdateService only on the change into screen on with the home screen showing, stops it
 * whenever either is false, and schedules the next alarm. A screen receiver keeps the static
 * screenOn flag current. While any widget uses the theme checked by the theme test, a battery
 * receiver and a signal listener write coarse levels into the static BATTERY_LEVEL and
 * NETWORK_STRENGTH fields. Polling ends when the screen turns off or no widget is installed.
 */
package com.gardatia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gardatia.local.utils.PluginManager;
import com.gardatia.local.utils.Utils;
import com.gardatia.theme.Theme;

public class MonitorService extends Service {

    /**
     * Written by ScreenReceiver, read by runService and scheduleNextUpdate, and seeded from
     * PowerManager in onCreate.
     */
    public static boolean screenOn = true;
    /**
     * Battery level on a 0 to 7 scale, set by BatInfoReceiver.
     */
    public static volatile int BATTERY_LEVEL = 0;
    /**
     * Signal level from 0 to 7, where 0 means unknown or too weak, set by StrengthsPhoneListener.
     */
    public static int NETWORK_STRENGTH = 0;
    private static final String LOG_TAG = MonitorService.class.getSimpleName();
    private static OrientationReceiver mOrientationReceiver;
    private static BatInfoReceiver mBatInfoReceiver;

    private BroadcastReceiver mReceiver = null;

    /**
     * Milliseconds between polls.
     */
    private final int UPDATE_INTERVAL = 1000;

    private StrengthsPhoneListener networkListener;
    /**
     * State seen at the previous poll; runService acts only on the change into screen on with home
     * showing.
     */
    private boolean mLastScreenOn;
    private boolean mLastHomeIsShowing;
    private boolean mBatInfoReceiverRegistered = false;
    /**
     * Guards registerSecondaryReceivers and unregisterSecondaryReceivers so each acts once per
     * switch.
     */
    private boolean mSecondaryReceiversRegistered = false;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate()");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        screenOn = pm.isScreenOn();

        mOrientationReceiver = new OrientationReceiver();
        registerReceiver(mOrientationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        if (isNokiaThemePresent()) {
            registerSecondaryReceivers();
        }
        runService();
        super.onCreate();
    }

    private void registerSecondaryReceivers() {
        Log.d(LOG_TAG, "register secondary receivers, registered: " + mSecondaryReceiversRegistered);
        if (mSecondaryReceiversRegistered) return;
        // The battery receiver keeps its own flag, so it is registered at most once.
        if (!mBatInfoReceiverRegistered) {
            mBatInfoReceiver = new BatInfoReceiver();
            registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mBatInfoReceiverRegistered = true;
        }
        // Reuses the provider's shared TelephonyManager and creates it when the provider has not.
        if (OfficeWidgetProvider.manager == null) {
            OfficeWidgetProvider.manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }

        networkListener = new StrengthsPhoneListener();
        OfficeWidgetProvider.manager.listen(networkListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
        Log.d(LOG_TAG, "Register strengths listener");
        mSecondaryReceiversRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runService();
        return super.onStartCommand(intent, flags, startId);
    }

    private void runService() {
        Intent serviceIntent = new Intent(this, UpdateService.class);
        boolean homeIsShowing = Utils.homeIsShowing(this);
        if (screenOn && homeIsShowing) {
            // The restart happens only on the transition; polls that keep seeing the same state
            // leave UpdateService as it is.
            if (!mLastHomeIsShowing || !mLastScreenOn) {
                updateOfflinePluginsCache();
                stopService(serviceIntent);
                startService(serviceIntent);
                checkSecondaryReceivers();
            }
        } else {
            stopService(serviceIntent);
        }
        mLastScreenOn = screenOn;
        mLastHomeIsShowing = homeIsShowing;
        // Runs on every poll, so the one-second chain continues until scheduleNextUpdate cancels
        // it.
        scheduleNextUpdate();
    }

    private void updateOfflinePluginsCache() {
        PluginManager.getInstance().forceUpdateOfflinePlugins(this);
    }

    private void checkSecondaryReceivers() {
        if (isNokiaThemePresent()) {
            registerSecondaryReceivers();
        } else {
            unregisterSecondaryReceivers();
        }
    }

    private void scheduleNextUpdate() {
        // Locks on the class, the same monitor the static synchronized isActive takes, so
        // scheduling and that check do not interleave.
        synchronized (MonitorService.class) {
            if (!screenOn) {
                cancelNextUpdate();
            } else {
                if (!isWidgetInstalled()) {
                    // With no widget on any provider component, the service stops itself and the
                    // chain ends.
                    stopSelf();
                    cancelNextUpdate();
                } else {
                    Intent intent = new Intent(this, MonitorService.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT addresses the same PendingIntent
                    // each time, so each poll replaces the previous alarm instead of adding one;
                    // when it fires, onStartCommand runs again.
                    PendingIntent pending = PendingIntent.getService(this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
                    if (alarms != null) {
                        alarms.set(AlarmManager.RTC, System.currentTimeMillis()
                                + UPDATE_INTERVAL, pending);
                    }
                }
            }
        }
    }

    /**
     * True as soon as any component in OfficeWidgetProvider.ComponentsNames has at least one
     * widget id.
     */
    private boolean isWidgetInstalled() {
        boolean widgetInstalled = false;
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        for (ComponentName cn : OfficeWidgetProvider.ComponentsNames) {
            int[] tmpAppWidgetIds = widgetManager.getAppWidgetIds(cn);
            if (tmpAppWidgetIds != null && tmpAppWidgetIds.length > 0) {
                widgetInstalled = true;
                break;
            }
        }
        return widgetInstalled;
    }

    /**
     * Loads the stored State of each widget id and returns true on the first one whose theme
     * matches the checked constant.
     */
    private boolean isNokiaThemePresent() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        for (ComponentName cn : OfficeWidgetProvider.ComponentsNames) {
            int[] tmpAppWidgetIds = widgetManager.getAppWidgetIds(cn);

            if (tmpAppWidgetIds != null) {
                for (int id : tmpAppWidgetIds) {
                    State state = State.getState(this, id);
                    if (state.getTheme() == Theme.NOKIA) return true;
                }
            }
        }
        return false;
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating one, so this is true only while the polling
     * PendingIntent exists; cancelNextUpdate cancels it, which turns this false.
     */
    public synchronized static boolean isActive(Context context) {
        Intent intent = new Intent(context, MonitorService.class);
        PendingIntent test = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        return test != null;
    }

    @Override
    public void onDestroy() {
        cancelNextUpdate();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mOrientationReceiver != null) {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            try {
                unregisterReceiver(mOrientationReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mOrientationReceiver = null;
        }
        unregisterSecondaryReceivers();
        stopService(new Intent(this, UpdateService.class));
        super.onDestroy();
    }

    private void unregisterSecondaryReceivers() {
        Log.d(LOG_TAG, "unregister, regstered: " + mBatInfoReceiverRegistered + "   " + mBatInfoReceiver);
        if (!mSecondaryReceiversRegistered) return;
        if (mBatInfoReceiverRegistered && mBatInfoReceiver != null) {
            unregisterReceiver(mBatInfoReceiver);
            mBatInfoReceiverRegistered = false;
            mBatInfoReceiver = null;
        }
        if (networkListener != null && OfficeWidgetProvider.manager != null) {
            Log.d(LOG_TAG, "destroy strengths listener");
            // LISTEN_NONE detaches the listener from the TelephonyManager.
            OfficeWidgetProvider.manager.listen(networkListener, PhoneStateListener.LISTEN_NONE);
        }
        networkListener = null;
        mSecondaryReceiversRegistered = false;
    }

    private void cancelNextUpdate() {
        Intent intent = new Intent(this, this.getClass());
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling the PendingIntent itself, not only the alarm, is what makes isActive report
        // false afterwards.
        pendingIntent.cancel();
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarms != null) alarms.cancel(pendingIntent);
    }

    private void startMonitoring() {
        scheduleNextUpdate();
    }

    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                stopService(new Intent(context, UpdateService.class));
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                startMonitoring();
            }
        }
    }

    static class OrientationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any configuration change, such as a rotation, is relayed as a
            // com.organizer.GET_COUNTERS broadcast.
            Intent updateIntent = new Intent("com.organizer.GET_COUNTERS");
            context.sendBroadcast(updateIntent);
        }
    }

    static class StrengthsPhoneListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(LOG_TAG, "onSignalStrengthsChanged: " + signalStrength);
            super.onSignalStrengthsChanged(signalStrength);
            int currSignalStrengthLevel = 0;
            int signalStrength_value;
            if (signalStrength.isGsm()) {
                // GSM reports an ASU value, converted to dBm as 2*asu-113, while 99 means unknown
                // and is kept as 99; for example, asu 10 gives -93 dBm.
                if (signalStrength.getGsmSignalStrength() != 99)
                    signalStrength_value = signalStrength.getGsmSignalStrength() * 2 - 113;
                else
                    signalStrength_value = signalStrength.getGsmSignalStrength();
            } else {
                signalStrength_value = signalStrength.getCdmaDbm();
            }

            // Values below -110 dBm and the unknown 99 give level 0; -93 dBm falls in the below
            // -90 band and gives level 3.
            if (signalStrength_value >= -110 && signalStrength_value != 99) {
                // map dBm to a level from 1 to 7
                if (signalStrength_value < -105) {
                    currSignalStrengthLevel = 1;
                } else if (signalStrength_value < -95) {
                    currSignalStrengthLevel = 2;
                } else if (signalStrength_value < -90) {
                    currSignalStrengthLevel = 3;
                } else if (signalStrength_value < -85) {
                    currSignalStrengthLevel = 4;
                } else if (signalStrength_value < -80) {
                    currSignalStrengthLevel = 5;
                } else if (signalStrength_value < -75) {
                    currSignalStrengthLevel = 6;
                } else {
                    currSignalStrengthLevel = 7;
                }
                NETWORK_STRENGTH = currSignalStrengthLevel;
            } else {
                currSignalStrengthLevel = 0;
            }
            NETWORK_STRENGTH = currSignalStrengthLevel;
        }
    }

    static class BatInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Log.d(LOG_TAG, "batteryReceiver onreceive: " + intent);
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            // Scales the reading to a percentage, then divides by 14, so the result runs from 0 to
            // 7: 50 of 100 gives 50 and then 3, and a full battery gives 7.
            level = level * 100 / scale;
            level /= 14;
            BATTERY_LEVEL = level;
        }
    }
}
