package com.gardatia.local.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Contract for a widget tab data source. Calls address a plugin by appWidgetId and, where given,
 * instanceNumber.
 */
public interface PluginWorker {
    /**
     * String.format pattern; the %d takes an integer to build the pref key.
     */
    public static final String PREFS_VERSION_CODE = "OWD-Version-Code-%d";    
    public static final int MAX_INSTANCES = 1;
    
    public void registerObserver(Context context);
    public void unregisterObserver(Context context);

    /**
     * Checking old config of plug in
     * @param context
     * @param appWidgetId
     */
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber);

    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId);

    public int getNotify(Context context, int appWidgetId);

    public abstract Intent getConfigActivity(Context context, int appWidgetId, int instanceNumber);

    public abstract List<WidgetDataMulti> getDataMultiline(Context context,
            int appWidgetId);

    public abstract List<WidgetDataMulti> getData(Context context,
            int appWidgetId);

    public abstract List<WidgetDataMulti> forceGetDataMultiline(
            Context context, int appWidgetId);

    /**
     * Force getting the data without relying on the refresh interval
     * @param context
     * @param appWidgetId
     * @return
     */
    public abstract List<WidgetDataMulti> forceGetData(Context context, int appWidgetId);

    /**
     * Removes the stored data of this plugin for the given widget.
     */
    public abstract void deleteData(Context context, int appWidgetId);

    /**
     * Receives all widget ids at once and returns a single interval covering them.
     */
    public int getMinimalInterval(Context context, int[] appWidgetId);

    /**
     * Instructs the plugin, that all cached data should be reloaded
     *
     * @param context
     * @param appWidgetId
     */
    public abstract void forceUpdateCache(Context context, int appWidgetId);

    /**
     * Get serialized state (configuration) of the plugin
     * @param context - Context for operation
     * @param appWidgetId
     * @return State as a string
     */
    public abstract String getStateString(Context context, int appWidgetId);

    /**
     * Upper bound on how many instances of this plugin one widget may hold.
     */
    public abstract int getMaxInstanceCount();

}
