/*
 * Runs the home-screen and lock-screen widgets: it keeps MonitorService running, turns system
 * widget callbacks and its own broadcasts into redraw requests for WidgetUpdateService, and
 * handles taps on widget controls and list rows. Per-widget data lives in State, which is loaded,
 * changed and stored again around each tap or resize. Control taps arrive through PendingIntents
 * built by makeControlPendingIntent, whose URI fragment carries the command that onHandleAction
 * reads back. The subclasses inherit all of this and differ only in the index they take into
 * ComponentsNames, which the size and type checks use to ask AppWidgetManager which ids belong to
 * which provider.
 */
package com.gardatia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.gardatia.local.utils.AnalyticsUtils;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetSize;
import com.gardatia.local.utils.fullpluginslist.FullPluginsListActivity;
import com.gardatia.plugins.weatherandclock.SOWWeatherClockPlugin;

import java.util.Map;

public class OfficeWidgetProvider extends AppWidgetProvider {

    private static final String LOG_TAG = "OfficeWidgetProvider";

    /**
     * Must stay in the same order as ComponentsNames: each subclass finds its name's position here
     * and uses it to index ComponentsNames, so the lock-screen entry at position 3 selects the
     * fourth ComponentName.
     */
    public static String[] ComponentsNamesStrings = {"OfficeWidgetProvider", "OfficeWidgetProvider_4x1", "OfficeWidgetProvider_4x2", "OfficeWidgetProviderLockScreen"};

    public static final ComponentName[] ComponentsNames = { new ComponentName("com.gardatia", "com.gardatia.OfficeWidgetProvider"),
            new ComponentName("com.gardatia", "com.gardatia.OfficeWidgetProvider_4x1"),
            new ComponentName("com.gardatia", "com.gardatia.OfficeWidgetProvider_4x2"),
            new ComponentName("com.gardatia", "com.gardatia.OfficeWidgetProviderLockScreen"),
    };

    public static final String GET_COUNTERS_LAST_UPDATE = "GET_COUNTERS_last_update";

    /**
     * Custom actions checked in onReceive; the control and list-click actions go to
     * onHandleAction, while GET_COUNTERS and SEND_ALIVE_STATISTICS act on every widget.
     */
    public static final String ACTION_WIDGET_CONTROL = "com.organizer.WIDGET_CONTROL";
    public static final String ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK = "com.organizer.ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK";
    public static final String ACTION_WIDGET_GET_COUNTERS = "com.organizer.GET_COUNTERS";
    public static final String ACTION_OPEN_CONFIG_ACTIVITY = "com.organizer.OPEN_CONFIG_ACTIVITY";
    public static final String ACTION_OPEN_FULL_PLUGINS_LIST = "com.organizer.OPEN_FULL_PLUGINS_LIST";
    public static final String ACTION_WIDGET_SEND_ALIVE_STATISTICS = "com.organizer.SEND_ALIVE_STATISTICS";
    public static final String ACTION_WIDGET_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    public static final String SHOW_APP = "show_app_";
    /**
     * Scheme of the per-widget data URI built in makeControlPendingIntent.
     */
    public static final String URI_SCHEME = "small_office_widget";

    /**
     * Extras read from a list-row click intent; onHandleAction uses them either to rebuild the
     * target intent or to find the plugin that owns the row.
     */
    public static final String EXTRA_ONCLICK_PLUGIN_APPWIDGET_ID = "onClickAppWidgetId";
    public static final String EXTRA_ONCLICK_PLUGIN_PREFIX = "onClickPluginPrefix";
    public static final String EXTRA_ONCLICK_COMPONENT_NAME = "onClickComponentName";
    public static final String EXTRA_ONCLICK_ACTION = "onClickAction";
    public static final String EXTRA_ONCLICK_DATA = "onClickData";
    public static final String EXTRA_ONCLICK_EXTRAS_MAP = "onClickExtrasMap";
    public static final String EXTRA_ONCLICK_IS_SEPARATOR = "isSeparator";

