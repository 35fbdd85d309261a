/*
 * Lets a raw message fetched from Gmail be parsed by JavaMail and sorted, keeping the Gmail id and
 * read flag alongside the parsed headers.
 */
package com.gardatia.plugins.gmail.message;

import java.io.InputStream;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * A message parsed from its raw RFC 822 form, with its Gmail id and read state. Ordered by sent
 * date, oldest first.
 */
public class GmailMimeMessage extends MimeMessage implements Comparable<GmailMimeMessage> {
    private final String uid;
    private final boolean isRead;
    private final Date date;

    public GmailMimeMessage(Session session, InputStream is, String uid, boolean isRead) throws MessagingException {
        super(session, is);
        this.uid = uid;
        this.isRead = isRead;
        // Read once from the parsed headers, so sorting does not query the headers again.
        this.date = getSentDate();
    }

    public String getUid() {
        return uid;
    }

    public boolean isRead() {
        return isRead;
    }

    @Override
    public int compareTo(GmailMimeMessage other) {
        // Compares sent dates only, so two messages sent at the same moment compare as equal.
        return date.compareTo(other.date);
    }
}
