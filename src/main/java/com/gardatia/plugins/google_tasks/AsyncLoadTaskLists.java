/*
 * Writes a loading placeholder into one widget's cache and then, if the saved account name matches
 * a Google account on the device, fetches that account's task lists and stores their ids and
 * titles, serialized, in the "GoogleTasksPlugin" preferences. Without a matching account it clears
 * the saved account name and the stored lists instead. The inherited CommonAsyncTask supplies the
 * service client, calls doInBackground here on a worker thread, and turns any thrown exception
 * into a false result. When it finishes, a config activity context has its checkbox list
 * refreshed.
 */
package com.gardatia.plugins.google_tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class AsyncLoadTaskLists extends CommonAsyncTask{

    /**
     * Counts serialization retries in saveLocalTaskLists, capped by MAX_SERIALIZE_REPEAT_COUNT at
     * 10; it is never reset, so the cap covers the whole life of this task.
     */
    private int mRepeatCount = 0;
    /**
     * Stays zero in this class; it is only passed as the notification count when the loading
     * placeholder is cached.
     */
    private int mNumberOfNotify = 0;
    private final int MAX_SERIALIZE_REPEAT_COUNT = 10;
    private Context context;
    private int mAppWidgetId;

    AsyncLoadTaskLists(Context context, int appWidgetId) {
        super(context);
        this.context = context;
        mAppWidgetId = appWidgetId;
    }

    @Override
    protected void doInBackground() throws UserRecoverableAuthException, IOException {
        // The placeholder is cached and broadcast before any network call, so the widget can show
        // the loading message while the fetch runs; error code 0 marks it as not an error.
        List<WidgetDataMulti> result = new ArrayList<>();
        WidgetDataMulti data = new WidgetDataMulti();
        data.res_str = mContext.getString(R.string.loading_message);
        data.error_code = 0;
        result.add(data);
        saveData(result);

        if (deviceHasGoogleAccount()) {
            // A failed request throws out of this method, and the base class catches it and
            // reports false.
            TaskLists lists = mService.tasklists().list().execute();
            parseResults(lists.getItems());
        }
        else {
            // With the account gone, both the name and the lists fetched for it are removed, so
            // the stored lists can't outlive their account.
            saveAccountName(null);
            mContext.getSharedPreferences("GoogleTasksPlugin", 0).edit()
                    .remove("OWP-GoogleTasks-TaskLists").apply();
        }
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (mContext instanceof ConfigActivityGoogleTasks) {
            ((ConfigActivityGoogleTasks) mContext).setDataCheckboxList(null);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    private void parseResults(List<TaskList> taskLists) {
        ArrayList<TaskListLocal> localTasksList = new ArrayList<>();
        for (TaskList list : taskLists) {
            // Each stored entry keeps only the list's id and title.
            localTasksList.add(new TaskListLocal.Builder()
                    .setId(list.getId())
                    .setName(list.getTitle())
                    .build());
        }
        saveLocalTaskLists(localTasksList);
    }

    private void saveLocalTaskLists(ArrayList<TaskListLocal> localTasksList) {
        SharedPreferences.Editor configEdit = mContext.getSharedPreferences("GoogleTasksPlugin", 0).edit();
        // On a serialization failure the method calls itself with the same lists, up to 10 times
        // in total; after that the catch falls through and apply() commits an editor holding no
        // new value, so the previously stored lists stay as they were.
        try {
            configEdit.putString("OWP-GoogleTasks-TaskLists", Utils.ObjectSerializer.serialize(localTasksList));
        }
        catch (IOException e) {
            if (mRepeatCount < MAX_SERIALIZE_REPEAT_COUNT) {
                mRepeatCount++;
                saveLocalTaskLists(localTasksList);
                return;
            }
        }
        configEdit.apply();
    }

    private boolean deviceHasGoogleAccount() {

        // Only the saved account name counts: a null saved name, or device Google accounts with
        // other names, give false.
        final String namePrefs = context.getSharedPreferences("GoogleTasksPlugin", 0).getString("OWP-GoogleTasks-UserName", null);

        AccountManager mAccountManager = AccountManager.get(context);
        Account[] accArray = mAccountManager.getAccountsByType("com.google");
        boolean hasAccount = false;
        for (Account account : accArray) {
            if (namePrefs != null && account.name.equals(namePrefs)) {
                hasAccount = true;
                break;
            }

        }
        return hasAccount;
    }

    private void saveAccountName(String accountName) {
        mContext.getSharedPreferences("GoogleTasksPlugin", 0).edit().putString(
                "OWP-GoogleTasks-UserName", accountName).apply();
    }

    private void saveData(List<WidgetDataMulti> result) {
        // Caches the rows under "google_tasks" with the current notify count for this widget id,
        // then sends the GET_COUNTERS action to OfficeWidgetProvider.
        CachedDataMulti cachedData = new CachedDataMulti(result, mNumberOfNotify, "google_tasks", 1);
        CachedDataMulti.saveData(cachedData, mContext, mAppWidgetId);
        Intent forceUpdate = new Intent(mContext, OfficeWidgetProvider.class);
        forceUpdate.setAction("com.organizer.GET_COUNTERS");
        mContext.sendBroadcast(forceUpdate);
    }
}
