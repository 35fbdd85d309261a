/*
 * Builds the rows of a Gmail widget on a background thread and saves them to the widget's cache.
 * doInBackground first checks the cached rows and shows a loading row when none are usable. It
 * then lists read and unread inbox message IDs, downloads each message in raw form, and parses it
 * into a MIME message. Cached rows whose UID matches a fetched message are moved from oldCache
 * into newCache, and the other messages become new rows. The unread count is stored with the rows,
 * and failures replace the rows with a single error row.
 */
package com.gardatia.plugins.gmail;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.gmail.events.GmailGoogleErrorEvent;
import com.gardatia.plugins.gmail.message.GmailMimeMessage;
import com.gardatia.plugins.gmail.message.MimeUtils;
import com.gardatia.plugins.gmail.message.ListedMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;

@SuppressWarnings("MissingPermission")
public class GMailReader extends AsyncTask<Integer, Void, Void> {
    /**
     * Assigned only here and never read in the shown code.
     */
    String TAG = GMailReader.class.getName();
    private String accountName;

    /**
     * Rows from the previous run, supplied by the caller; matched rows are removed from this list
     * as they are reused.
     */
    private List<WidgetDataMulti> oldCache;
    /**
     * Rows built in this run; the error helpers also append to it, so an error row follows any
     * rows already gathered.
     */
    private List<WidgetDataMulti> newCache = new ArrayList<>();
    private Gmail mService = null;
    private GoogleAccountCredential mCredential;
    private String prefix = null;
    private Context context;

    /**
     * The oldCache list is consumed: every entry that matches a fetched message is moved out of it
     * into the new list. The credential retries with exponential back-off.
     */
    public GMailReader(String user, Context context, List<WidgetDataMulti> oldCache, String prefix) {
        this.accountName = user;
        this.oldCache = oldCache;
        this.context = context;
        this.prefix = prefix;
        this.mCredential = GoogleAccountCredential.usingOAuth2(context,
                Arrays.asList(SOWGMailPlugin.SCOPES))
                .setBackOff(new ExponentialBackOff());
        // Every request goes through this account's OAuth2 token.
        mCredential.setSelectedAccountName(this.accountName);
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new Gmail.Builder(
                transport, jsonFactory, mCredential)
                .setApplicationName("GardaTia/9.2")
                .setRootUrl(System.getProperty("gmail.root.url", Gmail.DEFAULT_ROOT_URL))
                .build();

    }

