/*
 * Reports handler ID 1 and yields no result value: resultHandler returns null for every reply.
 */
package com.gardatia.plugins.telegram.handlers;

import org.drinkless.td.libcore.telegram.TdApi;

public class DownloadFileHandler extends BaseHandler<Void> {

    public static final int HANDLER_ID = 1;

    @Override
    public Void resultHandler(TdApi.TLObject object) {
        return null;
    }

    @Override
    public int GetHandlerId() {
        return HANDLER_ID;
    }
}
