/*
 * Accepts any reply and yields null; no handler ID is defined here.
 */
package com.gardatia.plugins.telegram.handlers;

import org.drinkless.td.libcore.telegram.TdApi;

public class EmptyHandler extends BaseHandler<Void> {

    @Override
    public Void resultHandler(TdApi.TLObject object) {
        return null;
    }
}
