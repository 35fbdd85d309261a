/*
 * Maps a reply to WaitSetCode or WaitSetName using the same constructor IDs as GetStateHandler,
 * and to null for any other reply; reports handler ID 4.
 */
package com.gardatia.plugins.telegram.handlers;

import org.drinkless.td.libcore.telegram.TdApi;

public class SetPhoneNumberHandler extends BaseHandler<Enums.StatesEnum> {

    public static final int HANDLER_ID = 4;

    @Override
    public Enums.StatesEnum resultHandler(TdApi.TLObject object) {
        return (object.getConstructor() == -1766178971 ? Enums.StatesEnum.WaitSetCode :
                        object.getConstructor() == -755728973 ? Enums.StatesEnum.WaitSetName : null);
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
