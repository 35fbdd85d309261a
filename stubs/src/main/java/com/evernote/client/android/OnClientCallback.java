// Stand-in for the Evernote Android SDK 1.x callback of the async store clients.
package com.evernote.client.android;

public interface OnClientCallback<T> {
    void onSuccess(T data);

    void onException(Exception exception);
}
