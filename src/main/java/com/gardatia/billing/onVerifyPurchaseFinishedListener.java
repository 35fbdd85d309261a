/*
 * Two result callbacks, one for a purchase and one for test access, each reporting success, a
 * message and whether the outcome came from a network error.
 */
package com.gardatia.billing;

import com.gardatia.util.Purchase;

/**
 * Told the server's verdict on a purchase by PerformPurchaseTask.
 */
public interface onVerifyPurchaseFinishedListener extends IAsyncTaskCallbacks {
    void onVerifyPurchaseFinished(boolean success, Purchase purchase, String resultMessage, boolean isNetworkError);

    void onVerifyTestAccessFinished(boolean success, String resultMessage, boolean isNetworkError);
}
