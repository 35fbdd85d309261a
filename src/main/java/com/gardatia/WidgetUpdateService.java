/*
 * Receives start requests naming an app widget ID and launches a fresh WidgetUpdateTask for that
 * widget. Tasks are tracked per widget in OfficeWidgetProvider.mUpdateTasksMap, so a running task
 * can be cancelled or kept. The optional forceUpdate extra decides whether a running
 * user-initiated update may be replaced. The service supports no binding and returns START_STICKY
 * from every start command.
 */
package com.gardatia;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.gardatia.local.utils.Utils;

import java.util.concurrent.RejectedExecutionException;

public class WidgetUpdateService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            // -1 marks a missing widget ID, and such intents are ignored.
            int widgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (widgetID != -1) {
                // Null when the extra is absent; the check below uses Boolean.TRUE.equals, so a
                // null value counts as not forced.
                Boolean userUpdate = (Boolean) intent.getExtras().get("forceUpdate");
                WidgetUpdateTask updateTask = OfficeWidgetProvider.mUpdateTasksMap.get(widgetID);
                if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
                    // A running user-triggered update is only replaced by a forced one
                    if (!updateTask.mUserUpdate || Boolean.TRUE.equals(userUpdate)) {
                        updateTask.cancel(true);
                    } else {
                        // Keeps the running user update and starts nothing new for this request.
                        return START_STICKY;
                    }
                }
                updateTask = new WidgetUpdateTask(this, widgetID, userUpdate);
                // Registered before execution so that later start commands see this task as the
                // widget's current one.
                OfficeWidgetProvider.mUpdateTasksMap.put(widgetID, updateTask);
                try {
                    // On newer SDKs the task runs on AsyncTask.THREAD_POOL_EXECUTOR; otherwise the
                    // default execute() path is used.
                    if (Utils.sdkVersionAbove16()) {
                        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        updateTask.execute();
                    }
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                    // Clears the map entry so a rejected task is not treated as the widget's
                    // current update.
                    OfficeWidgetProvider.mUpdateTasksMap.put(widgetID, null);
                }
            }
        }
        return START_STICKY;

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
