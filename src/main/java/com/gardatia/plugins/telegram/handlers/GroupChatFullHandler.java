/*
 * Passes the reply through as a TdApi.GroupChatFull when its constructor ID matches the checked
 * constant, else returns null; reports handler ID 11.
 */
package com.gardatia.plugins.telegram.handlers;

import org.drinkless.td.libcore.telegram.TdApi;

public class GroupChatFullHandler extends BaseHandler<TdApi.GroupChatFull> {

    public static final int HANDLER_ID = 11;

    @Override
    public TdApi.GroupChatFull resultHandler(TdApi.TLObject object) {
        if (object.getConstructor() == 296037107) {
            return (TdApi.GroupChatFull)object;
        } else
            return null;
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
