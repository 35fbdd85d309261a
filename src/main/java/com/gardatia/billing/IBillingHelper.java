/*
 * Lifecycle and purchase operations that a billing helper exposes to its activity, plus the
 * purchase event types reported through ConfigHelper.
 */
package com.gardatia.billing;

import android.content.Intent;

import com.gardatia.util.IabHelper;
import com.gardatia.util.Purchase;

public interface IBillingHelper {

    /**
     * BillingHelper reports PURCHASE_STARTED, PURCHASE_VERIFY_SUCCEED and PURCHASE_VERIFY_FAILED
     * through ConfigHelper.processPurchaseEvent.
     */
    public enum EventType {
        PURCHASE_STARTED,
        PURCHASE_FAILED,
        PURCHASE_SUCCEED,
        PURCHASE_VERIFY_STARTED,
        PURCHASE_VERIFY_SUCCEED,
        PURCHASE_VERIFY_FAILED,
        PURCHASE_CANCELLED
    }

    void queryInventory();

    void onCreate();

    void startPurchase();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void consumePurchaseAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener);

    void reportPurchaseVerifySucceeded(Purchase purchase);

    void reportPurchaseVerifyFailed(Purchase purchase);

    void onResume();

    void onPause();

    void onDestroy();
}
