/*
 * Asks the billing server whether a purchase exists for the given Google account, using the base
 * task's account-bearing request, and returns the raw response.
 */
package com.gardatia.net;

import android.content.Context;

import com.gardatia.billing.AbstractRequestTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Checks purchase state on the server for the given Google account
 */
public class CheckPurchaseAccountsTask extends AbstractRequestTask {

    private String googleAccount;

    public CheckPurchaseAccountsTask(Context context, HttpRequestCallback callback, String account) {
        super(callback, context);
        this.googleAccount = account;
    }

    @Override
    protected String getDialogTitle(Context context) {
        return null;
    }

    @Override
    protected String doInBackground(Void... params) {
        // resultSuccess is true only when the response parses as a JSON object whose success field
        // is true. No response, a non-object value (ClassCastException), or a missing or
        // non-boolean success field (JSONException) all leave it false.
        String response = performPutRequestWithAccount("https://billing-server.example/api/get_purchase.php", true, googleAccount);

        if (response == null) {
            resultSuccess = false;
        } else {
            try {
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
        // The raw body is returned even when parsing failed.
        return response;
    }

    @Override
    protected String getClassName() {
        return CheckPurchaseAccountsTask.class.getName();
    }

    @Override
    protected Object getOptionalData() {
        return null;
    }
}
