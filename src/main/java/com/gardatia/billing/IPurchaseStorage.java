/*
 * Stores a pending purchase together with a signature and reads it back by that signature;
 * deletePurchase reports its outcome as a boolean.
 */
package com.gardatia.billing;

import com.gardatia.util.Purchase;

public interface IPurchaseStorage {

    void savePurchase(Purchase purchase, String signature);

    Purchase readSavedPurchase(String signature);

    boolean deletePurchase();

}
