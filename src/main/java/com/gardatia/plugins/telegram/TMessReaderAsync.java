/*
 * Fetches the latest Telegram chats in the background and replaces one widget's cache with rows
 * built from them. The static isRunning flag is shared by all widgets, so while a read for one
 * widget runs, a request for another is dropped rather than queued.
 */
package com.gardatia.plugins.telegram;

import android.content.Context;
import android.os.AsyncTask;

import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.telegram.entities.Chat;
import com.gardatia.plugins.telegram.handlers.ApiRequester;
import com.gardatia.plugins.telegram.handlers.BaseHandler;
import com.gardatia.plugins.telegram.handlers.ChatsHandler;

import java.util.ArrayList;

import org.drinkless.td.libcore.telegram.TdApi;

/**
 * Reads the latest chats into the widget's "telegram" cache: one row per chat ("name: last
 * message", at its time), the unread messages as the badge. Starts itself unless a read is running.
 */
public class TMessReaderAsync extends AsyncTask<Void, Void, Void> {

    /**
     * Set on the caller's thread in the constructor and cleared at the end of doInBackground;
     * volatile so the clear made on the worker thread is seen by the caller's thread.
     */
    public static volatile boolean isRunning = false;

    private Context mContext;
    private int mAppWidgetId;

    public TMessReaderAsync(Context context, int appWidgetId) {
        // Keeps the application context, so the task does not hold a screen past its life.
        mContext = context.getApplicationContext();
        mAppWidgetId = appWidgetId;
        if (!isRunning) {
            isRunning = true;
            // Uses the thread pool, so the read does not wait behind other AsyncTasks on the
            // serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Asks for up to MAX_CHATS_COUNT chats starting from offset 0.
        BaseHandler handler = ApiRequester.callMethod(new TdApi.GetChats(0, ConfigActivityTelegram.MAX_CHATS_COUNT), new ChatsHandler());
        ArrayList<WidgetDataMulti> rows = new ArrayList<WidgetDataMulti>();
        int unread = 0;
        // With no response, the cache is replaced by a single row showing the session-expired
        // text, with error_code 1 and a count of 0.
        if (handler.getResponse() == null) {
            WidgetDataMulti row = new WidgetDataMulti();
            row.show_time = 0;
            row.res_str = mContext.getString(R.string.error_session_expired);
            row.error_code = 1;
            rows.add(row);
        } else {
            for (Chat chat : (ArrayList<Chat>) handler.getResponse()) {
                WidgetDataMulti row = new WidgetDataMulti();
                // Telegram dates are in seconds and rows use milliseconds, e.g. 1500 becomes
                // 1500000.
                row.data = chat.topMessage.date * 1000L;
                // The text is used only when the message's constructor equals that constant; any
                // other message gives just the name and ": ".
                row.res_str = chat.getChatName() + ": " + (chat.topMessage.message.getConstructor() == 934458430 ?
                        ((TdApi.MessageText) chat.topMessage.message).text : "");
                rows.add(row);
                // The badge is the unread total over all chats returned.
                unread += chat.unreadCount;
            }
        }
        CachedDataMulti.saveData(new CachedDataMulti(rows, unread, SOWTelegramPlugin.PLUGIN_PREFIX, 3), mContext, mAppWidgetId);
        // Cleared only after the save, so no second read starts until this one has written its
        // rows.
        isRunning = false;
        return null;
    }
}
