package com.gardatia.plugins.smsInt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class SMSObserverService extends Service {

    private final String LOG_TAG = SMSObserverService.class
            .getSimpleName();

	private SMSReceiver smsReceiver;

	public SMSObserverService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start unregisters and then registers again, so repeated starts never stack
		// receivers.
		registerSMSReceiver(this);
		// The service is not restarted after the system kills it, so SMS updates stop until the
		// next explicit start.
		return START_NOT_STICKY;
	}

	private void registerSMSReceiver(Context context) {
		unregisterSMSReceiver(context);

		if (context != null && smsReceiver == null) {
			smsReceiver = new SMSReceiver();
			IntentFilter intentFilter = new IntentFilter(
					"android.provider.Telephony.SMS_RECEIVED");
			// Registration uses the application context, so unregistering must use that same
			// context.
			context.getApplicationContext().registerReceiver(
					smsReceiver, intentFilter);
		}
	}

	private void unregisterSMSReceiver(Context context) {
		try {
			if (smsReceiver != null && context != null) {
				context.getApplicationContext()
						.getApplicationContext().unregisterReceiver(smsReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "error in unregisterSMSReceiver: "
					+ Log.getStackTraceString(e));
		} finally {
			// The reference is cleared even when unregistering throws, so the next registration
			// always creates a new receiver.
			smsReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
		super.onDestroy();
		unregisterSMSReceiver(this);
	}

}
