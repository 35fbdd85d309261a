// Stand-in for the Gmail REST API v1 on 127.0.0.1: lists and returns (format=raw) the messages of
// the one mailbox the run gives it, newest added first, as Gmail lists them newest first.
package stubs.google;

import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GmailServer extends GoogleApiServer {
    private final String account;
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

    public GmailServer(String account, String token) throws IOException {
        super(token);
        this.account = account;
    }

    /** Puts an RFC 822 message on top of the inbox, unread or read. */
    public void addMessage(String id, String rfc822, boolean unread) {
        messages.add(0, new Message().setId(id).setThreadId(id).encodeRaw(rfc822.getBytes(StandardCharsets.UTF_8))
                .setLabelIds(unread ? Arrays.asList("INBOX", "UNREAD") : Arrays.asList("INBOX")));
    }

    @Override
    protected Object answer(String[] path, Map<String, List<String>> query) throws HttpError {
        // gmail/v1/users/{userId}/messages[/{id}]
        if (path.length < 5 || !path[0].equals("gmail") || !path[4].equals("messages")) {
            throw new HttpError(404, "Not Found");
        }
        if (!path[3].equals("me") && !path[3].equals(account)) {
            throw new HttpError(403, "Delegation denied for " + account);
        }
        synchronized (messages) {
            if (path.length == 6) {
                for (Message m : messages) {
                    if (m.getId().equals(path[5])) {
                        // The format parameter is ignored, so every message comes back with raw
                        // and labelIds set, where Gmail returns raw only for format=raw.
                        return m;
                    }
                }
                throw new HttpError(404, "Requested entity was not found.");
            }
            List<Message> found = new ArrayList<>();
            for (Message m : messages) {
                if (matches(m, query)) {
                    found.add(new Message().setId(m.getId()).setThreadId(m.getThreadId()));
                }
            }
            int start = intParam(query, "pageToken", 0);
            int max = intParam(query, "maxResults", 100);
            int end = Math.min(found.size(), start + max);
            ListMessagesResponse response = new ListMessagesResponse().setResultSizeEstimate((long) found.size());
            if (start < end) {
                response.setMessages(found.subList(start, end));
            }
            if (end < found.size()) {
                response.setNextPageToken(String.valueOf(end));
            }
            return response;
        }
    }

    private static boolean matches(Message m, Map<String, List<String>> query) {
        List<String> labels = query.containsKey("labelIds") ? query.get("labelIds") : Collections.<String>emptyList();
        boolean unread = m.getLabelIds().contains("UNREAD");
        String q = query.containsKey("q") ? query.get("q").get(0) : "";
        // Only the exact queries is:unread and is:read filter anything; any other q matches every
        // message, where Gmail runs a full search.
        return m.getLabelIds().containsAll(labels) && !(q.equals("is:unread") && !unread) && !(q.equals("is:read") && unread);
    }
}
