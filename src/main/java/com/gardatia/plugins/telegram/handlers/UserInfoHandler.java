/*
 * Passes the reply through as a TdApi.User when its constructor ID matches the checked constant,
 * else returns null; reports handler ID 6.
 */
package com.gardatia.plugins.telegram.handlers;

import org.drinkless.td.libcore.telegram.TdApi;

public class UserInfoHandler extends BaseHandler<TdApi.User> {

    public static final int HANDLER_ID = 6;

    @Override
    public TdApi.User resultHandler(TdApi.TLObject object) {
        if (object.getConstructor() == -1042736918) {
            return (TdApi.User)object;
        } else
            return null;
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
