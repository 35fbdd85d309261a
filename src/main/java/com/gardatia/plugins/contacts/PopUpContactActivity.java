/*
 * Shows a transparent popup with call and SMS actions for the number passed in the launching
 * intent. The popup is placed over the tapped widget item using the intent's source bounds. Layout
 * params are applied inside a post on mainLayout, so the status-bar position and height are read
 * once the window is laid out. Tapping the main layout, or any configuration change it receives,
 * closes the popup. The call and SMS areas start the matching intent and then close it.
 */
package com.gardatia.plugins.contacts;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.local.utils.fullpluginslist.FullPluginsListActivity;

public class PopUpContactActivity extends Activity implements View.OnClickListener {

    private int mAppWidgetId;
    private static final String TAG = PopUpContactActivity.class.getSimpleName();
    private String mContactNumber;
    private boolean isStatusBarOnTop;
    private int statusBarHeight;
    private LinearLayout imageWrapper;
    /**
     * Source bounds of the tapped widget item in screen coordinates, read once in onCreate.
     */
    private Rect bounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the default window animation with fades for this popup.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mContactNumber = extras.getString(ContactsContract.CommonDataKinds.Phone.NUMBER);
        } else {
            // finish only schedules closing; the rest of onCreate still runs, with mAppWidgetId 0
            // and mContactNumber null.
            finish();
        }

        bounds = getIntent().getSourceBounds();

        //Clear background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_popup_activity_layout);

        final State state = State.getState(this, mAppWidgetId);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contactsPopUpLayout);
        imageWrapper = (LinearLayout) findViewById(R.id.imageWrapper);

        // Posting delays the sizing until mainLayout is attached, when the window can report
        // whether the status bar is on top.
        mainLayout.post(new Runnable() {

            @Override
            public void run() {
                isStatusBarOnTop = FullPluginsListActivity.isStatusBarOnTopInit(getWindow());
                statusBarHeight = FullPluginsListActivity.getStatusBarHeight(PopUpContactActivity.this);
                LinearLayout.LayoutParams layoutParams = setLayoutParams(state);

                imageWrapper.setLayoutParams(layoutParams);
            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopUpContactActivity.this.finish();
            }
        });

        LinearLayout contactPhoneLayout = (LinearLayout) findViewById(R.id.contactPhoneLayout);
        LinearLayout contactSmsLayout = (LinearLayout) findViewById(R.id.contactSmsLayout);

        contactPhoneLayout.setOnClickListener(this);
        contactSmsLayout.setOnClickListener(this);

    }

    /**
     * For example, bounds left 40, top 300, right 240, bottom 500 with a 60-pixel status bar on
     * top give topMargin 240, leftMargin 40, and width and height of 200 each.
     */
    private LinearLayout.LayoutParams setLayoutParams(State state) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Place the wrapper over the source bounds of the tapped item,
        // shifted up by the status bar height when the status bar is on top
        layoutParams.topMargin = bounds.top;
        if (isStatusBarOnTop)
            layoutParams.topMargin -= statusBarHeight;

        layoutParams.leftMargin = bounds.left;
        layoutParams.width = bounds.right - bounds.left;
        layoutParams.height = bounds.bottom - bounds.top;

        return layoutParams;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The popup closes instead of repositioning, because bounds and margins were only computed
        // in onCreate.
        super.onConfigurationChanged(newConfig);
        finish();
    }

    @Override
    public void onClick(View view) {

        Intent returnIntent = null;

        int viewId = view.getId();
        if (viewId == R.id.contactPhoneLayout) {
            // The number is used as given in the tel: URI.
            String uri = "tel:" + mContactNumber;
            // ACTION_CALL places the call directly rather than opening the dialer. Without the
            // CALL_PHONE permission granted it would throw, so the dialer is opened instead.
            returnIntent = new Intent(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                    ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse(uri));
            returnIntent.setData(Uri.parse(uri));
        } else if (viewId == R.id.contactSmsLayout) {
            // ACTION_VIEW on an sms: URI opens the messaging app addressed to the number.
            returnIntent = new Intent(Intent.ACTION_VIEW);
            returnIntent.setData(Uri.parse("sms:" + mContactNumber));
        }

        // Only the two action layouts use this listener, so returnIntent is always set by the time
        // it reaches here.
        try {
            startActivity(returnIntent);
        } catch (ActivityNotFoundException e) {
            // If no app handles the intent, a toast is shown; the popup closes in either case.
            Toast.makeText(this, R.string.start_activity_not_found, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
