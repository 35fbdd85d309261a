/*
 * Pairs a listed message with the read state of the query that returned it, so that state stays
 * with the message until its content is fetched.
 */
package com.gardatia.plugins.gmail.message;

import com.google.api.services.gmail.model.Message;

/**
 * A listed message id with the read state of the query that found it.
 */
public class ListedMessage {
    private final Message message;
    private final boolean isRead;

    public ListedMessage(Message message, boolean isRead) {
        this.message = message;
        this.isRead = isRead;
    }

    public Message getMessage() {
        return message;
    }

    public boolean isRead() {
        return isRead;
    }
}
