/*
 * Refreshes one app widget's e-mail list in the background. It reads the newest inbox messages
 * over POP3 or IMAP through JavaMail, or over Exchange Web Services, and saves them as widget rows
 * through CachedDataMulti. The constructor stores the account settings and, for POP3 or IMAP,
 * builds a JavaMail session. doInBackground then loads the cached rows for the widget id, saves
 * loading rows when no usable cache exists, and dispatches to the reader for the protocol. The
 * readers fill the shared newCache list and numberOfNotifies counter, reuse JavaMail cached rows
 * whose UID matches a message, and save some error rows themselves; doInBackground saves the new
 * rows only when a reader succeeds.
 */
package com.gardatia.plugins.email;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.linkedin.ComparatorWidgetData;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLHandshakeException;

import microsoft.exchange.webservices.data.BasePropertySet;
import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.ExchangeCredentials;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExchangeVersion;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.HttpErrorException;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemView;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.WebCredentials;
import microsoft.exchange.webservices.data.WellKnownFolderName;

/**
 * Only the first widget id passed to execute is used, and the fields hold the state of a single
 * run; an AsyncTask instance can only be executed once.
 */
public class EMailReader extends AsyncTask<Integer, Void, Void> {
    /**
     * Created only for POP3 and IMAP in prepareJavaMailParams, so it stays null for Exchange.
     */
    private Session session;
    /**
     * Store and folder are opened in readJavaMail and closed in its finally block, which also runs
     * after the early returns in the catch blocks.
     */
    private Store store;
    private static final String defPOP = "pop3";
    private Folder folder;
    /**
     * One of "pop3", "pop3s", "imap" or "imaps"; it also forms the middle of every JavaMail
     * property key, e.g. "mail.imaps.port".
     */
    private String javaMailProtocol;
    /**
     * Rows saved by an earlier run, set only when they are real messages; matched rows are removed
     * as they move into newCache, so each cached row is reused at most once.
     */
    private List<WidgetDataMulti> oldCache;
    private String user;
    private String password;
    private String mailhost;
    private Context context;
    private String prefix = null;
    /**
     * Unread count saved with the rows: IMAP takes it from the folder, POP3 and Exchange add one
     * per new row, and the error paths reset it to zero.
     */
    private int numberOfNotifies = 0;
    private static final String defIMAP = "imap";
    private static final String secureIMAP = "imaps";
    /**
     * Chooses the reader in doInBackground; protocols other than POP, IMAP and EXCHANGE_EWS read
     * nothing and save nothing.
     */
    private final ConfigActivityEMail.Protocol mMailProtocol;
    /**
     * Picks https or http for the Exchange URL; for JavaMail, SSL has already been folded into the
     * protocol name.
     */
    private boolean mUseSSL;

    public EMailReader(String login, String password, Context context,
                       int protType, String port, String host, String preference, boolean useSSL,
                       boolean acceptCert) {
        store = null;
        newCache = new ArrayList<WidgetDataMulti>();
        folder = null;
        prefix = null;

        this.user = login;
        this.password = password;
        this.mailhost = host;
        this.context = context;
        prefix = preference;
        // getById maps the stored id to a protocol, while prepareJavaMailParams separately reads 1
        // as IMAP. Only POP and IMAP use port and acceptCert.
        mMailProtocol = ConfigActivityEMail.Protocol.getById(protType);
        if (mMailProtocol== ConfigActivityEMail.Protocol.POP||mMailProtocol== ConfigActivityEMail.Protocol.IMAP){
            prepareJavaMailParams(protType, port, useSSL, acceptCert);
        }
        mUseSSL = useSSL;
    }

