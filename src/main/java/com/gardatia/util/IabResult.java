/*
 * Holds a raw billing response code; isSuccess compares it with
 * IabHelper.BILLING_RESPONSE_RESULT_OK, and toString prints only the number.
 */
package com.gardatia.util;

/**
 * Outcome of an in-app billing call: a Play billing response code, 0 meaning success.
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mResponse;
    }
}
