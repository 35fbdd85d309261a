/*
 * Gives the widget host a ContactsFillerRemotesViewFactory built from the application context and
 * the binding intent, which carries the widget id.
 */
package com.gardatia.plugins.contacts;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ContactsFillerService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ContactsFillerRemotesViewFactory(this.getApplicationContext(), intent);
    }
}
