/*
 * Pulls readable text out of a MIME message by walking its parts recursively.
 */
package com.gardatia.plugins.gmail.message;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

public class MimeUtils {

    /**
     * Returns the first non-empty text part (plain or HTML) of the message, or "" when it has none.
     */
    public static String extractMessage(Part part) throws MessagingException, IOException {
        // getContent decodes the body; a String means a single text part.
        Object content = part.getContent();
        if (content instanceof String) {
            return (String) content;
        }
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            // Searches nested multiparts depth-first in part order and returns the first non-empty
            // text, so earlier parts win.
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = extractMessage(multipart.getBodyPart(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        // Content that is neither text nor multipart, such as a stream or an embedded message,
        // gives "".
        return "";
    }
}
