// Stand-in for the Evernote Android SDK 1.x OAuth screen: it logs the session in with a token
// issued by the stand-in service (stubs.evernote.EvernoteCloud) and returns RESULT_OK.
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows no sign-in page and finishes within onCreate, so nothing is displayed.
 */
public class EvernoteOAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvernoteSession.prefs(this).edit().putString("token", stubs.evernote.EvernoteCloud.login()).apply();
        setResult(RESULT_OK);
        finish();
    }
}