    private void prepareJavaMailParams(int protType, String port, boolean useSSL, boolean acceptCert) {
        // protocol type 1 is IMAP, everything else is POP3
        javaMailProtocol = (protType == 1 ? defIMAP
                : defPOP);
        // Appending "s" selects JavaMail's SSL provider, so POP3 over SSL becomes "pop3s" and IMAP
        // over SSL "imaps".
        javaMailProtocol = (useSSL ? javaMailProtocol + "s" : javaMailProtocol);
        // Milliseconds. It is applied below to the read, connection and pool timeouts, so a silent
        // server fails the read instead of blocking the task indefinitely.
        int timeout = 15000;
        Properties props = new Properties();
        if (useSSL && acceptCert) {
            // An accepted certificate leaves the socket to JavaMail, which then trusts this host
            // whatever certificate it shows.
            props.setProperty("mail." + javaMailProtocol + ".ssl.trust", mailhost);
        } else if (useSSL) {
            // Without trust-all, SSL goes through the platform SSLSocketFactory on the given port.
            // Fallback false stops JavaMail from retrying over a plain socket when the SSL
            // connection fails.
            props.put("mail." + javaMailProtocol + ".socketFactory.port", port);
            props.put("mail." + javaMailProtocol + ".socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");

            props.put("mail." + javaMailProtocol
                    + ".socketFactory.fallback", "false");
        }
        // The store protocol must match the name used in the property keys, since JavaMail reads
        // only the keys for the protocol it opens.
        props.setProperty("mail.store.protocol", javaMailProtocol);
        props.setProperty("mail." + javaMailProtocol + ".host", mailhost);
        props.put("mail." + javaMailProtocol + ".auth", "true");
        props.put("mail." + javaMailProtocol + ".port", port);
        props.setProperty("mail." + javaMailProtocol + ".quitwait",
                "false");
        // Non-strict decoding lets MimeUtility decode encoded words that appear inside other text,
        // not only between whitespace.
        props.setProperty("mail.mime.decodetext.strict",
                "false");
        props.setProperty("mail." + javaMailProtocol + ".timeout", ""
                + timeout);
        props.setProperty("mail." + javaMailProtocol
                + ".connectionpooltimeout", "" + timeout);
        props.setProperty("mail." + javaMailProtocol
                + ".connectiontimeout", "" + timeout);
        props.put("mail.debug", "false");
        // getInstance builds a new session from these properties rather than sharing the default
        // session, so settings of different widgets don't mix.
        session = Session.getInstance(props);
    }

    /**
     * Rows built by this run. Readers append to it, and doInBackground hands it to the cache
     * holder only after a successful read.
     */
    private List<WidgetDataMulti> newCache;

    @Override
    protected Void doInBackground(Integer... appWidgetIds) {

        int appWidgetId = appWidgetIds[0];
        CachedDataMulti oldCachedDataMulti = CachedDataMulti
                .getData(prefix, context, appWidgetId);
        boolean oldData = false;
        // A missing, empty or failed cache has nothing to reuse. Loading rows are saved at once so
        // the widget shows progress, and an empty holder is created for the result.
        if (oldCachedDataMulti == null
                || oldCachedDataMulti.getData() == null
                || oldCachedDataMulti.getData().size() == 0
                || oldCachedDataMulti.getData().get(0).error_code != 0) {
            oldData = false;
            List<WidgetDataMulti> list = SOWEMailPlugin.getLoadingDataMulti(context);

            CachedDataMulti loading_data = new CachedDataMulti(
                    list, 0, prefix, 3);
            CachedDataMulti.saveData(loading_data, context, appWidgetId);
            oldCachedDataMulti = new CachedDataMulti(
                    new ArrayList<WidgetDataMulti>(), 0, prefix, 3);
        } else {
            // A cache that still holds the loading row, e.g. from a run that saved it and then
            // returned without saving, is not reused either; only real message rows become
            // oldCache.
            if (context.getString(R.string.loading_message).equals(oldCachedDataMulti.getData().get(0).res_str)
                    || oldCachedDataMulti.getData().get(0).error_code != 0
                    ) {
                oldData = false;
            } else {
                oldCache = oldCachedDataMulti.getData();
                oldData = true;
            }
        }
        int numberOfMessages;
        // The single-row widget reads fewer messages. The same count bounds both the JavaMail
        // range and the Exchange item view.
        if (OfficeWidgetProvider.isAppWidgetId_x1Widget(appWidgetId, context)) {
            numberOfMessages = Constants.MAX_ROWS_X1;
        } else {
            numberOfMessages = Constants.MAX_ROWS;
        }
        boolean readSuccess = false;
        if (mMailProtocol == ConfigActivityEMail.Protocol.EXCHANGE_EWS) {
            readSuccess = readExchangeMail(numberOfMessages, appWidgetId);
        } else if (mMailProtocol == ConfigActivityEMail.Protocol.POP||mMailProtocol == ConfigActivityEMail.Protocol.IMAP){
            readSuccess = readJavaMail(appWidgetId, oldData, numberOfMessages);
        }

        // On failure nothing is saved here: the readers have either saved their own error row or
        // left the cache as it was.
        if (readSuccess) {
            oldCachedDataMulti.setData(newCache);
            // The count is passed before the reset below, so the holder keeps this run's value.
            oldCachedDataMulti.setNumberOfNotify(numberOfNotifies);
            // An empty result still gets one row with the empty-inbox text, so the list isn't
            // blank.
            if (newCache.size() == 0) {
                WidgetDataMulti tmpData = new WidgetDataMulti();
                tmpData.res_str = context.getString(R.string.empty_gmail_log_msg);
                tmpData.show_time = 0;
                newCache.add(tmpData);
            }
            // Cached and new rows were appended in message order; sorting puts them in the
            // comparator's order before saving.
            Collections.sort(newCache, ComparatorWidgetData.instance);
            numberOfNotifies = 0;
            CachedDataMulti.saveData(oldCachedDataMulti, context, appWidgetId);
        }
        return null;
    }

