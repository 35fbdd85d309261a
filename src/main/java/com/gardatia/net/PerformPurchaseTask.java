/*
 * Sends a Google Play purchase's original JSON and signature to the billing server for
 * verification, then reports the outcome to an onVerifyPurchaseFinishedListener. doInBackground
 * runs the request and reduces the reply to mResultSuccess, mIsNetworkError and a message string.
 * onPostExecute hands those values, plus the purchase, to the listener. The base class's
 * resultSuccess is set to the same value as mResultSuccess.
 */
package com.gardatia.net;

import android.content.Context;
import android.util.Log;

import com.gardatia.R;
import com.gardatia.billing.AbstractCallbackTask;
import com.gardatia.billing.onVerifyPurchaseFinishedListener;
import com.gardatia.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Verifies a Google Play purchase on the server
 */
public class PerformPurchaseTask extends AbstractCallbackTask<onVerifyPurchaseFinishedListener> {
    public static final String URL_CHECK_PURCHASE_GOOGLE = "https://billing-server.example/api/google_purchase.php";
    private static final String LOG_TAG = PerformPurchaseTask.class.getSimpleName();
    /**
     * Both flags are written in doInBackground and read in onPostExecute, after the background
     * step has finished.
     */
    private boolean mResultSuccess = false;
    private boolean mIsNetworkError = false;
    private Purchase mPurchase;

    public PerformPurchaseTask(Context context, HttpRequestCallback callback, Purchase purchase) {
        super(callback, context, context.getString(R.string.send));
        this.mPurchase = purchase;
    }

    @Override
    protected String doInBackground(Void... params) {
        String response;
        // request to the server for checking purchase
        Log.d(LOG_TAG, "performGoogleRequest");
        response = performGoogleRequest();
        // A missing response is treated as a network failure, and the message becomes the
        // no-connection string.
        if (response == null) {
            mIsNetworkError = true;
            response = context.getString(R.string.weather_no_internet_connection);
        } else {
            try {
                JSONObject jsonResponse = (JSONObject) new JSONTokener(response).nextValue();
                Log.d(LOG_TAG, "Response check purchase: " + jsonResponse.toString());
                mResultSuccess = jsonResponse.getBoolean("success");
                // When success is false, the message becomes the server's error description,
                // except for code 102, where the raw JSON stays as the message. A reply without an
                // error object throws JSONException and ends as a failure with that exception's
                // message.
                if (!mResultSuccess) {
                    if (jsonResponse.getJSONObject("error").getInt("code") == 102) {
                        // error code 102 is treated as success
                        mResultSuccess = true;
                    } else {
                        response = jsonResponse.getJSONObject("error").getString("description");
                    }
                }
            } catch (ClassCastException e) {
                // failed
                mResultSuccess = false;
                response = e.getLocalizedMessage();
                e.printStackTrace();
            } catch (JSONException e) {
                // failed
                mResultSuccess = false;
                response = e.getLocalizedMessage();
                e.printStackTrace();
            }
        }
        resultSuccess = mResultSuccess;
        return response;
    }

    /**
     * Wrapper for the perform client request task(by PUT method)
     *
     * @return response string
     */
    private String performGoogleRequest() {
        String response;

        // request to the server for checking purchase
        try {
            // Fills the request object held by the base class. A failure here is only logged, and
            // the request is still sent.
            request.put("receipt_data", mPurchase.getOriginalJson());
            request.put("signature", mPurchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        response = performPutRequest(URL_CHECK_PURCHASE_GOOGLE, true);

        return response;
    }

    @Override
    protected String getDialogTitle(Context context) {
        return context.getString(R.string.wait_title);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // notify the listener with the verification result
        if (mCallbacks != null) {
            // The listener is called only when one is set, after the base class's own post-execute
            // handling, and is told whether a failure came from the network.
            mCallbacks.onVerifyPurchaseFinished(mResultSuccess, mPurchase, result, mIsNetworkError);
        }
    }

    @Override
    protected String getClassName() {
        return PerformPurchaseTask.class.getName();
    }

    @Override
    protected Object getOptionalData() {
        return null;
    }

}