    public static final String TEXT_SIZE_EXTRA = "textSize";

    public static final int PLUGIN_CMD_GETINFO = 0;
    public static final int PLUGIN_CMD_GETNOTIFY = 1;
    public static final int PLUGIN_CMD_GETDATA = 2;
    public static final int PLUGIN_CMD_GETACTION = 3;

    /**
     * Preference key patterns; the %d slots are filled with a widget id (and, for the icon key, a
     * second number), so each widget keeps its own values.
     */
    public static final String PREFS_NOTIFIES_COUNT_PATTERN = "-CountOfNotifiesForTabs-%d";
    public static final String USER_LAST_CLICK = "USER_LAST_CLICK-%d";
    public static final String PREFS_SHOW_TAB_PATTERN = "SHOWTABPOSITION-%d";
    public static final String PREFS_UPDATE_WIDGET_CELLS_VERTICAL_PATTERN = "SizeVertical-%d";
    public static final String PREFS_UPDATE_WIDGET_CELLS_HORIZONTAL_PATTERN = "SizeHorizontal-%d";
    public static final String PREFS_UPDATE_SERVICE_INTERVAL = "SERVICEINTERVAL";
    public static final String PREFS_UPDATE_WIDGET_SIZE_VERTICAL_PATTERN = "PixelSizeVertical-%d";
    public static final String PREFS_UPDATE_WIDGET_SIZE_HORIZONTAL_PATTERN = "PixelSizeHorizontal-%d";

    public static final String PREFS_UPDATE_WIDGET_MODE_PATTERN = "UpdateWMode-%d";

    public static final String PREFS_UPDATE_WIDGET_PLUGIN_ICON_IDS_PATTERN = "PluginIconId-%d-%d";

    /**
     * Static, so one map is shared by every provider subclass; volatile covers reassignment of the
     * field, not changes made inside the SparseArray.
     */
    public static volatile SparseArray<WidgetUpdateTask> mUpdateTasksMap = new SparseArray<>();

    public static TelephonyManager manager;

    /**
     * Called when the first widget of a provider is placed; starts the monitor service that the
     * other callbacks also restart if it has stopped.
     */
    @Override
    public void onEnabled(Context context) {
        Log.d(LOG_TAG, "onEnabled()");
        context.startService(new Intent(context, MonitorService.class));
    }