    /**
     * Returns true only when every message in the range became a row. Every failure path returns
     * false, and each catch decides whether an error row is saved.
     */
    private boolean readJavaMail(int appWidgetId, boolean oldData, int numberOfMessages) {
        boolean result = true;
        try {

            Message[] messages;
            try {
                store = session.getStore(javaMailProtocol);
                Log.d(LOG_TAG, "JavaMail store: " + store);
                Log.d(LOG_TAG, "session Properties: " + session.getProperties());
                store.connect(mailhost, user, password);
                folder = store.getFolder("INBOX");
                folder.open(Folder.READ_ONLY);

                int startIndex;

                // The range covers the newest numberOfMessages messages. With 50 messages and a
                // limit of 10, startIndex is 41 and messages 41 to 50 are read; with 5 messages,
                // all of 1 to 5 are read.
                if (folder.getMessageCount() < numberOfMessages) {
                    startIndex = 1;
                } else {
                    startIndex = folder.getMessageCount() - numberOfMessages + 1;
                }

                // Only IMAP has a server-side unread count; for POP3 the count is built per
                // message in setSeenFlag.
                if (javaMailProtocol.equals(defIMAP)
                        || javaMailProtocol.equals(secureIMAP)) {
                    numberOfNotifies = folder.getUnreadMessageCount();
                }
                messages = folder.getMessages(startIndex,
                        folder.getMessageCount());
                // Fetching the UIDs of all messages in one request avoids a server round trip for
                // each message in the loop below.
                FetchProfile fp = new FetchProfile();
                fp.add(UIDFolder.FetchProfileItem.UID);
                folder.fetch(messages, fp);

            } catch (AuthenticationFailedException e) {
                // These two are caught before MessagingException, their superclass, so they keep
                // their own text. Both always overwrite the cache with an error row, even when
                // good cached rows exist.
                result = false;
                e.printStackTrace();
                WidgetDataMulti tmpData = new WidgetDataMulti();
                tmpData.res_str = context
                        .getString(R.string.error_gmail_authentication_failed_message);
                tmpData.error_code = 1;
                newCache.add(tmpData);
                numberOfNotifies = 0;
                CachedDataMulti cachedData = new CachedDataMulti(
                        newCache, numberOfNotifies, prefix,
                        1);
                CachedDataMulti.saveData(cachedData, context, appWidgetId);
                return false;
            } catch (NoSuchProviderException e) {
                result = false;
                e.printStackTrace();
                WidgetDataMulti tmpData = new WidgetDataMulti();
                // This row shows the exception's own text rather than a localized string.
                tmpData.res_str = e.getMessage();
                tmpData.error_code = 1;
                newCache.add(tmpData);
                numberOfNotifies = 0;
                CachedDataMulti cachedData = new CachedDataMulti(
                        newCache, numberOfNotifies, prefix,
                        1);
                CachedDataMulti.saveData(cachedData, context, appWidgetId);
                return false;
            } catch (MessagingException e) {
                result = false;
                e.printStackTrace();
                // With usable cached rows, a connection failure leaves the cache as it was, so the
                // widget keeps showing the last messages.
                if (oldData)
                    return false;
                WidgetDataMulti tmpData = new WidgetDataMulti();
                // JavaMail wraps the socket error as the next exception, which tells a certificate
                // rejection apart from other connection failures.
                if (e.getNextException() instanceof SSLHandshakeException) {
                    tmpData.res_str = context
                            .getString(R.string.email_error_invalid_certificate);
                } else {
                    tmpData.res_str = context
                            .getString(R.string.email_server_connect_failed_message);
                }
                tmpData.error_code = 1;
                newCache.add(tmpData);
                numberOfNotifies = 0;
                CachedDataMulti cachedData = new CachedDataMulti(
                        newCache, numberOfNotifies, prefix,
                        1);
                CachedDataMulti.saveData(cachedData, context, appWidgetId);
                return false;
            } catch (Exception e) {
                // Any other failure returns without saving, so whatever was last saved for the
                // widget stays.
                result = false;
                e.printStackTrace();
                return false;
            }
            for (Message message : messages) {
                try {
                    String seekUID;
                    if (javaMailProtocol.equals(defIMAP)
                            || javaMailProtocol.equals(secureIMAP)) {
                        // The UID identifies a message across runs: IMAP gives a numeric UID,
                        // turned into a string here, and POP3 gives a string UID.
                        seekUID = Long.toString(((IMAPFolder) folder)
                                .getUID(message));
                    } else {
                        seekUID = ((POP3Folder) folder).getUID(message);
                    }

                    int pos;
                    // A message already in the cache keeps its saved row, and only its seen marker
                    // is refreshed.
                    if ((pos = indexOfUid(seekUID)) != -1) {
                        WidgetDataMulti tmp = oldCache.get(pos);
                        setSeenFlag(tmp, message);
                        newCache.add(tmp);
                        // Removing the row stops later lookups from matching it twice and shortens
                        // the scan for the next message.
                        oldCache.remove(tmp);
                    } else {
                        WidgetDataMulti dataMulti = new WidgetDataMulti();
                        dataMulti.multiline_res_str = new String[2];
                        Date date = message.getSentDate();
                        // When the Date header is missing, the received date is used instead.
                        // POP3 has no received date, so there the time of this read is used.
                        if (date == null) {
                            date = message.getReceivedDate();
                        }
                        if (date == null) {
                            date = new Date();
                        }
                        // The time in milliseconds is added to data, which setSeenFlag compares
                        // with the clock for POP3.
                        dataMulti.data += date.getTime();
                        dataMulti.UID = seekUID;

                        StringBuilder sb = new StringBuilder();
                        // Only the first From address is shown.
                        Address sender = message.getFrom()[0];

                        // This is called after data holds the date, which the POP3 age check
                        // needs.
                        setSeenFlag(dataMulti, message);

                        // The display name is preferred, with the bare address as fallback. From a
                        // "<" on, the text is cut together with the character before it, so "Team
                        // News <news@host>" becomes "Team News: ".
                        sb.append(((InternetAddress) sender).getPersonal() == null ? ((InternetAddress) sender)
                                .getAddress()
                                : ((InternetAddress) sender).getPersonal());
                        if (sb.substring(0).contains("<")) {
                            dataMulti.multiline_res_str[0] = sb.substring(0, sb.indexOf("<") - 1)
                                    + ": ";
                        } else {
                            dataMulti.multiline_res_str[0] = sb + ": ";
                        }
                        String subj = message.getSubject();
                        // Subjects still holding MIME encoded words ("=?") are decoded here.
                        // Spaces are first turned into "=20" so that a space inside a Q-encoded
                        // word is decoded as a space instead of splitting the word.
                        if((null!=subj)&&(subj.contains("=?"))){
                            subj = subj.replace(" ", "=20");
                            subj = MimeUtility.decodeText(subj);
                        }
                        // A message without a subject gets a localized placeholder.
                        if (subj != null) {
                            dataMulti.multiline_res_str[1] = subj;
                        } else {
                            dataMulti.multiline_res_str[1] = context.getResources()
                                    .getString(R.string.error_empty_mail_subject);
                        }
                        newCache.add(dataMulti);
                    }
                } catch (Exception e) {
                    // One failing message aborts the whole read, and nothing from this run is
                    // saved. Without usable cached messages an error row replaces the loading row.
                    e.printStackTrace();
                    if (!oldData)
                        saveErrorRow(R.string.unknown_error, appWidgetId);
                    return false;
                }
            }
        } finally {
            // Both branches close the folder without expunging and then the store. They differ
            // only in that IMAP close errors are dropped silently, while POP3 close errors are
            // logged.
            if (javaMailProtocol.equals(defIMAP)
                    || javaMailProtocol.equals(secureIMAP)) {
                try {
                    if (folder != null && folder.isOpen()) {
                        folder.close(false);
                    }
                    if (store != null && store.isConnected()) {
                        store.close();
                    }
                } catch (MessagingException e) {
                }
            }else {
                try {
                    if (folder != null && folder.isOpen()) {
                        folder.close(false);
                    }

                    if (store != null && store.isConnected()) {
                        store.close();
                    }
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns true for an empty inbox and after rows are built. An HTTP error saves a
     * status-specific error row, any other failure saves a connection error row, and both return
     * false.
     */
    private boolean readExchangeMail(int numberOfMessages, int appWidgetId) {
        boolean result = true;
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2007_SP1);
        ExchangeCredentials credentials = new WebCredentials(user, password);
        service.setCredentials(credentials);
        try {
            // The endpoint is the fixed /EWS/Exchange.asmx path on mailhost, with the scheme
            // chosen by mUseSSL.
            URI uri = new URI((mUseSSL? "https://": "http://") + mailhost + "/EWS/Exchange.asmx");
            service.setUrl(uri);
        } catch (URISyntaxException e) {
            // A host that doesn't form a valid URI is only logged here, and the search below is
            // still attempted.
            e.printStackTrace();
        }

        // Limits the search to numberOfMessages items, matching the JavaMail range.
        ItemView view = new ItemView(numberOfMessages);

        try {
            FindItemsResults<Item> findResults = service.findItems(
                    WellKnownFolderName.Inbox, view);
            // An empty inbox succeeds with no rows, and doInBackground then adds the empty-inbox
            // row.
            if (findResults.getTotalCount() == 0) {
                return true;
            } else {
                // Loads first-class properties for all found items in one batch call before they
                // are read below.
                service.loadPropertiesForItems(findResults.getItems(),
                        new PropertySet(BasePropertySet.FirstClassProperties));
            }
            for (Item item : findResults.getItems()) {
                // Items that aren't EmailMessage get no row. Exchange rows get no UID and cached
                // rows aren't reused, so each run rebuilds every row.
                if (item instanceof EmailMessage) {
                    EmailMessage message = (EmailMessage) item;
                    WidgetDataMulti dataMulti = new WidgetDataMulti();
                    dataMulti.multiline_res_str = new String[2];
                    // Uses the received time, unlike the JavaMail reader, which prefers the sent
                    // date.
                    dataMulti.data = message.getDateTimeReceived().getTime();
                    StringBuilder sb = new StringBuilder();
                    // Unread messages get the active marker and add to the count; read ones keep
                    // the row's default icon.
                    if (!message.getIsRead()) {
                        dataMulti.iconResourceName = "mark_listdata_active";
                        numberOfNotifies++;
                    }
                    // Sender and subject handling matches the JavaMail reader.
                    sb.append(message.getSender().getName() == null ? message.getSender()
                            .getAddress() : message.getSender().getName());
                    if (sb.substring(0).contains("<")) {
                        dataMulti.multiline_res_str[0] = sb.substring(0, sb.indexOf("<") - 1)
                                + ": ";
                    } else {
                        dataMulti.multiline_res_str[0] = sb + ": ";
                    }
                    String subj = message.getSubject();
                    if((null!=subj)&&(subj.contains("=?"))){
                        subj = subj.replace(" ", "=20");
                        subj = MimeUtility.decodeText(subj);
                    }
                    if (subj != null) {
                        dataMulti.multiline_res_str[1] = subj;
                    } else {
                        dataMulti.multiline_res_str[1] = context.getResources()
                                .getString(R.string.error_empty_mail_subject);
                    }
                    newCache.add(dataMulti);
                }

            }
        } catch (HttpErrorException e) {
            result = false;
            e.printStackTrace();
            WidgetDataMulti tmpData = new WidgetDataMulti();
            int errorId;
            // The HTTP status picks the message: 401 credentials, 403 forbidden, 500 server error,
            // and anything else unknown.
            switch (e.getHttpErrorCode()) {
                case 401:
                    errorId=R.string.error_gmail_authentication_failed_message;
                    break;
                case 403:
                    errorId=R.string.error_exchange_protocol_forbidden;
                    break;
                case 500:
                    errorId=R.string.error_exchange_internal_server;
                    break;
                default:
                    errorId=R.string.unknown_error;
            }
            tmpData.res_str=context.getString(
                    errorId);
            tmpData.error_code = 1;
            newCache.add(tmpData);
            numberOfNotifies = 0;
            CachedDataMulti cachedData = new CachedDataMulti(
                    newCache, numberOfNotifies, prefix,
                    1);
            CachedDataMulti.saveData(cachedData, context, appWidgetId);

        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            // Any other failure, e.g. a network error, also replaces the rows with an error row.
            saveErrorRow(R.string.email_server_connect_failed_message, appWidgetId);
        }
        return result;
    }

    /**
     * Replaces the rows read so far with one error row showing messageId and saves it with no
     * unread count.
     */
    private void saveErrorRow(int messageId, int appWidgetId) {
        WidgetDataMulti errorRow = new WidgetDataMulti();
        errorRow.res_str = context.getString(messageId);
        errorRow.error_code = 1;
        newCache.clear();
        newCache.add(errorRow);
        numberOfNotifies = 0;
        // The error row is saved here because the caller then returns false, and doInBackground
        // saves nothing after a failed read.
        CachedDataMulti.saveData(new CachedDataMulti(newCache, numberOfNotifies, prefix, 1), context, appWidgetId);
    }

    /**
     * For IMAP only the marker is set, since the unread count came from the folder. For POP3 both
     * the marker and numberOfNotifies depend on message age, so data must already hold the date.
     */
    private void setSeenFlag(WidgetDataMulti tmp, Message message) throws MessagingException {
        if (javaMailProtocol.equals(defIMAP)
                || javaMailProtocol.equals(secureIMAP)) {
            tmp.iconResourceName = message.isSet(Flags.Flag.SEEN)
                    ? "mark_listdata"
                    : "mark_listdata_active";
        } else {
            // POP3 has no seen flag: messages from the last hour count as new
            if (System.currentTimeMillis()
                    - (tmp.data) <= Constants.UNREAD_TIME_POP3) {
                // Cached rows keep their saved time, so on a later run a message loses its new
                // marker once it is older than UNREAD_TIME_POP3.
                tmp.iconResourceName = "mark_listdata_active";
                numberOfNotifies++;
            } else {
                tmp.iconResourceName = "mark_listdata";
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    /**
     * Scans the cached rows linearly for the first whose UID equals seekUID. Returns -1 when
     * nothing matches or when no cache was loaded.
     */
    public int indexOfUid(String seekUID) {
        int pos = -1;
        if (oldCache == null)
            return pos;
        int count = oldCache.size();
        for (int i = 0; i < count; i++) {
            if (seekUID.equals(oldCache.get(i).UID)) {
                return i;
            }
        }
        return pos;
    }

    /**
     * Tag for the JavaMail debug logs in readJavaMail.
     */
    private static final String LOG_TAG = EMailReader.class.getSimpleName();
}
