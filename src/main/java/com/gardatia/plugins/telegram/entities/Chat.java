/*
 * Wraps a TdApi.Chat and precomputes display data from its type: for a private chat the name and
 * initials come from the user, for a group chat from the title. It also records the small avatar's
 * file ID and, for a local file, its path. For a private chat the constructor registers a User
 * wrapper with UserManager as a side effect. setAvatarPath later records a path and marks the
 * avatar loaded.
 */
package com.gardatia.plugins.telegram.entities;

import com.gardatia.plugins.telegram.UserManager;
import com.gardatia.plugins.telegram.Utils;

import org.drinkless.td.libcore.telegram.TdApi;

public class Chat extends TdApi.Chat {

    private String avatarPath;
    private boolean isAvatarLoaded;
    private String initials;
    private String chatName;
    private boolean isGroup;
    private int avatarId;

    public Chat(TdApi.Chat chat) {
        super(chat.id, chat.topMessage, chat.unreadCount, chat.lastReadInboxMessageId, chat.lastReadOutboxMessageId, chat.notificationSettings, chat.type);

        // Only the two constructor IDs handled here set the fields; any other chat type leaves
        // them at their defaults (null, false, 0).
        switch (chat.type.getConstructor()) {
            case -241270753: {
                TdApi.PrivateChatInfo chatInfo = (TdApi.PrivateChatInfo) chat.type;
                UserManager.getInstance().setUser(new User(chatInfo.user));
                initials = Utils.getInitials(chatInfo.user);
                // An empty name part leaves a stray space, e.g. "Ann" and "" give "Ann ", which
                // getChatName trims to "Ann".
                chatName = chatInfo.user.firstName + " " + chatInfo.user.lastName;
                isGroup = false;
                checkIfAvatarIsLocalFile(chatInfo.user.photoSmall);
            }
            break;
            case 1106069512: {
                TdApi.GroupChatInfo chatInfo = (TdApi.GroupChatInfo) chat.type;
                // Group initials are the first character of the upper-cased title, e.g. "family"
                // gives "F".
                initials = Character.toString(chatInfo.groupChat.title.toUpperCase().charAt(0));
                chatName = chatInfo.groupChat.title;
                isGroup = true;
                checkIfAvatarIsLocalFile(chatInfo.groupChat.photoSmall);
            }
            break;
        }
    }

    /**
     * Any file that is not the local variant is cast to FileEmpty and keeps no path. In both cases
     * isAvatarLoaded starts false and the file ID is kept.
     */
    protected void checkIfAvatarIsLocalFile(TdApi.File avatarFile) {
        if (avatarFile.getConstructor() == -1031104754) {
            TdApi.FileLocal stored = (TdApi.FileLocal) avatarFile;
            avatarPath = stored.path;
            isAvatarLoaded = false;
            avatarId = stored.id;
        } else {
            TdApi.FileEmpty empty = (TdApi.FileEmpty) avatarFile;
            avatarPath = null;
            isAvatarLoaded = false;
            avatarId = empty.id;
        }
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
        this.isAvatarLoaded = true;
    }

    public String getChatName() {
        return chatName.trim();
    }

    public String getInitials() {
        return initials;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public boolean isAvatarLoaded() {
        return isAvatarLoaded;
    }
}
