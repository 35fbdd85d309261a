// Stand-in for the Evernote Android SDK 1.x exception thrown by logOut when not logged in.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
