// A stand-in for TG of the TDLib Java binding: holds the one Client (made once setDir is called) and the updates handler.
package org.drinkless.td.libcore.telegram;

public class TG {
    private static Client client;
    static Client.ResultHandler updatesHandler;

    public static void setDir(String dir) {
        // dir is ignored, unlike TDLib, which keeps its files there.
        if (client == null) client = new Client();
    }

    public static void setUpdatesHandler(Client.ResultHandler handler) {
        updatesHandler = handler;
    }

    public static Client getClientInstance() {
        return client;
    }
}
