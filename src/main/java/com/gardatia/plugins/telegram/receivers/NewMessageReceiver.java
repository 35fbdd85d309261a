/*
 * Handles a broadcast about a new chat message by reading the chat id, sender id and serialized
 * message content from the intent, and drops it if the content cannot be read or is not a
 * TdApi.MessageContent. It then looks up the sender through UserManager and branches on the
 * content's constructor. Finally it zeroes every stored last-updated time in the Telegram
 * preferences and asks OfficeWidgetProvider to fetch counters again.
 */
package com.gardatia.plugins.telegram.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gardatia.OfficeWidgetProvider;
import com.gardatia.plugins.telegram.ConfigActivityTelegram;
import com.gardatia.plugins.telegram.TelegramException;
import com.gardatia.plugins.telegram.UserManager;

import org.drinkless.td.libcore.telegram.TdApi;

public class NewMessageReceiver extends BroadcastReceiver {

    private static int NOTIFY_ID=696969;

    @Override
    public void onReceive(Context context, Intent intent) {
        //extract our message from intent
        long chatId = intent.getLongExtra("chatId",0);
        int fromId = intent.getIntExtra("fromId",0);
        Object extra;
        try {
            // Reading a serializable extra can throw while unparceling; the broadcast is then
            // dropped silently.
            extra = intent.getSerializableExtra("message");
        } catch (RuntimeException e) {
            return;
        }
        // instanceof is also false for null, so a missing "message" extra ends here too.
        if (!(extra instanceof TdApi.MessageContent)) {
            return;
        }
        TdApi.MessageContent msg = (TdApi.MessageContent) extra;
        try {
            // A TelegramException is only logged; the widget refresh below still runs.
            TdApi.User user = UserManager.getInstance().getUser(fromId);
        } catch (TelegramException e) {
            e.printStackTrace();
        }
        switch (msg.getConstructor()) {
            // text message
            case 934458430:
                String text = ((TdApi.MessageText)msg).text;
                break;
            default:
                break;
        }
        // Every widget reads its chats again.
        SharedPreferences config = context.getSharedPreferences(ConfigActivityTelegram.PREFS_NAME, 0);
        SharedPreferences.Editor editor = config.edit();
        // Only keys with this prefix are set to 0; other keys in the file are left as they are.
        for (String key : config.getAll().keySet())
            if (key.startsWith("OWP-Telegram-LastUpdatedTime-"))
                editor.putLong(key, 0);
        editor.apply();
        // apply() updates the in-memory preferences at once, so the provider sees the zeroed times
        // even before they reach disk.
        context.sendBroadcast(new Intent(context, OfficeWidgetProvider.class).setAction(OfficeWidgetProvider.ACTION_WIDGET_GET_COUNTERS));
    }
}
