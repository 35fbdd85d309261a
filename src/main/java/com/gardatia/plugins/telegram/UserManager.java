/*
 * A lazily created, process-wide cache of Telegram users, filled on demand through API requests.
 * getMe and getUser ask the server only on a cache miss and keep the answer; resetInstance lets
 * the next getInstance start with an empty cache.
 */
package com.gardatia.plugins.telegram;

import com.gardatia.plugins.telegram.entities.User;
import com.gardatia.plugins.telegram.handlers.ApiRequester;
import com.gardatia.plugins.telegram.handlers.BaseHandler;
import com.gardatia.plugins.telegram.handlers.UserInfoHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.drinkless.td.libcore.telegram.TdApi;

/**
 * Caches the signed-in user and the users met in chats; resetInstance drops them all.
 */
public class UserManager {

    private static UserManager instance;

    /**
     * A concurrent map, so getUser and setUser can be called from different threads; a later put
     * for the same id replaces the earlier entry.
     */
    private final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
    /**
     * Kept after the first successful getMe; a failed request leaves it null, so the next call
     * asks again.
     */
    private User me;

    public static synchronized UserManager getInstance() {
        if (instance == null)
            instance = new UserManager();
        return instance;
    }

    public static synchronized void resetInstance() {
        // Callers that still hold the old object keep its cached users; only later getInstance
        // calls get a new, empty one.
        instance = null;
    }

    public User getMe() throws TelegramException {
        if (me == null)
            me = new User(request(new TdApi.GetMe()));
        return me;
    }

    public TdApi.User getUser(int userId) throws TelegramException {
        User user = users.get(userId);
        if (user == null) {
            user = new User(request(new TdApi.GetUser(userId)));
            setUser(user);
        }
        return user;
    }

    public void setUser(User user) {
        users.put(user.id, user);
    }

    private TdApi.User request(TdApi.TLFunction method) throws TelegramException {
        BaseHandler handler = ApiRequester.callMethod(method, new UserInfoHandler());
        if (handler.getResponse() == null)
            throw new TelegramException(handler.hasErrors() ? handler.getError().text : "no answer");
        return (TdApi.User) handler.getResponse();
    }
}
