/*
 * Base class for the plugin's background jobs. The constructor builds a Tasks API client whose
 * OAuth2 credential uses the account name saved under "OWP-GoogleTasks-UserName". The framework's
 * doInBackground then runs the subclass's no-argument doInBackground on a worker thread. Any
 * exception ends in a false result; a recoverable authorization error is also posted as a sticky
 * GtasksGoogleErrorEvent. Subclasses use mService and mContext, and returnGlobalError caches a
 * single error row under widget id 0.
 */
package com.gardatia.plugins.google_tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.tasks.Tasks;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.google_tasks.events.GtasksGoogleErrorEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

abstract class CommonAsyncTask extends AsyncTask<Void, Void, Boolean>{

    /**
     * Kept for subclasses, which use it for preferences, strings and cache writes.
     */
    final Context mContext;
    protected Tasks mService = null;
    private GoogleAccountCredential mCredential;

    CommonAsyncTask(Context mContext) {
        this.mContext = mContext;
        SharedPreferences config = mContext.getSharedPreferences("GoogleTasksPlugin", 0);
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // Requests for the token retry with exponential backoff, using the scopes in
        // SOWGoogleTasksPlugin.SCOPES.
        mCredential = GoogleAccountCredential.usingOAuth2(
                mContext, Arrays.asList(SOWGoogleTasksPlugin.SCOPES))
                .setBackOff(new ExponentialBackOff());
        // The name is read once, at construction, so a name saved later is not seen by this task.
        mCredential.setSelectedAccountName(config.getString("OWP-GoogleTasks-UserName", null));
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        mService = new Tasks.Builder(
                transport, jsonFactory, mCredential)
                .setApplicationName("Google Tasks API Android Quickstart")
                .setRootUrl(System.getProperty("tasks.root.url", Tasks.DEFAULT_ROOT_URL)).build();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
            doInBackground();
            return true;
        }
        catch (Exception e) {
            // Sticky posting keeps the event for subscribers that register later; other failures,
            // including plain IOExceptions, leave only the false result.
            if (e instanceof UserRecoverableAuthIOException) {
                EventBus.getDefault().postSticky(new GtasksGoogleErrorEvent(e));
            }
        }
        return false;
    }

    protected abstract void doInBackground() throws IOException, UserRecoverableAuthException;

    /**
     * Saves one error row with error code 1 and a zero notify count, under widget id 0 rather than
     * a particular widget's id.
     */
    protected void returnGlobalError(int errorMessage) {
        ArrayList<WidgetDataMulti> result = new ArrayList<>();
        WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
        tmpWidgetData.res_str = mContext.getString(errorMessage);
        tmpWidgetData.error_code = 1;
        result.add(tmpWidgetData);
        CachedDataMulti cachedData = new CachedDataMulti(result, 0, "google_tasks", 1);
        CachedDataMulti.saveData(cachedData, mContext, 0);
    }

}
