// Stand-in for Play services' GoogleAuthException (no Play services here): a failed token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String msg) {
        super(msg);
    }
}
