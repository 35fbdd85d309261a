/*
 * Shared helpers for the Telegram plugin: one private preferences file for plugin state, and
 * initials built from a TdApi user's names.
 */
package com.gardatia.plugins.telegram;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.drinkless.td.libcore.telegram.TdApi;

public class Utils {

    /**
     * One file for the whole plugin: the login flag and the user's name.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("TelegramPlugin", Context.MODE_PRIVATE);
    }

    /**
     * First letters of the first and last name, upper case; an empty part adds nothing.
     */
    public static String getInitials(TdApi.User user) {
        String initials = "";
        if (!TextUtils.isEmpty(user.firstName))
            initials += user.firstName.charAt(0);
        if (!TextUtils.isEmpty(user.lastName))
            initials += user.lastName.charAt(0);
        // For example, first name "ada" and last name "lovelace" give "AL"; both names empty give
        // an empty string.
        return initials.toUpperCase();
    }
}
