/*
 * Shows a message box and, on send, builds an e-mail to the support address. InfoUtil gathers a
 * report for the widget id passed in the starting intent. The user's text and a log built from
 * every stored error are added to that report, and its toString becomes the mail body.
 */
package com.gardatia;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardatia.local.utils.ErrorDbHelper;
import com.gardatia.local.utils.data.InfoUtil;

/**
 * Support form: sends the user's text with InfoUtil's report and the stored crash logs by e-mail.
 */
public class ContactDeveloperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_developer);
        findViewById(R.id.contact_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A launch without EXTRA_APPWIDGET_ID passes -1 to InfoUtil.
                InfoUtil info = new InfoUtil(ContactDeveloperActivity.this, getIntent().getIntExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, -1), getIntent());
                info.setReason(((EditText) findViewById(R.id.contact_message)).getText().toString());
                String log = "";
                for (ErrorDbHelper.ErrorInfo e : ErrorDbHelper.getInstance(getApplicationContext()).getErrorsList()) {
                    // Each error adds a newline and then its line, so the log starts with an empty
                    // line; an empty error list leaves the log empty.
                    log += "\n" + e.timeStamp + ": " + e.stackTrace;
                }
                info.setLogMessage(log);
                // ACTION_SENDTO with a mailto: URI limits the choice to mail apps.
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
                mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.tech_support_btn));
                mail.putExtra(Intent.EXTRA_TEXT, info.toString());
                try {
                    startActivity(mail);
                    // The form closes only after a mail app has started; otherwise it stays open
                    // with the typed text, and a toast is shown.
                    finish();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ContactDeveloperActivity.this, R.string.start_activity_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
