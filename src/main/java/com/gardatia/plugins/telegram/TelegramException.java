/*
 * Checked exception carrying the error text of a failed Telegram request.
 */
package com.gardatia.plugins.telegram;

public class TelegramException extends Exception {

    public TelegramException(String message) {
        super(message);
    }
}
