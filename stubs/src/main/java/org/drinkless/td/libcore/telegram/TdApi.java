// A stand-in for TdApi of the TDLib Java binding: only the types, fields and constructor ids the app uses.
package org.drinkless.td.libcore.telegram;

import java.io.Serializable;

public class TdApi {
    public abstract static class TLObject implements Serializable {
        private final int constructor;

        TLObject(int constructor) {
            this.constructor = constructor;
        }

        public int getConstructor() {
            return constructor;
        }

        @Override
        public String toString() {
            // TDLib prints every field of the object; this prints only the class name and
            // constructor id.
            return getClass().getSimpleName() + "#" + constructor;
        }
    }

    public abstract static class TLFunction extends TLObject {
        TLFunction() {
            // Every function reports constructor 0 here, unlike TDLib, where each function type
            // has its own id.
            super(0);
        }
    }

    public static class AuthGetState extends TLFunction {
    }

    public static class AuthReset extends TLFunction {
    }

    public static class AuthSetPhoneNumber extends TLFunction {
        public String phoneNumber;

        public AuthSetPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    public static class AuthSetCode extends TLFunction {
        public String code;

        public AuthSetCode(String code) {
            this.code = code;
        }
    }

    public static class GetMe extends TLFunction {
    }

    public static class GetUser extends TLFunction {
        public int userId;

        public GetUser(int userId) {
            this.userId = userId;
        }
    }

    public static class GetChats extends TLFunction {
        public int offset, limit;

        public GetChats(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }
    }

    public static class AuthStateOk extends TLObject {
        public AuthStateOk() {
            super(1930944507);
        }
    }

    public static class AuthStateWaitSetCode extends TLObject {
        public AuthStateWaitSetCode() {
            super(-1766178971);
        }
    }

    public static class AuthStateWaitSetPhoneNumber extends TLObject {
        public AuthStateWaitSetPhoneNumber() {
            super(-76895276);
        }
    }

    public static class Error extends TLObject {
        public int code;
        public String text;

        public Error(int code, String text) {
            super(-994444869);
            this.code = code;
            this.text = text;
        }
    }

    public static class User extends TLObject {
        public int id;
        public String firstName, lastName, username, phoneNumber;
        public UserStatus status;
        public File photoSmall, photoBig;
        public LinkState myLink, foreignLink;

        public User(int id, String firstName, String lastName, String username, String phoneNumber, UserStatus status,
                    File photoSmall, File photoBig, LinkState myLink, LinkState foreignLink) {
            super(-1042736918);
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = username;
            this.phoneNumber = phoneNumber;
            this.status = status;
            this.photoSmall = photoSmall;
            this.photoBig = photoBig;
            this.myLink = myLink;
            this.foreignLink = foreignLink;
        }
    }

    public static class UserStatus {
    }

    public static class LinkState {
    }

    public static class NotificationSettings {
    }

    public abstract static class File extends TLObject {
        public int id;

        File(int constructor, int id) {
            super(constructor);
            this.id = id;
        }
    }

    public static class FileLocal extends File {
        public String path;

        public FileLocal(int id, String path) {
            super(-1031104754, id);
            this.path = path;
        }
    }

    public static class FileEmpty extends File {
        public FileEmpty(int id) {
            // Reports constructor 0, unlike TDLib, where FileEmpty has its own id.
            super(0, id);
        }
    }

    public abstract static class ChatInfo extends TLObject {
        ChatInfo(int constructor) {
            super(constructor);
        }
    }

    public static class PrivateChatInfo extends ChatInfo {
        public User user;

        public PrivateChatInfo(User user) {
            super(-241270753);
            this.user = user;
        }
    }

    public static class GroupChat {
        public String title;
        public File photoSmall;

        public GroupChat(String title, File photoSmall) {
            this.title = title;
            this.photoSmall = photoSmall;
        }
    }

    public static class GroupChatInfo extends ChatInfo {
        public GroupChat groupChat;

        public GroupChatInfo(GroupChat groupChat) {
            super(1106069512);
            this.groupChat = groupChat;
        }
    }

    public static class GroupChatFull extends TLObject {
        GroupChatFull() {
            super(296037107);
        }
    }

    public static class Chat extends TLObject {
        public long id;
        public Message topMessage;
        public int unreadCount, lastReadInboxMessageId, lastReadOutboxMessageId;
        public NotificationSettings notificationSettings;
        public ChatInfo type;

        public Chat(long id, Message topMessage, int unreadCount, int lastReadInboxMessageId, int lastReadOutboxMessageId,
                    NotificationSettings notificationSettings, ChatInfo type) {
            super(-437749334);
            this.id = id;
            this.topMessage = topMessage;
            this.unreadCount = unreadCount;
            this.lastReadInboxMessageId = lastReadInboxMessageId;
            this.lastReadOutboxMessageId = lastReadOutboxMessageId;
            this.notificationSettings = notificationSettings;
            this.type = type;
        }
    }

    public static class Chats extends TLObject {
        public Chat[] chats;

        public Chats(Chat[] chats) {
            super(-203185581);
            this.chats = chats;
        }
    }

    public abstract static class MessageContent extends TLObject {
        MessageContent(int constructor) {
            super(constructor);
        }
    }

    public static class MessageText extends MessageContent {
        public String text;

        public MessageText(String text) {
            super(934458430);
            this.text = text;
        }
    }

    public static class Message extends TLObject {
        public int fromId, date;
        public long chatId;
        public MessageContent message;

        public Message(int fromId, long chatId, int date, MessageContent message) {
            super(274269903);
            this.fromId = fromId;
            this.chatId = chatId;
            this.date = date;
            this.message = message;
        }
    }

    public static class Messages extends TLObject {
        public Message[] messages;

        Messages() {
            super(-1942796183);
        }
    }

    public static class UpdateNewMessage extends TLObject {
        public Message message;

        public UpdateNewMessage(Message message) {
            super(-563105266);
            this.message = message;
        }
    }
}
