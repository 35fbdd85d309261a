/*
 * Yields StatesEnum.OK when the reply's constructor ID is the one GetStateHandler also maps to OK,
 * and null for anything else; reports handler ID 3.
 */
package com.gardatia.plugins.telegram.handlers;

import org.drinkless.td.libcore.telegram.TdApi;

public class SetCodeHandler extends BaseHandler<Enums.StatesEnum> {

    public static final int HANDLER_ID = 3;

    @Override
    public Enums.StatesEnum resultHandler(TdApi.TLObject object) {
        return (object.getConstructor() == 1930944507 ? Enums.StatesEnum.OK : null);
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