    @Override
    protected Void doInBackground(Integer... params) {
        // The caller must pass the widget ID as the first argument.
        int appWidgetId = params[0];
        CachedDataMulti oldCachedDataMulti;
        boolean oldData = true;
        oldCachedDataMulti = CachedDataMulti.getData(prefix, context, appWidgetId);
        // With no cached rows, or an error row first, a loading row is saved right away so the
        // widget shows it during the network calls, and the rows are then gathered into an empty
        // container.
        if (oldCachedDataMulti == null || oldCachedDataMulti.getData() == null ||
                oldCachedDataMulti.getData().size() == 0 ||
                oldCachedDataMulti.getData().get(0).error_code != 0){
            oldData = false;
            CachedDataMulti loading_data = new CachedDataMulti(SOWGMailPlugin.getLoadingDataMulti(context), 0, prefix, 3);
            CachedDataMulti.saveData(loading_data, context, appWidgetId);
            oldCachedDataMulti = new CachedDataMulti(new ArrayList<WidgetDataMulti>(), 0, prefix, 3);
        } else if(context.getString(R.string.loading_message).equals(oldCachedDataMulti.getData().get(0).res_str) ||
                oldCachedDataMulti.getData().get(0).error_code != 0) {
            oldData = false;
        }
        int counter = 0;
        int numberOfNotifies = 0;
        try {
            int numberOfMessages;
            // The row limit depends on the widget's size class.
            if (OfficeWidgetProvider.isAppWidgetId_x1Widget(appWidgetId, context)) {
                numberOfMessages = Constants.MAX_ROWS_X1;
            }else{
                numberOfMessages = Constants.MAX_ROWS;
            }

            List<GmailMimeMessage> messages =
                    getAllListMessage(mService, accountName, numberOfMessages);

            // Puts messages in the reverse of GmailMimeMessage's natural order before rows are
            // built.
            Collections.sort(messages, Collections.reverseOrder());
            numberOfNotifies = getUnread(mService, accountName);

            for (GmailMimeMessage message : messages){
                int position;
                // A known UID reuses the cached row and refreshes only its read icon, so sender
                // and subject are not rebuilt.
                if((position = indexOfUid(message.getUid())) != -1){
                    WidgetDataMulti tmp = oldCache.get(position);
                    setSeenFlag(tmp, message);
                    newCache.add(tmp);
                    oldCache.remove(tmp);
                    // reused entries are not counted against the limit
                    continue;
                }else {
                    WidgetDataMulti dataMulti = new WidgetDataMulti();
                    Address[] froms = message.getFrom();
                    dataMulti.multiline_res_str = new String[2];
                    Date date = message.getSentDate();
                    // Falls back to the received date when the message has no Date header.
                    if(date == null) {
                        date = message.getReceivedDate();
                    }
                    dataMulti.data += date.getTime();
                    dataMulti.UID = message.getUid();
                    StringBuilder sb = new StringBuilder();
                    setSeenFlag(dataMulti, message);
                    // Only the first From address is shown: its display name, or the bare address
                    // when there is none.
                    sb.append(((InternetAddress) froms[0]).getPersonal() == null ?
                            ((InternetAddress) froms[0]).getAddress() : ((InternetAddress) froms[0])
                                    .getPersonal());
                    dataMulti.multiline_res_str[0] = sb + ": ";
                    String subject;
                    // A message with no subject shows its body text instead, with HTML stripped by
                    // Jsoup; if that is also empty, a fixed placeholder string is used.
                    if (TextUtils.isEmpty(message.getSubject())) {
                        subject = Jsoup.parse(MimeUtils.extractMessage(message)).text();
                    } else {
                        subject = message.getSubject();
                    }
                    dataMulti.multiline_res_str[1] = TextUtils.isEmpty(subject) ?
                            context.getString(R.string.error_empty_mail_subject) : subject;
                    newCache.add(dataMulti);
                }
                // Only new rows are counted. With a limit of 5, the loop stops after the fifth new
                // row however many rows were reused before it.
                counter++;
                if (counter == numberOfMessages){
                    break;
                }
            }
        }catch (Exception e) {
            // HTTP 400, 401, 403 and 503 from the API all save a connect-failed error row and end
            // the task.
            if (e instanceof GoogleJsonResponseException) {
                GoogleJsonError gError = ((GoogleJsonResponseException) e).getDetails();
                switch (gError.getCode()) {
                    case 503:
                    case 401:
                    case 400:
                        serverConnectFailed(appWidgetId);
                        return null;
                    case 403:
                        serverConnectFailed(appWidgetId);
                        return null;
                }
            }else if (e instanceof GooglePlayServicesAvailabilityIOException) {
                WidgetDataMulti tmpData = new WidgetDataMulti();
                tmpData.res_str = context.getString(R.string.google_play_services_error);
                tmpData.error_code = 1;
                newCache.add(tmpData);
                numberOfNotifies = 0;
                CachedDataMulti cachedData = new CachedDataMulti(newCache, numberOfNotifies, this.prefix, 1);
                CachedDataMulti.saveData(cachedData, context, appWidgetId);
                EventBus.getDefault().postSticky(new GmailGoogleErrorEvent(e));

            }else if (e instanceof UserRecoverableAuthIOException) {
                // An auth error the user can resolve shows the connect-failed row and also posts
                // the exception as a sticky event.
                serverConnectFailed(appWidgetId);
                EventBus.getDefault().postSticky(new GmailGoogleErrorEvent(e));
            }else if (e instanceof IllegalArgumentException){
                return authException(appWidgetId);
            }else if (oldData){
                return null;
            }else {
                serverConnectFailed(appWidgetId);
                return null;
            }
        }


        try {
            oldCachedDataMulti.setData(newCache);
            oldCachedDataMulti.setNumberOfNotify(numberOfNotifies);
        }catch (Exception e){
            // If storing the rows throws, an empty list and a notify count of 0 are stored
            // instead.
            newCache = new ArrayList<>();
            oldCachedDataMulti.setData(newCache);
            oldCachedDataMulti.setNumberOfNotify(0);
        }
        // An empty result gets one placeholder row with show_time 0.
        if(newCache.size() == 0) {
            WidgetDataMulti tmpData = new WidgetDataMulti();
            tmpData.res_str = context.getString(R.string.empty_gmail_log_msg);
            tmpData.show_time = 0;
            newCache.add(tmpData);
        }
        Collections.sort(newCache, new ComparatorWidgetData());

        // Saves oldCachedDataMulti, the container restored from the cache or created above.
        CachedDataMulti.saveData(oldCachedDataMulti, context, appWidgetId);

        return null;
    }

