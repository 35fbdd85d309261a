/*
 * Implements PluginWorker for the contacts plugin as a lazily created singleton. Most data methods
 * return null or do nothing, because the plugin's data is the contact id list that
 * ContactsListInflater saves. Its real work is building the config activity intent, reporting a
 * state string with the saved-contact count, finding the smallest non-zero refresh interval across
 * widgets, and deleting a widget's saved selection.
 */
package com.gardatia.plugins.contacts;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gardatia.R;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.List;

public class SOWContactsPlugin implements PluginWorker {

    /**
     * The holder class is initialised on the first call, so the instance is created then and only
     * once.
     */
    public static SOWContactsPlugin getInstance() {
        return SingletonHolder.instance;
    }


    @Override
    public ArrayList<WidgetDataMulti> getData(Context context, int appWidgetId) {
        // getData returns null, and so do forceGetData, getDataMultiline and
        // forceGetDataMultiline, since each passes this result through.
        return null;
    }


    @Override
    public ArrayList<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {

        return getData(context,appWidgetId);
    }


    /**
     * Unset intervals read as 0 and are skipped. For example, widgets with 30, 0 and 15 give 15;
     * if every widget reads 0, the method returns 0.
     */
    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CallIntPlugin", Context.MODE_PRIVATE);
        ArrayList<Integer> intervalList = new ArrayList<Integer>();
        for (int appWidgetId : appWidgetIdList) {
            // Read from the "CallIntPlugin" preferences, using a key per widget id.
            int interval = sharedPreferences.getInt(String.format("OWP-Phone-Interval-%d", appWidgetId), 0);
            if (interval != 0)
                intervalList.add(interval);
        }
        int minimum = 0;
        if (intervalList.size() != 0) {
            minimum = intervalList.get(0);
            for (int interval : intervalList) {
                if (interval < minimum)
                    minimum = interval;
            }
        }
        return minimum;
    }



    @Override
    public void registerObserver(Context context) {

    }


    @Override
    public void unregisterObserver(Context context) {

    }


    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
    }

    @Override
    public Intent getConfigActivity(Context context,int appWidgetId,int pluginAdd)
    {
        // The widget id and the PluginAdd flag are passed on for the config screen to read.
        Intent intentActivity = new Intent(context, ConfigActivityContacts.class);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        return intentActivity;
    }


    @Override
    public PendingIntent getOnClickActionIntent(Context context,int appWidgetId) {

        return null;
    }


    @Override
    public int getMaxInstanceCount() {
        // At most one instance of this plugin is allowed.
        return 1;
    }

    @Override
    public int getNotify(Context context, int appWidgetId) {
        return 0;
    }

    @Override
    public ArrayList<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {

        return getData(context,appWidgetId);
    }


    @Override
    public ArrayList<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {

        return forceGetData(context,appWidgetId);
    }



    @Override
    public String getStateString(Context context, int appWidgetId) {

        String msg = context.getString(R.string.selected) + " : ";
        List<Integer> contacts;
        // A null result is reported as a count of "0".
        contacts = ContactsBook.readSavedContacts(context,appWidgetId);
        if (contacts != null)
            msg += contacts.size();
        else
            msg += "0";

        return msg;
    }


    @Override
    public void deleteData(Context context, int appWidgetId) {
        SharedPreferences.Editor pluginEditor =
                context.getSharedPreferences("ContactsPlugin",
                        Context.MODE_PRIVATE).edit();
        // Removes only this widget's selection, under the same key format that
        // ContactsListInflater writes.
        pluginEditor.remove(String.format("selected-id-%d", appWidgetId));
        pluginEditor.apply();
    }


    private static class SingletonHolder {
        private static final SOWContactsPlugin instance = new SOWContactsPlugin();
    };
}
