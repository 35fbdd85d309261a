/*
 * Fetches every task list of the saved account and, for each list the widget has not switched off,
 * all pages of its tasks, turning open tasks into widget rows cached for one widget id. Rows are
 * built per list by a TasksLevelArranger, and their notification counts are summed into
 * mNumberOfNotify, which is saved with the rows. If no rows result, one empty-message row is
 * cached. If the saved account is no longer on the device, the account name and stored lists are
 * cleared and an authentication error row with error code 1 is cached instead. Unlike
 * AsyncLoadTaskLists, saving here sends no broadcast.
 */
package com.gardatia.plugins.google_tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.SerializableIntent;
import com.gardatia.local.utils.WidgetDataMulti;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class AsyncLoadTasks extends CommonAsyncTask{

    private Context mContext;
    private static final String TAG = AsyncLoadTasks.class.getSimpleName();
    private int mAppWidgetId;
    /**
     * Summed over every list parsed in one run and saved alongside the rows.
     */
    private int mNumberOfNotify = 0;

    AsyncLoadTasks(Context context, Tasks client, int appWidgetId) {
        super(context);
        mAppWidgetId = appWidgetId;
        mContext = context;
    }

    @Override
    protected void doInBackground() throws IOException, UserRecoverableAuthException {

        List<WidgetDataMulti> result = new ArrayList<>();
        SharedPreferences config = mContext.getSharedPreferences("GoogleTasksPlugin", 0);
        if (deviceHasGoogleAccount()) {
            TaskLists taskLists = mService.tasklists().list().execute();
            List<TaskList> items = taskLists.getItems();
            for (TaskList taskList : items) {
                // The key joins widget id and list id; widget 7 and list "abc" give
                // "OWP-GoogleTasks-ShowData-7-abc". A missing key defaults to true, so a list is
                // shown until it is unchecked.
                if (config.getBoolean(String.format("OWP-GoogleTasks-ShowData-%d-%s", mAppWidgetId, taskList.getId()), true)) {
                    // The first page's item list is the one later pages are appended to; when it
                    // is null, the list is skipped even if the server names more pages.
                    com.google.api.services.tasks.model.Tasks page = mService.tasks().list(taskList.getId()).execute();
                    List<Task> tasks = page.getItems();
                    // Later pages are added while the server names a next page.
                    while (tasks != null && page.getNextPageToken() != null) {
                        page = mService.tasks().list(taskList.getId()).setPageToken(page.getNextPageToken()).execute();
                        if (page.getItems() != null) {
                            tasks.addAll(page.getItems());
                        }
                    }
                    if (tasks != null) {
                        result.addAll(parseResult(tasks, taskList));
                    }
                }
            }
            // Nothing to show from any list (all hidden, empty or completed) yields one row with
            // the empty-log message rather than an empty cache.
            if (result.size() == 0) {
                WidgetDataMulti data = new WidgetDataMulti();
                data.res_str = mContext.getString(R.string.empty_google_tasks_log);
                result.add(data);
            }
            saveData(result);
        }
        else {
            // Clears the account name and stored lists, so later runs see no account until one is
            // saved again.
            saveAccountName(null);
            mContext.getSharedPreferences("GoogleTasksPlugin", 0).edit().remove("OWP-GoogleTasks-TaskLists").apply();
            WidgetDataMulti data = new WidgetDataMulti();
            data.res_str = mContext.getString(R.string.error_gmail_authentication_failed_message);
            data.error_code = 1;
            result.add(data);
            saveData(result);
        }
    }

    private void saveData(List<WidgetDataMulti> result) {
        CachedDataMulti cachedData = new CachedDataMulti(result, mNumberOfNotify, "google_tasks", 1);
        CachedDataMulti.saveData(cachedData, mContext, mAppWidgetId);
    }

    private List<WidgetDataMulti> parseResult(List<Task> tasks, TaskList taskList) {

        List<WidgetDataMulti> result = new ArrayList<>();
        TasksLevelArranger levelArranger = new TasksLevelArranger();
        for (Task task : tasks) {
            // A task is kept when it has a title or notes and its status is not "completed".
            if (!(TextUtils.isEmpty(task.getTitle()) && TextUtils.isEmpty(task.getNotes())) && !task.getStatus().equals("completed")) {
                levelArranger.addTask(task);
                // The row and notification count are read from the arranger after each task is
                // added.
                WidgetDataMulti data = levelArranger.getFormedTask();
                mNumberOfNotify += levelArranger.getNotificationCount();
                // The format string has no placeholder, so the widget id argument is ignored and
                // this opens the shared "GoogleTasksPlugin" file.
                SharedPreferences config = mContext.getSharedPreferences(String.format("GoogleTasksPlugin", mAppWidgetId), 0);
                String tasksAppPackage = config.getString(String.format("OWP-GoogleTAsks-Package-%d", mAppWidgetId), "");
                // With no package saved for this widget, tapping the row opens a web address
                // carrying the list id; otherwise no click intent is set here.
                if (TextUtils.isEmpty(tasksAppPackage)) {
                    data.onClickIntent = new SerializableIntent(Intent.ACTION_VIEW, Uri.parse("https://mail.google.com/tasks/android?listid=" + taskList.getId()));
                }
                result.add(data);
            }
        }
        // A null task is passed once after the list's last task.
        levelArranger.addTask(null);
        return result;
    }

    private boolean deviceHasGoogleAccount() {

        // Same check as in AsyncLoadTaskLists: only the saved name, matched exactly against the
        // device's Google accounts, counts.
        final String namePrefs = mContext.getSharedPreferences("GoogleTasksPlugin", 0).getString("OWP-GoogleTasks-UserName", null);

        AccountManager mAccountManager = AccountManager.get(mContext);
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
        // Both callers pass null, and putString with a null value removes the key from
        // SharedPreferences.
        mContext.getSharedPreferences("GoogleTasksPlugin", 0).edit().putString(
                "OWP-GoogleTasks-UserName", accountName).apply();
    }

}
