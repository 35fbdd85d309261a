/*
 * Converts a TdApi.Chats reply into a list of Chat wrappers, one per entry in the same order, and
 * reports handler ID 7.
 */
package com.gardatia.plugins.telegram.handlers;

import com.gardatia.plugins.telegram.entities.Chat;

import java.util.ArrayList;

import org.drinkless.td.libcore.telegram.TdApi;

public class ChatsHandler extends BaseHandler<ArrayList<Chat>> {

    public static final int HANDLER_ID = 7;

    @Override
    public ArrayList<Chat> resultHandler(TdApi.TLObject object) {
        // The list stays null for a reply of another type, while a matching reply with no chats
        // gives an empty list.
        ArrayList<Chat> chatsList = null;
        if (object.getConstructor() == -203185581) {
            chatsList = new ArrayList<Chat>();
            for (TdApi.Chat chat : ((TdApi.Chats) object).chats) {
                chatsList.add(new Chat(chat));
            }
        }
        return chatsList;
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
