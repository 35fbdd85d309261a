/*
 * Turns a reply into a Chat wrapper when its constructor ID matches the checked constant, and into
 * null otherwise; reports handler ID 10.
 */
package com.gardatia.plugins.telegram.handlers;

import com.gardatia.plugins.telegram.entities.Chat;

import org.drinkless.td.libcore.telegram.TdApi;

public class ChatHandler extends BaseHandler<Chat> {

    public static final int HANDLER_ID = 10;

    @Override
    public Chat resultHandler(TdApi.TLObject object) {
        if (object.getConstructor() == -437749334) {
            return new Chat((TdApi.Chat) object);
        } else
            return null;
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
