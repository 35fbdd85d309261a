/*
 * Contract that the activity hosting BillingHelper must implement. It receives purchases to verify
 * or report as failed, and supplies the price listener fed by inventory results. It also keeps
 * listeners for billing state updates.
 */
package com.gardatia.billing;

import com.gardatia.util.Purchase;

public interface IBillingCallbacks {
    void initPurchaseProcess(String purchaseType);

    void initVerifyPurchase(Purchase purchase);

    void informUserPurchaseVerificationFailed(Purchase purchase);

    void consumePurchase(Purchase purchase);

    void switchToContactDeveloperFormOnPurchaseFailed();

    void setPriceListener(OnRefreshPriceListener listener);

    OnRefreshPriceListener getPriceListener();

    void addBillingStateListener(OnBillingStateUpdatedListener listener);
    void removeBillingStateListener(OnBillingStateUpdatedListener listener);


    public interface OnRefreshPriceListener {
        void onRefreshPrice(String pack, String price);

    }

    public interface OnBillingStateUpdatedListener {
        void onBillingStateUpdated();
    }
}
