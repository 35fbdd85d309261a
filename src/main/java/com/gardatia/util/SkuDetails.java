/*
 * Parses one item's listing JSON in its package-private constructor, keeping the product id for
 * package code and the display price for getPrice; missing fields read as empty strings.
 */
package com.gardatia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one item, from the JSON Google Play returns.
 */
public class SkuDetails {
    final String mSku;
    private final String mPrice;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getPrice() {
        return mPrice;
    }
}
