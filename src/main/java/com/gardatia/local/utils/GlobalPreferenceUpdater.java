/*
 * Reads the installed package's version code from the package manager and stores it under a fixed
 * key in the private "OfficeWidgetPrefsTest" preferences.
 */
package com.gardatia.local.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Utility class for controlling global preferences
 */
public class GlobalPreferenceUpdater {

    /**
     * Private constructor: the class offers only static methods.
     */
    private GlobalPreferenceUpdater() {
    }
    
    /**
     * Stores the current application version code in the global preferences
     * @param context - context
     */
    public static void checkOldConfig(Context context, int appWidgetId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
        int version_code = sharedPreferences.getInt("version_code-%d", 0);

        try {
            int newVersionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            // apply writes asynchronously; if the package lookup throws, the catch only logs and
            // nothing is stored.
            sharedPreferences.edit().putInt("version_code-%d", newVersionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
