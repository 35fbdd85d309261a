/*
 * Extends the request task with an optional typed listener that is told when the task starts, is
 * cancelled or finishes. Each hook runs the base behaviour first and skips the listener when none
 * was set through setCallbacks.
 */
package com.gardatia.billing;

import android.content.Context;

import com.gardatia.net.HttpRequestCallback;

public abstract class AbstractCallbackTask<T extends IAsyncTaskCallbacks> extends AbstractRequestTask {

    public AbstractCallbackTask(HttpRequestCallback callback, Context context) {
        super(callback, context);
    }

    public AbstractCallbackTask(HttpRequestCallback callback, Context context, String message) {
        super(callback, context, message);
    }

    protected T mCallbacks;
    /**
     * Passed to onTaskStart, so subclasses can clear it to tell the listener not to show progress.
     */
    protected boolean showProgress = true;

    public void setCallbacks(T callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mCallbacks != null) {
            mCallbacks.onTaskStart(showProgress);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mCallbacks != null) {
            mCallbacks.onTaskCancelled();
        }
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mCallbacks != null) {
            // Runs after the base class has dismissed its dialog and reported to the HTTP
            // callback.
            mCallbacks.onTaskFinish();
        }
    }

}
