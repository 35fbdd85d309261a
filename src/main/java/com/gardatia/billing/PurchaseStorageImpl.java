/*
 * A process-wide singleton whose synchronized methods read and write one field, so saving replaces
 * any earlier purchase.
 */
package com.gardatia.billing;

import com.gardatia.util.Purchase;

/**
 * Holds the one purchase that is bought but not yet verified by the server. It lives in memory:
 * Play keeps reporting an unconsumed purchase, so a new process verifies it again anyway.
 */
public class PurchaseStorageImpl implements IPurchaseStorage {
    private static final PurchaseStorageImpl instance = new PurchaseStorageImpl();
    private Purchase mPurchase;

    public static PurchaseStorageImpl getInstance() {
        return instance;
    }

    @Override
    public synchronized void savePurchase(Purchase purchase, String signature) {
        mPurchase = purchase;
    }

    @Override
    public synchronized Purchase readSavedPurchase(String signature) {
        return mPurchase;
    }

    @Override
    public synchronized boolean deletePurchase() {
        // Returns whether there was a purchase to drop, so a second call in a row returns false.
        boolean had = mPurchase != null;
        mPurchase = null;
        return had;
    }
}
