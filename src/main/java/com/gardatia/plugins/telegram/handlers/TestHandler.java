/*
 * Logs every object it receives and rebroadcasts new-message updates as Intents with the
 * NEW_MESSAGE action, carrying the chat ID, sender ID and message content as extras. It needs a
 * Context for sendBroadcast and returns null as its result for every object.
 */
package com.gardatia.plugins.telegram.handlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.drinkless.td.libcore.telegram.TdApi;

public class TestHandler extends BaseHandler<TestHandler> {

    public static final String TAG = TestHandler.class.toString();

    /**
     * Action strings start with Class.toString(), giving "class
     * com.gardatia.plugins.telegram.handlers.TestHandler:FILE_DOWNLOADED".
     */
    public static final String FILE_DOWNLOADED = TAG.concat(":FILE_DOWNLOADED");

    public static final String NEW_MESSAGE = TAG.concat(":NEW_MESSAGE");

    private Context mContext;

    public TestHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public TestHandler resultHandler(TdApi.TLObject object) {
        Log.d("test", object.toString());
        // Only the constructor ID cast to UpdateNewMessage is acted on; every other object is only
        // logged.
        switch (object.getConstructor()) {
            case -563105266:
                TdApi.UpdateNewMessage newMessage = (TdApi.UpdateNewMessage) object;
                Intent intent = new Intent(NEW_MESSAGE);
                // Receivers read these extras by the keys "chatId", "fromId" and "message".
                intent.putExtra("chatId", newMessage.message.chatId).putExtra("fromId", newMessage.message.fromId)
                        .putExtra("message", newMessage.message.message);
                mContext.sendBroadcast(intent);
                break;
        }
        return null;
    }
}
