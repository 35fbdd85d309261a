/*
 * Holds one server message with its id, title, text, URL and integer type, and builds it from a
 * JSON object. Setters return this so parseMessage can chain them.
 */
package com.gardatia.local.utils;

import org.json.JSONObject;

public class Message {
    private String mTitle, mText, mURL;
    private int mType;

    private final String mMessageId;

    public Message(String message_id) {
        mMessageId = message_id;
    }

    public String getURL() {
        return mURL;
    }

    public Message setURL(String URL) {
        mURL = URL;
        return this;
    }
    
    public String getTitle() {
        return mTitle;
    }

    public Message setTitle(String Title) {
        mTitle = Title;
        return this;
    }

    public String getText() {
        return mText;
    }

    public Message setText(String Text) {
        mText = Text;
        return this;
    }
    
    public int getType() {
        return mType;
    }

    public Message setType(int Type) {
        mType = Type;
        return this;
    }

    public String getMessageId() {
        return mMessageId;
    }

    /**
     * Returns null only for a null argument. optString and optInt turn missing keys into empty
     * strings or 0 instead of throwing. The keys mix hyphens and underscores, e.g. "message-id"
     * but "message_text".
     */
    public static Message parseMessage(JSONObject message) {
        Message result = null;
        if (message != null) {
            try {
                result = new Message(message.optString("message-id"))
                    .setURL(message.optString("contact-support-url"))
                    .setType(message.optInt("message-type"))
                    .setText(message.optString("message_text"))
                    .setTitle(message.optString("message_title"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
