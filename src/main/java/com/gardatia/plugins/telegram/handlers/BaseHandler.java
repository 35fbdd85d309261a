/*
 * Base for TDLib result handlers that record one answer, so a polling thread can read it once
 * hasAnswer turns true. Subclasses only map a result object to T.
 */
package com.gardatia.plugins.telegram.handlers;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

/**
 * Keeps the answer to one request: the error, or the response that resultHandler makes of the
 * result. The answered flag is set last and is volatile, as ApiRequester polls it from another
 * thread.
 */
public abstract class BaseHandler<T> implements Client.ResultHandler {

    private volatile boolean answered;
    private TdApi.Error error;
    private T response;

    @Override
    public void onResult(TdApi.TLObject object) {
        // An object with this constructor number is cast and kept as the error. resultHandler is
        // skipped, so the response stays null.
        if (object.getConstructor() == -994444869) {
            error = (TdApi.Error) object;
        } else {
            response = resultHandler(object);
        }
        answered = true;
    }

    public abstract T resultHandler(TdApi.TLObject object);

    /**
     * Always 0 here.
     */
    public int GetHandlerId() {
        return 0;
    }

    public boolean hasAnswer() {
        return answered;
    }

    public boolean hasErrors() {
        return error != null;
    }

    public TdApi.Error getError() {
        return error;
    }

    public T getResponse() {
        return response;
    }
}
