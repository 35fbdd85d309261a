/*
 * Performs the same purchase check as CheckPurchaseAccountsTask but without an account: it sends
 * the request to the purchase endpoint and turns the server's success flag into resultSuccess.
 */
package com.gardatia.net;

import android.content.Context;

import com.gardatia.billing.AbstractRequestTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Checks purchase state on the server
 */
public class CheckPurchaseTask extends AbstractRequestTask {

    public CheckPurchaseTask(Context context, HttpRequestCallback callback) {
        super(callback, context);
    }

    @Override
    protected String getDialogTitle(Context context) {
        return null;
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = performPutRequest("https://billing-server.example/api/get_purchase.php", true);

        // A null response means the request failed and counts as no purchase.
        if (response == null) {
            resultSuccess = false;
        } else {
            try {
                // Any parse failure, whether a non-object body or a missing success field, sets
                // resultSuccess to false; the raw response is still returned.
                JSONObject jsonResponse = (JSONObject) new JSONTokener(response).nextValue();
                resultSuccess = jsonResponse.getBoolean("success");
            } catch (ClassCastException e) {
                resultSuccess = false;
                e.printStackTrace();

            } catch (JSONException e) {
                resultSuccess = false;
                e.printStackTrace();
            }
        }
        return response;
    }

    @Override
    protected String getClassName() {
        return CheckPurchaseTask.class.getName();
    }

    @Override
    protected Object getOptionalData() {
        return null;
    }
}
