/*
 * Maps a reply to one of the four StatesEnum values by comparing its constructor ID with four
 * constants, logging the ID first; reports handler ID 2.
 */
package com.gardatia.plugins.telegram.handlers;

import android.util.Log;

import org.drinkless.td.libcore.telegram.TdApi;

public class GetStateHandler extends BaseHandler<Enums.StatesEnum> {

    public static final int HANDLER_ID = 2;

    @Override
    public Enums.StatesEnum resultHandler(TdApi.TLObject object) {
        Log.d("object constructor", Long.toString(object.getConstructor()));
        // The comparisons run in order and fall through to null for any other constructor, so
        // callers must expect a null state.
        return (object.getConstructor() == 1930944507 ? Enums.StatesEnum.OK :
                        object.getConstructor() == -1766178971 ? Enums.StatesEnum.WaitSetCode :
                                object.getConstructor() == -755728973 ? Enums.StatesEnum.WaitSetName :
                                        object.getConstructor() == -76895276 ? Enums.StatesEnum.WaitSetPhoneNumber:
                                                null);
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