    /**
     * Appends a connect-failed error row to newCache and saves the whole list with a notify count
     * of 0, replacing the widget's cached data.
     */
    private void serverConnectFailed(int appWidgetId) {
        WidgetDataMulti tmpData = new WidgetDataMulti();
        tmpData.res_str = context.getString(R.string.gmail_server_connect_failed_message);
        tmpData.error_code = 1;
        newCache.add(tmpData);
        int numberOfNotifies = 0;
        CachedDataMulti cachedData = new CachedDataMulti(newCache, numberOfNotifies, this.prefix, 1);
        CachedDataMulti.saveData(cachedData, context, appWidgetId);
    }

    /**
     * Same as serverConnectFailed but with the authentication-failed text; it returns null so
     * doInBackground can return its result directly.
     */
    @Nullable
    private Void authException(int appWidgetId) {
        WidgetDataMulti tmpData = new WidgetDataMulti();
        tmpData.res_str = context.getString(R.string.error_gmail_authentication_failed_message);
        tmpData.error_code = 1;
        newCache.add(tmpData);
        int numberOfNotifies = 0;
        CachedDataMulti cachedData = new CachedDataMulti(newCache, numberOfNotifies, this.prefix, 1);
        CachedDataMulti.saveData(cachedData, context, appWidgetId);
        return null;
    }

    /**
     * Unread messages get the active mark icon and read ones the plain mark. The value is a
     * resource name, not a resource ID.
     */
    private void setSeenFlag(WidgetDataMulti tmp, GmailMimeMessage gmailMimeMessage)
            throws MessagingException {
        String iconResName;
        if(!gmailMimeMessage.isRead()){
            iconResName = "mark_listdata_active";
        }else {
            iconResName = "mark_listdata";
        }
        tmp.iconResourceName = iconResName;

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }


