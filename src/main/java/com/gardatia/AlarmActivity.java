/*
 * Resolves which app handles setting alarms and returns that app's launcher activity, so a tap on
 * the clock opens the clock app itself rather than its set-alarm screen.
 */
package com.gardatia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;

/**
 * Finds the clock app that a tap on the widget's clock opens.
 */
public class AlarmActivity {

    /**
     * The launcher activity of the app that sets alarms, or null when there is none (or several
     * apps compete and the system would ask).
     */
    public static ComponentName startAlarmActivity(Context context) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo alarmApp = pm.resolveActivity(new Intent(AlarmClock.ACTION_SET_ALARM), 0);
        if (alarmApp == null) return null;
        // Only the package is kept from the match, so the component returned is the package's
        // launcher activity, not the activity that sets alarms.
        Intent launch = pm.getLaunchIntentForPackage(alarmApp.activityInfo.packageName);
        return launch == null ? null : launch.getComponent();
    }
}
