/*
 * Copies the messages of a TdApi.Messages reply into a LinkedList in their original order and
 * reports handler ID 9.
 */
package com.gardatia.plugins.telegram.handlers;

import java.util.LinkedList;

import org.drinkless.td.libcore.telegram.TdApi;

public class MessagesHandler extends BaseHandler<LinkedList<TdApi.Message>> {

    public static final int HANDLER_ID = 9;

    @Override
    public LinkedList<TdApi.Message> resultHandler(TdApi.TLObject object) {
        // Null marks a reply of another type, while a matching reply with no messages gives an
        // empty list.
        LinkedList<TdApi.Message> newMessagesList = null;

        if (object.getConstructor() == -1942796183) {
            newMessagesList = new LinkedList<TdApi.Message>();

            for (TdApi.Message message : ((TdApi.Messages) object).messages) {
                newMessagesList.add(message);
            }
        }

        return newMessagesList;
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
