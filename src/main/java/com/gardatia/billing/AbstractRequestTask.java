/*
 * Base for background HTTP tasks that send a JSON body and hand the response string to an
 * HttpRequestCallback. Subclasses fill request, call one of the perform helpers from
 * doInBackground and set resultSuccess. They also supply the class name, optional data and dialog
 * title that are passed through. Before sending, the user id, device id and optionally device info
 * are merged into the same request object. A progress dialog is shown only when a non-empty
 * message was given, and it is dismissed on completion or cancellation.
 */
package com.gardatia.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.gardatia.local.utils.DialogUtils;
import com.gardatia.local.utils.data.InfoUtil;
import com.gardatia.net.HttpRequestCallback;
import com.gardatia.net.HttpRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractRequestTask extends AsyncTask<Void, Void, String> {
    private final String LOG_TAG = getClass().getSimpleName();
    protected Context context;
    protected HttpRequestCallback callback;

    private ProgressDialog mProgressDialog;
    /**
     * Set by subclasses and reported to the callback as the success flag; it stays false if never
     * set.
     */
    protected boolean resultSuccess;

    protected HttpRequestHelper requestHelper;

    protected JSONObject request;
    private String mDialogMessage;

    /**
     * True only when the constructor received a non-empty dialog message.
     */
    protected boolean showProgressDialog = false;

    public AbstractRequestTask(HttpRequestCallback callback, Context context) {
        this(callback, context, null);
        showProgressDialog = false;
    }

    public AbstractRequestTask(HttpRequestCallback callback, Context context, String message) {
        this.context = context;
        this.callback = callback;
        mDialogMessage = message;
        // Every task uses the helper's shared singleton instance.
        requestHelper = HttpRequestHelper.getInstance();
        // Each task owns its own body, so fields added by a subclass and by the perform helpers
        // all accumulate in this one object.
        request = new JSONObject();
        showProgressDialog = !TextUtils.isEmpty(mDialogMessage);
    }

    @Override
    protected void onPreExecute() {
        if (mDialogMessage != null && showProgressDialog) {
            mProgressDialog = DialogUtils.buildProgressDialog(context, getDialogTitle(context), mDialogMessage);
            mProgressDialog.show();
            super.onPreExecute();
        }
    }


    protected String performPutRequest(String requestURL, boolean needSendServiceData) {
        return performRequest(requestURL, "PUT", needSendServiceData);
    }

    protected String performPutRequestWithAccount(String requestURL, boolean needSendServiceData, String googleAccountName) {
        return performRequestWithAccount(requestURL, "PUT", needSendServiceData, googleAccountName);
    }

    /**
     * Adds the user fields, then sends the request at most three times, stopping at the first
     * non-empty response. Example: if the first send returns empty and the second returns text,
     * two sends happen and the text is returned. After three empty responses the last empty or
     * null result is returned.
     */
    protected String performRequest(String requestURL, String requestMethod, boolean needSendServiceData) {
        int retryCount = 0;
        String result;
        putUserData(request);
        if (needSendServiceData) putServiceDataToRequest(request);
        // Retry up to 3 times while the response is empty
        do {
            result = requestHelper.sendJSONRequest(requestURL, request, requestMethod);
            retryCount++;
        } while (retryCount < 3 && TextUtils.isEmpty(result));
        return result;
    }

    /**
     * Same as performRequest, except that user_id is the given account name instead of the id from
     * InfoUtil.
     */
    protected String performRequestWithAccount(String requestURL, String requestMethod, boolean needSendServiceData, String googleAccount) {
        int retryCount = 0;
        String result;
        putUserDataWithAccount(request, googleAccount);
        if (needSendServiceData) putServiceDataToRequest(request);
        do {
            result = requestHelper.sendJSONRequest(requestURL, request, requestMethod);
            retryCount++;
        } while (retryCount < 3 && TextUtils.isEmpty(result));
        return result;
    }


    /**
     * Stores device info under client_info and logs the whole body at debug level; a JSON failure
     * is only printed.
     */
    private void putServiceDataToRequest(JSONObject request) {
        JSONObject client_info = InfoUtil.getDeviceInfoJSON(context);
        try {
            request.put("client_info", client_info);
            Log.d(LOG_TAG, "Request: " + request.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * JSONObject.put replaces any user_id and user_machine values already in the body.
     */
    private void putUserData(JSONObject request) {
        InfoUtil infoUtil = new InfoUtil(context);
        try {
            request.put("user_id", infoUtil.getUserId());
            request.put("user_machine", infoUtil.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putUserDataWithAccount(JSONObject request, String googleAccount) {
        InfoUtil infoUtil = new InfoUtil(context);
        try {
            request.put("user_id", googleAccount);
            request.put("user_machine", infoUtil.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(final String requestResult) {
        dismissProgressDialog();
        if (callback != null) {
            callback.onRequestFinished(resultSuccess, requestResult, getClassName(), getOptionalData());
        }
        super.onPostExecute(requestResult);
    }

    /**
     * Any exception from dismissing is printed and ignored.
     */
    private void dismissProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        dismissProgressDialog();
        super.onCancelled();
    }

    /**
     * Passed through to the callback as its last argument.
     */
    protected abstract Object getOptionalData();

    protected abstract String getClassName();

    protected abstract String getDialogTitle(Context context);

}
