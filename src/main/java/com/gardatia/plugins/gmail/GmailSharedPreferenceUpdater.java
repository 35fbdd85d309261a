/*
 * Moves a Gmail widget's settings to keys numbered by plugin instance when upgrading from a
 * version below 250, then stores the current version. The values come from a legacy "GMailPlugin"
 * preferences file or from keys numbered by widget ID. After they are copied, the widget-ID keys
 * are removed and the legacy file is cleared.
 */
package com.gardatia.plugins.gmail;

import android.content.Context;
import android.content.SharedPreferences;

public class GmailSharedPreferenceUpdater {


    public static void onUpgrade(Context context,
                                 SharedPreferences configPlugin,
                                 int appWidgetId,
                                 int instanceNumber,
                                 int old,
                                 int current) {

        // Runs only for old versions, and only when this instance has no account name yet, so a
        // repeated call does not overwrite migrated settings.
        if (old < 250) {
            if (configPlugin.getString(
                    String.format("OWP-GMail-aEmail-%d", instanceNumber), "").isEmpty()) {
                SharedPreferences oldConfig = context.getSharedPreferences("GMailPlugin", Context.MODE_PRIVATE);
                String tmpName = null, tmpPass = null, mail_pkg = null, mail_act = null;
                long tmpLastUpdate = 0;
                int interval = ConfigActivityGMail.DEFAULT_INTERVAL;

                // The legacy file takes priority over the widget-ID keys. In the legacy file, only
                // the package, activity and interval keys carry the widget ID.
                if (!oldConfig.getString("OWP-GMail-aEmail", "").isEmpty()) {
                    tmpName = oldConfig.getString("OWP-GMail-aEmail", "");
                    tmpPass = oldConfig.getString("OWP-GMail-aPassword", "");
                    mail_pkg = oldConfig.getString(String.format("OWP-GMAIL-PKG-%d", appWidgetId), "");
                    mail_act = oldConfig.getString(String.format("OWP-GMAIL-ACT-%d", appWidgetId), "");
                    tmpLastUpdate = oldConfig.getLong("OWP-GMail-LastUpdateTime", 0);
                    interval = oldConfig.getInt(String.format("OWP-GMail-Interval-%d", appWidgetId),
                            ConfigActivityGMail.DEFAULT_INTERVAL);

                } else if (!configPlugin.getString(
                        String.format("OWP-GMail-aEmail-%d", appWidgetId), "").isEmpty()) {
                    tmpName = configPlugin.getString(String.format("OWP-GMail-aEmail-%d", appWidgetId), "");
                    tmpPass = configPlugin.getString(String.format("OWP-GMail-aPassword-%d", appWidgetId), "");
                    mail_pkg = configPlugin.getString(String.format("OWP-GMAIL-PKG-%d", appWidgetId), "");
                    mail_act = configPlugin.getString(String.format("OWP-GMAIL-ACT-%d", appWidgetId), "");
                    tmpLastUpdate = configPlugin.getLong(String.format("OWP-GMail-LastUpdateTime-%d", appWidgetId), 0);
                    interval = configPlugin.getInt(String.format("OWP-GMail-Interval-%d", appWidgetId),
                            ConfigActivityGMail.DEFAULT_INTERVAL);
                }
                // If neither source has an account name, the instance keys get null strings, a
                // last update time of 0 and DEFAULT_INTERVAL.
                SharedPreferences.Editor configEditor = configPlugin.edit();
                configEditor.putInt(String.format("OWP-GMail-Interval-%d", instanceNumber), interval);
                configEditor.putString(String.format("OWP-GMail-aEmail-%d", instanceNumber), tmpName);
                configEditor.putString(String.format("OWP-GMail-aPassword-%d", instanceNumber), tmpPass);
                configEditor.putString(String.format("OWP-GMAIL-PKG-%d", instanceNumber), mail_pkg);
                configEditor.putString(String.format("OWP-GMAIL-ACT-%d", instanceNumber), mail_act);
                configEditor.putLong(String.format("OWP-GMail-LastUpdateTime-%d", instanceNumber), tmpLastUpdate);
                configEditor.remove(String.format("OWP-GMail-Interval-%d", appWidgetId));
                configEditor.remove(String.format("OWP-GMail-aEmail-%d", appWidgetId));
                configEditor.remove(String.format("OWP-GMail-aPassword-%d", appWidgetId));
                configEditor.remove(String.format("OWP-GMAIL-PKG-%d", appWidgetId));
                configEditor.remove(String.format("OWP-GMAIL-ACT-%d", appWidgetId));
                configEditor.remove(String.format("OWP-GMail-LastUpdateTime-%d", appWidgetId));
                configEditor.apply();
                // The legacy file is emptied even when its values were not the ones copied.
                SharedPreferences.Editor edit = oldConfig.edit();
                edit.clear();
                edit.apply();
            }
        }

        // Runs on every call, whether or not the migration above ran.
        configPlugin.edit().putInt("OWD-Version-Code-%d", current).apply();
    }
}
