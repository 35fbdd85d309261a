/*
 * Moves one email instance's stored settings from keys ending in one number to keys ending in
 * another, then stamps the preferences with the new version code. The ten settings are each copied
 * to the target key and removed from the source key, but only when the stored version is below
 * 250. The version stamp is written on every call, so the same preferences are not migrated again
 * until the version code rises.
 */
package com.gardatia.plugins.email;

import android.content.Context;
import android.content.SharedPreferences;

public class EmailSharedPreferenceUpdater {
    public static void onUpgrade(Context context, SharedPreferences prefs,
                                 int sourceInstanceNumber, int targetInstanceNumber, int oldVersion, int newVersion) {
        // Older versions stored the settings under the widget id; move them to the instance number keys.
        // When both numbers are the same the keys are already in place, and moving them would remove them.
        if (oldVersion < 250 && sourceInstanceNumber != targetInstanceNumber) {
            // All puts and removes share one editor and one apply, so the move lands as a single
            // change. A missing string setting reads as null, and putString with null removes the
            // target key, so an absent email, password or host stays absent. The other settings
            // get their listed defaults written instead, for example SSL true and protocol 0.
            prefs.edit().
                    putString(String.format("OWP-EMail-aEmail-%d", targetInstanceNumber), prefs.getString(String.format("OWP-EMail-aEmail-%d", sourceInstanceNumber), null)).
                    putString(String.format("OWP-EMail-aPassword-%d", targetInstanceNumber), prefs.getString(String.format("OWP-EMail-aPassword-%d", sourceInstanceNumber), null)).
                    putString(String.format("OWP-EMail-aHost-%d", targetInstanceNumber), prefs.getString(String.format("OWP-EMail-aHost-%d", sourceInstanceNumber), null)).
                    putBoolean(String.format("OWP_Email_aSSL-%d", targetInstanceNumber), prefs.getBoolean(String.format("OWP_Email_aSSL-%d", sourceInstanceNumber), true)).
                    putBoolean(String.format("OWP_Email_aIgnoreUntrusted-%d", targetInstanceNumber), prefs.getBoolean(String.format("OWP_Email_aIgnoreUntrusted-%d", sourceInstanceNumber), false)).
                    putInt(String.format("OWP-EMail-aProtocol-%d", targetInstanceNumber), prefs.getInt(String.format("OWP-EMail-aProtocol-%d", sourceInstanceNumber), 0)).
                    putString(String.format("OWP-EMail-aPort-%d", targetInstanceNumber), prefs.getString(String.format("OWP-EMail-aPort-%d", sourceInstanceNumber), "")).
                    putString(String.format("OWP-EMAIL-PKG-%d", targetInstanceNumber), prefs.getString(String.format("OWP-EMAIL-PKG-%d", sourceInstanceNumber), "")).
                    putString(String.format("OWP-EMAIL-ACT-%d", targetInstanceNumber), prefs.getString(String.format("OWP-EMAIL-ACT-%d", sourceInstanceNumber), "")).
                    putInt(String.format("OWP-EMail-Interval-%d", targetInstanceNumber), prefs.getInt(String.format("OWP-EMail-Interval-%d", sourceInstanceNumber), ConfigActivityEMail.DEFAULT_INTERVAL)).
                    remove(String.format("OWP-EMail-aEmail-%d", sourceInstanceNumber)).
                    remove(String.format("OWP-EMail-aPassword-%d", sourceInstanceNumber)).
                    remove(String.format("OWP-EMail-aHost-%d", sourceInstanceNumber)).
                    remove(String.format("OWP_Email_aSSL-%d", sourceInstanceNumber)).
                    remove(String.format("OWP_Email_aIgnoreUntrusted-%d", sourceInstanceNumber)).
                    remove(String.format("OWP-EMail-aProtocol-%d", sourceInstanceNumber)).
                    remove(String.format("OWP-EMail-aPort-%d", sourceInstanceNumber)).
                    remove(String.format("OWP-EMAIL-PKG-%d", sourceInstanceNumber)).
                    remove(String.format("OWP-EMAIL-ACT-%d", sourceInstanceNumber)).
                    remove(String.format("OWP-EMail-Interval-%d", sourceInstanceNumber)).
                    apply();
        }
        // The key is used exactly as written, with no number formatted into it, which matches the
        // key checkOldConfig reads. apply updates memory at once and disk later.
        prefs.edit().putInt("OWD-Version-Code-%d",newVersion).apply();
    }
}