    /**
     * Linear scan of oldCache that returns the index of the first row with this UID, or -1. newUID
     * must be non-null because equals is called on it.
     */
    public int indexOfUid(String newUID) {
        // need to compare by UID
        int size = this.oldCache.size();
        int ret = -1;
        for (int i = 0; i < size; i++){
            if (newUID.equals(oldCache.get(i).UID)){
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Lists up to maxRead unread and up to maxRead read inbox IDs, downloads each one, and keeps
     * the first maxRead after a reverse sort. For example, with maxRead 5, 3 unread and 12 read
     * IDs are trimmed to 3 and 5, eight messages are downloaded, and five are returned.
     */
    private List<GmailMimeMessage> getAllListMessage(Gmail service, String userId, int maxRead)
            throws IOException, MessagingException  {

        List<GmailMimeMessage> result = new ArrayList<>();
        List<ListedMessage> splitList = new ArrayList<>();
        // The userId argument is not used for listing; "me" names the authenticated account. The
        // later get call does use userId.
        List<ListedMessage> unreadMessageIDs = listMessages(service, "me", "is:unread",
                Arrays.asList("INBOX"), maxRead);
        List<ListedMessage> readMessageIDs = listMessages(service, "me", "is:read",
                Arrays.asList("INBOX"), maxRead);

        cutList(unreadMessageIDs, maxRead);
        cutList(readMessageIDs, maxRead);

        splitList.addAll(unreadMessageIDs);
        splitList.addAll(readMessageIDs);

        for (ListedMessage resultMessage : splitList) {
            Message message =
                    service.users().messages().get(userId, resultMessage.getMessage().getId()).setFormat("raw").execute();
            byte[] emailBytes = Base64.decodeBase64(message.getRaw());
            javax.mail.Session session = javax.mail.Session.getDefaultInstance(new Properties(), null);
            // The read flag comes from the query the ID was listed under, not from the message's
            // labels.
            GmailMimeMessage email = new GmailMimeMessage(session, new ByteArrayInputStream(emailBytes), message.getId(), resultMessage.isRead());
            result.add(email);
        }

        Collections.sort(result, Collections.reverseOrder());
        cutList(result, maxRead);
        return result;

    }


    /**
     * Follows page tokens until a page has no messages or no next token. Only the first request
     * sets maxResults, so the result can be longer than maxResults, and callers trim it. Each ID
     * is tagged as read when the query is exactly "is:read", ignoring case.
     */
    private List<ListedMessage> listMessages(Gmail service, String userId, String query, List<String> labelIds,
                                        long maxResults) throws IOException {
        boolean isRead;
        isRead = "is:read".equalsIgnoreCase(query);


        ListMessagesResponse response = service.users().messages().list(userId).setLabelIds(labelIds).setMaxResults(maxResults).setQ(query).execute();
        List<Message> messages = new ArrayList<>();
        String pageToken = null;
        while (response.getMessages() != null){
            messages.addAll(response.getMessages());
            if (response.getNextPageToken() != null) {
                pageToken = response.getNextPageToken();
            } else {
                break;
            }
            response = service.users().messages().list(userId).setLabelIds(labelIds).setQ(query).setPageToken(pageToken).execute();

        }
        List<ListedMessage> listedMessages = new ArrayList<>();
        for (Message message : messages) {
            listedMessages.add(new ListedMessage(message, isRead));
        }
        return listedMessages;
    }

    /**
     * Removes the tail in place through a subList view, so the caller's list itself is shortened.
     * Lists at or under maxSize are unchanged, and a negative maxSize throws.
     */
    private void cutList(List<?> listBeCut, int maxSize){
        if (listBeCut.size() > maxSize) {
            listBeCut.subList(maxSize, listBeCut.size()).clear();
        }
    }

    /**
     * Counts every unread inbox message by paging through the full listing. The result is 0 when
     * the first page has no messages, and the whole list is held in memory only to take its size.
     */
    private int getUnread(Gmail service, String userId) throws IOException {
        ListMessagesResponse response = service.users().messages().list(userId)
                .setLabelIds(Arrays.asList("INBOX", "UNREAD"))
                .setQ("is:unread")
                .execute();
        List<Message> messages = new ArrayList<>();
        String pageToken = null;
        while (response.getMessages() != null) {
            messages.addAll(response.getMessages());
            if (response.getNextPageToken() != null) {
                pageToken = response.getNextPageToken();
            } else {
                break;
            }
            response = service.users().messages().list(userId).setLabelIds(Arrays.asList("INBOX", "UNREAD"))
                    .setQ("is:unread").setPageToken(pageToken).execute();
        }
        return messages.size();
    }


}
