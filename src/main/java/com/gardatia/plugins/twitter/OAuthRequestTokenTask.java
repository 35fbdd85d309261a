/*
 * Runs the first OAuth step off the main thread, using the consumer and provider passed in, then
 * hands the user over to the browser.
 */
package com.gardatia.plugins.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

/**
 * Gets an OAuth request token and opens the authorize page in the browser. Twitter then sends the
 * user back to the callback, which ConfigActivityTwitter receives in onNewIntent.
 */
public class OAuthRequestTokenTask extends AsyncTask<Void, Void, Void> {
    public static final String OAUTH_CALLBACK_URL = "x-oauthflow-twitter1://callback";

    private Context context;
    private OAuthConsumer consumer;
    private OAuthProvider provider;

    public OAuthRequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
        this.context = context;
        this.consumer = consumer;
        this.provider = provider;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Blocks on the network. Signpost stores the request token in the consumer and returns
            // the authorize URL with the callback attached.
            final String url = provider.retrieveRequestToken(consumer, OAUTH_CALLBACK_URL);
            // NEW_TASK lets a context that is not an activity start the browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // A failure is only printed: no page opens and the caller is not told.
            e.printStackTrace();
        }
        return null;
    }
}
