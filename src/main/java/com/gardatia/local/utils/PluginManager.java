/*
 * Lazily created singleton that forces every configured plugin of every placed widget to reload
 * its cached data. forceUpdateOfflinePlugins walks each provider component in
 * OfficeWidgetProvider.ComponentsNames, each widget id bound to it, and each tab entry in that
 * widget's State. It resolves each entry to a PluginWorker through Utils and calls
 * forceUpdateCache on it.
 */
package com.gardatia.local.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.gardatia.OfficeWidgetProvider;
import com.gardatia.State;

public class PluginManager {
    private static PluginManager instance = null;

    private PluginManager() {
        // singleton
    }

    public static PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }
    
    public void forceUpdateOfflinePlugins(Context context) {
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        for (ComponentName cn : OfficeWidgetProvider.ComponentsNames) {
            int[] widgetIDs = mAppWidgetManager.getAppWidgetIds(cn); 
            for (int appWidgetId : widgetIDs) {
                State state = State.getState(context, appWidgetId);
                for (int i = 0; i < state.showTabs.length; ++i) {
                    final String itemNotSplit = state.showTabs[i];
                    final String pluginPrefix = Utils.getPluginPrefix(itemNotSplit);
                    final int instanceNumber = Utils.getPluginInstanceNumber(itemNotSplit);
                    PluginWorker pluginWorker = Utils.getPluginWorker(context, appWidgetId, pluginPrefix, instanceNumber);
                    // Entries for which no worker is found are skipped.
                    if (pluginWorker != null) {
                       pluginWorker.forceUpdateCache(context, appWidgetId);
                    }
                }
            }
        }
    }
}
