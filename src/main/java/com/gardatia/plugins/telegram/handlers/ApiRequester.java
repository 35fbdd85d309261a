/*
 * Sends a TdApi function through the shared TG client and waits for the given handler to report an
 * answer. callMethodAsync runs the request as an AsyncTask on the serial executor, so queued
 * requests run one at a time, and hands the handler, or null, to the listener on the UI thread.
 * callMethod does the same on the calling thread with no time limit.
 */
package com.gardatia.plugins.telegram.handlers;

import android.os.AsyncTask;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TG;
import org.drinkless.td.libcore.telegram.TdApi;

public class ApiRequester<TMethod extends TdApi.TLFunction, THandler extends BaseHandler> extends AsyncTask<Void, Integer, THandler>{

    /**
     * The background path checks the handler up to TIMEOUT times with THREAD_SLEEP_TIME ms between
     * checks, giving up after about 4 seconds.
     */
    private static final int TIMEOUT = 4;
    private static final long THREAD_SLEEP_TIME = 1000;

    private TMethod mMethod;
    private THandler mHandler;
    private OnApiResultHandler mListener;

    public static void callMethodAsync(TdApi.TLFunction method, BaseHandler handler, OnApiResultHandler listener) {
        new ApiRequester<>(method, handler, listener).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static BaseHandler callMethod(TdApi.TLFunction method, BaseHandler handler) {
        Client client = TG.getClientInstance();

        // With no client the handler is returned at once without an answer; otherwise the loop
        // spins until the handler has one.
        if (client != null) {
            client.send(method, handler);

            while(!handler.hasAnswer());
        }

        return handler;
    }

    private ApiRequester(TMethod method, THandler handler, OnApiResultHandler listener) {
        mMethod = method;
        mHandler = handler;
        mListener = listener;
    }

    @Override
    protected THandler doInBackground(Void... voids) {
        Client client = TG.getClientInstance();

        if (client != null) {
            client.send(mMethod, mHandler);

            for (int i = 0; i < TIMEOUT; i++) {
                if (mHandler.hasAnswer())
                    return mHandler;
                else {
                    try {
                        Thread.sleep(THREAD_SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }

        // Null is also the result when there is no client, the wait times out or the sleep is
        // interrupted.
        return null;
    }

    @Override
    protected void onPostExecute(THandler tOutput) {
        super.onPostExecute(tOutput);

        // Any exception thrown by the listener is caught and dropped here.
        try {
            if (mListener != null)
                mListener.onApiResult(tOutput);
        }catch(Exception e){

        }
    }

    public interface OnApiResultHandler {

        void onApiResult(BaseHandler handler);
    }
}
