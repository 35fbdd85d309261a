/*
 * Passes the reply through as a TdApi.Message when its constructor ID matches the checked
 * constant, else returns null; reports handler ID 12.
 */
package com.gardatia.plugins.telegram.handlers;

import org.drinkless.td.libcore.telegram.TdApi;

public class MessageHandler extends BaseHandler<TdApi.Message> {

    public static final int HANDLER_ID = 12;

    @Override
    public TdApi.Message resultHandler(TdApi.TLObject object) {
        if (object.getConstructor() == 274269903) {
            return (TdApi.Message)object;
        } else
            return null;
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
