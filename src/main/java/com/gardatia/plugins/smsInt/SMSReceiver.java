package com.gardatia.plugins.smsInt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardatia.OfficeWidgetProvider;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent updateIntent = new Intent(context, OfficeWidgetProvider.class);
        updateIntent.setAction("com.organizer.GET_COUNTERS");
        context.sendBroadcast(updateIntent);
    }
}
