/*
 * Base activity for screens that call Google APIs, listening on the default EventBus only between
 * onStart and onStop, so error events reach it only while it is visible. Subclasses check
 * isGooglePlayServicesAvailable and isDeviceOnline before a request. They pass
 * GmailGoogleErrorEvent or GtasksGoogleErrorEvent to handleGoogleException, which shows either the
 * Play Services resolution dialog or the account consent screen. Results come back to
 * onActivityResult under requestAuthorization or requestGooglePlayServices.
 */
package com.gardatia.plugins.gmail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.gardatia.plugins.gmail.events.GmailGoogleErrorEvent;
import com.gardatia.plugins.google_tasks.events.GtasksGoogleErrorEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the Google settings screens: Play Services and network checks, and the prompts for the
 * errors the loaders post as sticky events. Subclasses whose request codes differ set the two
 * fields below.
 */
public class GoogleApiActivity extends AppCompatActivity {

    protected int requestAuthorization = 1001;
    protected int requestGooglePlayServices = 1002;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events are not delivered to a stopped screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, the mirror of the order in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    protected void acquireGooglePlayServices() {
        // Passes the raw status code, so the dialog offers the fix that matches that status.
        showPlayServicesError(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this));
    }

    protected boolean isDeviceOnline() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the lookup gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    protected void handleGoogleException(GmailGoogleErrorEvent event) {
        handleGoogleException(event.getE());
    }

    protected void handleGoogleException(GtasksGoogleErrorEvent event) {
        handleGoogleException(event.getE());
    }

    /**
     * Exceptions of any other type, and a null exception, fall through both checks and no prompt
     * is shown.
     */
    private void handleGoogleException(Exception e) {
        if (e instanceof GooglePlayServicesAvailabilityIOException) {
            showPlayServicesError(((GooglePlayServicesAvailabilityIOException) e).getConnectionStatusCode());
        } else if (e instanceof UserRecoverableAuthIOException) {
            // The exception carries the consent intent, and its result returns under
            // requestAuthorization.
            startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), requestAuthorization);
        }
    }

    private void showPlayServicesError(int connectionStatusCode) {
        GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, requestGooglePlayServices).show();
    }
}
