// A stand-in for Client of the TDLib Java binding (the Telegram service): signs in the accounts the run
// gives it (phone number, then the code it "sends" by SMS) and serves their chats and users, answering
// each request at once inside send(); receive() delivers a new message to the updates handler.
package org.drinkless.td.libcore.telegram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Client {
    public interface ResultHandler {
        void onResult(TdApi.TLObject object);
    }

    /** Accounts by phone number ("+" and digits); chats of the signed-in account. */
    public final Map<String, TdApi.User> accounts = new HashMap<>();
    public final List<TdApi.Chat> chats = new ArrayList<>();
    /** The code sent by SMS for the last phone number set; three wrong tries at it bring a wait. */
    public String sentCode;
    private TdApi.User pending, me;
    private int failures;
    private long floodUntil;

    public void send(TdApi.TLFunction function, ResultHandler handler) {
        handler.onResult(answer(function));
    }

    private synchronized TdApi.TLObject answer(TdApi.TLFunction f) {
        if (f instanceof TdApi.AuthSetPhoneNumber) {
            pending = accounts.get(((TdApi.AuthSetPhoneNumber) f).phoneNumber);
            if (pending == null) return new TdApi.Error(400, "PHONE_NUMBER_INVALID");
            sentCode = String.valueOf(10000 + new Random().nextInt(90000));
            failures = 0;
            floodUntil = 0;
        } else if (f instanceof TdApi.AuthSetCode) {
            String code = ((TdApi.AuthSetCode) f).code;
            long wait = floodUntil - System.currentTimeMillis();
            if (wait > 0) return new TdApi.Error(420, "FLOOD_WAIT_" + (wait + 999) / 1000);
            if (code.isEmpty()) return new TdApi.Error(400, "PHONE_CODE_EMPTY");
            if (pending == null || !code.equals(sentCode)) {
                if (++failures % 3 == 0) floodUntil = System.currentTimeMillis() + 60000;
                return new TdApi.Error(400, "PHONE_CODE_INVALID");
            }
            me = pending;
        } else if (f instanceof TdApi.AuthReset) {
            me = pending = null;
        } else if (!(f instanceof TdApi.AuthGetState)) {
            return me == null ? new TdApi.Error(401, "UNAUTHORIZED") : query(f);
        }
        return me != null ? new TdApi.AuthStateOk() : pending != null ? new TdApi.AuthStateWaitSetCode() : new TdApi.AuthStateWaitSetPhoneNumber();
    }

    private TdApi.TLObject query(TdApi.TLFunction f) {
        if (f instanceof TdApi.GetMe) return me;
        if (f instanceof TdApi.GetChats) {
            TdApi.GetChats g = (TdApi.GetChats) f;
            List<TdApi.Chat> sorted = new ArrayList<>(chats);
            sorted.sort((a, b) -> b.topMessage.date - a.topMessage.date);
            List<TdApi.Chat> page = sorted.subList(Math.min(g.offset, sorted.size()), Math.min(g.offset + g.limit, sorted.size()));
            return new TdApi.Chats(page.toArray(new TdApi.Chat[0]));
        }
        int id = ((TdApi.GetUser) f).userId;
        for (TdApi.Chat chat : chats)
            if (chat.type instanceof TdApi.PrivateChatInfo && ((TdApi.PrivateChatInfo) chat.type).user.id == id)
                return ((TdApi.PrivateChatInfo) chat.type).user;
        return new TdApi.Error(400, "USER_ID_INVALID");
    }

    /** A new message arrives: it becomes its chat's last message, unread, and goes to the updates handler. */
    public void receive(TdApi.Message message) {
        synchronized (this) {
            for (TdApi.Chat chat : chats)
                if (chat.id == message.chatId) {
                    chat.topMessage = message;
                    chat.unreadCount++;
                }
        }
        if (TG.updatesHandler != null) TG.updatesHandler.onResult(new TdApi.UpdateNewMessage(message));
    }
}
