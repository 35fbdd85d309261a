/*
 * Hands the widget host a new MyRemoteViewsFactory built from the application context and the
 * request intent.
 */
package com.gardatia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class MyRemoteViewsService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new MyRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
