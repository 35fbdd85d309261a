/*
 * Carries a Gmail loader failure over EventBus to GoogleApiActivity, which chooses a prompt from
 * the exception's type.
 */
package com.gardatia.plugins.gmail.events;

/**
 * Holds the exception exactly as passed to the constructor; null is kept as null.
 */
public class GmailGoogleErrorEvent {

    private Exception e;

    public GmailGoogleErrorEvent(Exception e) {
        this.e = e;
    }

    public Exception getE() {
        return e;
    }
}
