/*
 * Callback that receives a request's result flag, the response text, the classNames string and an
 * extra data object.
 */
package com.gardatia.net;

public interface HttpRequestCallback {
    void onRequestFinished(Boolean result, String responseString, String classNames, Object data);
}
