/*
 * Carries a Google Tasks loader failure over EventBus to GoogleApiActivity, which chooses a prompt
 * from the exception's type.
 */
package com.gardatia.plugins.google_tasks.events;

/**
 * Holds the exception exactly as passed to the constructor; null is kept as null.
 */
public class GtasksGoogleErrorEvent {

    private Exception e;

    public GtasksGoogleErrorEvent(Exception e) {
        this.e = e;
    }

    public Exception getE() {
        return e;
    }
}
