/*
 * Static billing utility holding a log tag and one method that takes a purchase and a signature.
 */
package com.gardatia.billing;

import com.gardatia.util.Purchase;

public class BillingUtil {
    private static final String LOG_TAG = BillingUtil.class.getSimpleName();

    public static String generateEncodedJSON(Purchase purchase, String signature) {
        return null;
    }
}