    /**
     * Restarts the monitor service if it is not active, then requests a redraw of each listed
     * widget with a null force flag.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        Log.i(LOG_TAG, "onUpdate()");

        if (!MonitorService.isActive(context))
            context.startService(new Intent(context, MonitorService.class));
        widget_update(context, mgr, appWidgetIds);

    }

    private void widget_update(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) updateWidget(context, appWidgetId, null);
    }

    /**
     * Removes the stored State for every deleted widget id.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            State.deleteStateForId(context, appWidgetId);
        }
    }

    /**
     * Linear scan of the ids currently bound to the 4x1 provider; any id owned by another provider
     * returns false.
     */
    public static boolean isAppWidgetId_x1Widget(int appWidgetId, Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProvider_4x1.CompNamesIdx]);
        //checking is appWidgetId is 4x1 widget id
        for (int appWidgetIdx1 : appWidgetIds)
            if (appWidgetIdx1 == appWidgetId)
                return true;
        return false;
    }

    public static  boolean isAppWidgetOnLockScreen(int appWidgetId, Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProviderLockScreen.CompNamesIdx]);
        //checking is appWidgetId is lock screen widget id
        for (int widgetItem : appWidgetIds) {
            if (widgetItem == appWidgetId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks providers in a fixed order (lock screen, then 4x1, then 4x2) and returns SIZE_4X3 for
     * every other id, so ids of the base provider and ids no provider owns both report 4x3.
     */
    public static WidgetSize getWidgetSize(int appWidgetId, Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProviderLockScreen.CompNamesIdx]);
        //checking is appWidgetId is lock screen widget id
        for (int widgetItem : appWidgetIds) {
            if (widgetItem == appWidgetId) {
                return WidgetSize.SIZE_LOCK_SCREEN;
            }
        }
        appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProvider_4x1.CompNamesIdx]);
        //checking is appWidgetId is 4x1 widget id
        for (int appWidgetIdx1 : appWidgetIds)
            if (appWidgetIdx1 == appWidgetId)
                return WidgetSize.SIZE_4X1;

        appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentsNames[OfficeWidgetProvider_4x2.CompNamesIdx]);
        //checking is appWidgetId is 4x2 widget id
        for (int widgetItem : appWidgetIds)
            if (widgetItem == appWidgetId)
                return WidgetSize.SIZE_4X2;

        return WidgetSize.SIZE_4X3;
    }

    public static final PendingIntent makeControlPendingIntent(Context context,
                                                               String cmd, int appWidgetId) {
        PendingIntent pendCfgIntent;

        Intent active = new Intent();
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Distinct data per widget and command keeps these PendingIntents apart: all use request
        // code 0 with FLAG_UPDATE_CURRENT, and Android matches PendingIntents by action, data and
        // component but not extras, so identical data would let one widget's intent overwrite
        // another's.
        final Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + "small_office"
                + "/id/#" + cmd), String.valueOf(appWidgetId));
        active.setData(data);

        // Three routes: the configuration command opens an activity by action, open_plugins_list
        // opens FullPluginsListActivity in a cleared new task, and any other command is broadcast
        // as ACTION_WIDGET_CONTROL, which onReceive handles.
        if (cmd.equals(ACTION_OPEN_CONFIG_ACTIVITY)) {
            active.setAction(ACTION_OPEN_CONFIG_ACTIVITY);
            active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendCfgIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (cmd.equals("open_plugins_list")) {
            active.setComponent(new ComponentName(context, FullPluginsListActivity.class));
            active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pendCfgIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            active.setAction(ACTION_WIDGET_CONTROL);
            pendCfgIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendCfgIntent;

    }

    /**
     * onReceive calls this only for the two tap actions and only after confirming the widget id is
     * valid.
     */
    public void onHandleAction(Context context, int widgetId, Intent intent) {
        if (ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK.equals(intent.getAction())) {
            String onClickPluginPrefix = intent.getStringExtra(EXTRA_ONCLICK_PLUGIN_PREFIX);
            boolean isSeparator = intent.getBooleanExtra(EXTRA_ONCLICK_IS_SEPARATOR, false);

            // Separator rows and clicks without a plugin prefix do nothing.
            if (onClickPluginPrefix != null && !isSeparator) {
                //starting activity, or else sending the plugin's click intent
                String extra_onClickAction = intent.getStringExtra(EXTRA_ONCLICK_ACTION);
                String extra_onClickData = intent.getStringExtra(EXTRA_ONCLICK_DATA);
                ComponentName extra_onClickComponentName = intent.getParcelableExtra(EXTRA_ONCLICK_COMPONENT_NAME);
                // A serializable extra that is not a Map fails the cast, which is caught and
                // leaves map null, so no extras are copied.
                Map<String, String> map = null;
                try{
                    map = (Map<String, String>) intent.getSerializableExtra(EXTRA_ONCLICK_EXTRAS_MAP);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }

                // A direct launch is tried first when the row names a component or an action; if
                // it does not start, control falls through to the plugin's own click intent below.
                if (extra_onClickComponentName != null || extra_onClickAction != null) {

                    try {
                        Intent sendIntent = new Intent();
                        if (extra_onClickComponentName != null)
                            sendIntent.setComponent(extra_onClickComponentName);
                        sendIntent.setAction(extra_onClickAction);
                        if (extra_onClickData != null)
                            sendIntent.setData(Uri.parse(extra_onClickData));

                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (map != null) {
                            for (String key : map.keySet()) {
                                Log.d(LOG_TAG, "adding extra: " + key + " + " + map.get(key));
                                sendIntent.putExtra(key, map.get(key));
                            }
                        }

                        Log.d(LOG_TAG, "intent: " + sendIntent);
                        Log.d(LOG_TAG, "intentGuidExtra: " + sendIntent.getStringExtra("NOTE_GUID"));

                        // The launch goes ahead when no activity resolves, when the target is
                        // exported, or when it belongs to another package; only a non-exported
                        // activity of this package is refused and logged. When nothing resolves,
                        // startActivity throws, the catch below logs it, and the plugin fallback
                        // runs.
                        ActivityInfo targetInfo = sendIntent.resolveActivityInfo(context.getPackageManager(), 0);
                        if (targetInfo == null || targetInfo.exported
                                || !context.getPackageName().equals(targetInfo.packageName)) {
                            context.startActivity(sendIntent);

                            // Returning here skips the plugin fallback once an activity has
                            // started.
                            return;
                        }
                        Log.w(LOG_TAG, "not starting non-exported activity: " + targetInfo.name);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The prefix is split into plugin name and instance number to find the worker; its
                // click PendingIntent is sent, and a cancelled intent is only logged.
                String pluginPrefix = Utils.getPluginPrefix(onClickPluginPrefix);
                int instanceNumber = Utils.getPluginInstanceNumber(onClickPluginPrefix);
                PluginWorker pluginWorker = Utils.getPluginWorker(context, widgetId, pluginPrefix, instanceNumber);

                PendingIntent pIntent = pluginWorker.getOnClickActionIntent(context, widgetId);
                try {
                    pIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } else if (ACTION_WIDGET_CONTROL.equals(intent.getAction())) {
            // The command is the URI fragment written by makeControlPendingIntent.
            String cmd = intent.getData().getFragment();

            // The mode is read before any change so the comparison below can tell whether the tap
            // switched tabs.
            State state = State.getState(context, widgetId);
            int widgetMode = state.getWidgetViewMode();
            if (cmd != null) {
                // For "active_<tab>", the name after the prefix is looked up in showTabs and its
                // index becomes the view mode: cmd "active_calendar" with showTabs {"smsInt",
                // "calendar"} sets mode 1. A tab name not in the list leaves the mode unchanged.
                if (cmd.contains("active_")) {
                    String tabName = cmd.substring("active_".length());
                    for (int i = 0; i < state.showTabs.length; i++) {
                        if (tabName.equals(state.showTabs[i])) {
                            state.widgetViewMode = i;
                            break;
                        }
                    }
            	}
                // State is stored for every non-null command. The update is forced (true) when the
                // mode did not change, for example when the tab already shown is tapped, and not
                // forced (false) after a switch.
                State.storeState(context, widgetId, state);

                updateWidget(context, widgetId, widgetMode == state.getWidgetViewMode());
            }
        }
    }

    /**
     * Logs and restarts the monitor service on every broadcast, then lets AppWidgetProvider route
     * the standard widget actions to onUpdate, onDeleted and the other callbacks before the custom
     * actions are checked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "onReceive, action: " + intent.getAction());
        Log.i(LOG_TAG, "onReceive, extras: " + (intent.getExtras() != null ? intent.getExtras().keySet() : "no extras"));

        if (!MonitorService.isActive(context))
            context.startService(new Intent(context, MonitorService.class));
        // The id defaults to INVALID_APPWIDGET_ID; broadcast-wide actions such as GET_COUNTERS
        // work on all widgets and do not need it.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String action = intent.getAction();

        super.onReceive(context, intent);

        if (ACTION_WIDGET_CONTROL.equals(action)
                || ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK.equals(action)){
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onHandleAction(context, appWidgetId, intent);
            }
            Log.d(LOG_TAG, "onReceive, finished");
        } else {
            boolean doRefresh = false;
            boolean isStatisticsEnabled = false;
            // The statistics flag defaults to true when the preference has never been set; the
            // analytics session opened here wraps the per-widget pings below and is closed after
            // the loop.
            if(ACTION_WIDGET_SEND_ALIVE_STATISTICS.equals(action)) {
                SharedPreferences prefs = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
                isStatisticsEnabled = prefs.getBoolean("allow_statistics", true);
                AnalyticsUtils.setEnabled(isStatisticsEnabled);
                //send session start only if statistics is enabled
                if (isStatisticsEnabled)
                    AnalyticsUtils.startSession(context);
            }
            if (ACTION_WIDGET_GET_COUNTERS.equals(action)) {
                doRefresh = true;
            }
            // One action sets at most one of the two flags; either way every widget of all four
            // providers is visited, and is refreshed for GET_COUNTERS or pinged once for the
            // alive-statistics action.
            if (doRefresh || isStatisticsEnabled) {
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                for (ComponentName cn : ComponentsNames) {
                    int[] awIds = mgr.getAppWidgetIds(cn);
                    for (int awId : awIds) {
                        if (doRefresh) {
                            updateWidget(context, awId, null);
                        }
                        if (ACTION_WIDGET_SEND_ALIVE_STATISTICS.equals(action) && isStatisticsEnabled) {
                            AnalyticsUtils.logDefaultEvent("alive_ping", context, awId);
                        }
                    }
                }
                if (isStatisticsEnabled)
                    AnalyticsUtils.stopSession(context);
	            Log.d(LOG_TAG, "onReceive, finished");
            } else {
                Log.d(LOG_TAG, "onReceive, finished");
            }
        }
    }

    /**
     * For every widget except 4x1 ones, recomputes the grid size from the new option bounds,
     * stores it with the raw sizes in State, resizes the clock if a clock tab is shown, and
     * requests a redraw.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);


        boolean x1 = isAppWidgetId_x1Widget(appWidgetId, context);
        if (!x1) {
            int maxH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            int minH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int maxW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int minW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

            // Rows come from the maximum height and columns from the minimum width: maxH 299 gives
            // (299+1)/100 = 3 rows, maxH 298 gives 2, and minW 250 gives 250/80 = 3 columns.
            int rows = (maxH + 1) / 100;
            int columns = minW / 80;

            State state = State.getState(context, appWidgetId);
            state.cellsHorizontal = columns;
            state.cellsVertical = rows;

            state.setSizeHorizontal(maxW);
            state.setSizeVertical(maxH);
            state.storeWidgetSize(context, appWidgetId);
            
            // The first tab whose name contains "clock" triggers one resize; the loop stops there.
            for (String str : state.showTabs) {
            	if (str.contains("clock")) {
            		SOWWeatherClockPlugin.adjustClockSize(context, columns, rows, appWidgetId);
            		break;
            	}
            }
            
            updateWidget(context, appWidgetId, null);

            Log.d("TAG", "rows " + rows + " colum " + columns);
            Log.d("TAG", "maxH " + maxH + ", minH " + minH + ", maxW " + maxW + ", minW " + minW);
        }
    }

    /**
     * Hands the redraw to WidgetUpdateService. A Boolean argument selects the Serializable
     * putExtra overload, so null reaches the service as null instead of being unboxed, while true
     * and false pass through unchanged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateWidget(Context context, int appWidgetId, Boolean forceUpdateAllPlugins) {
        // Update the widget
        Intent updateIntent = new Intent(context, WidgetUpdateService.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        updateIntent.putExtra("forceUpdate", forceUpdateAllPlugins);
        context.startService(updateIntent);
    }

    public enum TextAlign {
        NORMAL_LEFT, NORMAL_RIGHT, LARGE_LEFT, LARGE_RIGHT
    }
}
