/*
 * Two maps keyed by SKU that code in this package fills directly, since the fields are
 * package-private; both getters return null for an unknown SKU.
 */
package com.gardatia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Item details and owned purchases, by SKU, from one inventory query.
 */
public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
