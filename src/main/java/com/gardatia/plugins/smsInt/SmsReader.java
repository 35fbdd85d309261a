/*
 * Reads the newest inbox messages, up to Constants.MAX_ROWS, in the background. Each becomes a
 * WidgetDataMulti row holding the sender (a contact name when one is found) and body, a read or
 * unread icon name, and possibly a tap intent. The rows and the unread count are saved as a
 * CachedDataMulti under the given prefix for widget id 0. SOWSmsPlugin creates a new instance for
 * each read and learns the result only through that cache, not through onPostExecute.
 */
package com.gardatia.plugins.smsInt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.SerializableIntent;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SmsReader extends AsyncTask<Integer,Void,Void>
{
    private static final String TAG = SmsReader.class.getSimpleName();
    private Context mContext;
    private int mAppWidgetId;
    private String mPrefix;

    public SmsReader(Context context, int appWidgetId, String prefix)
    {
        mContext = context;
        mAppWidgetId = appWidgetId;
        mPrefix = prefix;
    }

    @Override
    protected Void doInBackground(Integer... params)
    {
        Log.d(SOWSmsPlugin.TAG, "Sms update started");
        List<WidgetDataMulti> result = new ArrayList<>(Constants.MAX_ROWS);
        Calendar tmp_date = Calendar.getInstance();

        int numberOfNotifies = 0;
        Cursor c = null;

        SharedPreferences config = mContext.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        String smsAppPackage = config.getString(String.format("OWP-SMS-PKG-%d", mAppWidgetId), "");
        String smsAppActivity = config.getString(String.format("OWP-SMS-ACT-%d", mAppWidgetId), "");

        PackageManager packageManager = mContext.getPackageManager();
        // One ACTION_MAIN intent is shared by every row that needs it; on API 19+ it is given the
        // component of the default SMS app when that app can be launched.
        SerializableIntent defaultApp = new SerializableIntent(Intent.ACTION_MAIN);
        if (Build.VERSION.SDK_INT > 18 && packageManager != null && Telephony.Sms.getDefaultSmsPackage(mContext) != null){
            Intent intent = packageManager.getLaunchIntentForPackage(Telephony.Sms.getDefaultSmsPackage(mContext));
            if (intent != null){
                defaultApp.setComponentName(intent.getComponent());
            }
        }

        try {
            String[] projections = new String[]{Columns._ID, Columns.THREAD_ID, Columns.ADDRESS, Columns.PERSON,  Columns.DATE, Columns.BODY, Columns.IS_READ};
            // LIMIT is appended to the ORDER BY clause, so the provider returns only the newest
            // rows. If MAX_ROWS were 10, this would be "date DESC LIMIT 10".
            String sortOrder = Columns.DATE + " DESC LIMIT " + Constants.MAX_ROWS;

            c = mContext.getContentResolver().query(SOWSmsPlugin.incomingSMS, projections, null, null, sortOrder);
            // A null cursor or an empty inbox skips the loop, so an empty list with zero unread is
            // saved, and getData then shows its placeholder.
            if (c != null && c.moveToFirst())
            {
                String address;
                String body;
                String icon_name;
                long date;

                // The loop ends when the cursor runs out or after MAX_ROWS rows, whichever comes
                // first.
                for (int i = 0; i < Constants.MAX_ROWS; ++i)
                {
                    WidgetDataMulti row = new WidgetDataMulti();
                    address = (c.getString(c.getColumnIndex(Columns.ADDRESS)));
                    body = (c.getString(c.getColumnIndex(Columns.BODY)));
                    date = c.getLong(c.getColumnIndex(Columns.DATE));
                    row.data = date;
                    long is_seen = c.getLong(c.getColumnIndex(Columns.IS_READ));
                    // A read value of 0 marks the message unread, and these counts become the
                    // value getNotify returns.
                    if(is_seen == 0)
                    {
                        icon_name = "mark_listdata_active";
                        numberOfNotifies++;
                    }
                    else
                        icon_name = "mark_listdata";
                    row.iconResourceName = icon_name;
                    tmp_date.setTimeInMillis(date);
                    // Index 0 holds the contact name with a trailing colon, or the raw address;
                    // index 1 holds the body. getData later joins them.
                    row.multiline_res_str = new String[]{get_contact_name(mContext,address), body};
                    int threadId = c.getInt(c.getColumnIndex(Columns.THREAD_ID));
                    // Rows get a tap intent only when the widget has no configured package or
                    // activity; otherwise onClickIntent is left unset here.
                    if(TextUtils.isEmpty(smsAppActivity) || TextUtils.isEmpty(smsAppPackage))
                    {
                        try
                        {
                            // Below API 19, or when some app can view a conversation URI, the tap
                            // opens this thread; otherwise it launches the default SMS app.
                            if (Build.VERSION.SDK_INT < 19 || getMessengerAppCount(mContext) > 0){
                                row.onClickIntent = new SerializableIntent(Intent.ACTION_VIEW);
                                row.onClickIntent.setData(Uri.parse("content://mms-sms/conversations/"+threadId));
                            }else {
                                row.onClickIntent = defaultApp;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    result.add(row);
                    if(!c.moveToNext() || i>=Constants.MAX_ROWS)
                        break;
                }
            }
        }
        catch (Exception ignored) { }
        if(c != null)
            c.close();

        CachedDataMulti cachedDataMulti = new CachedDataMulti(result, numberOfNotifies, mPrefix, 3);
        CachedDataMulti.saveData(cachedDataMulti, mContext, SOWSmsPlugin.DEFAULT_APP_WIDGET_ID);
        Log.d(SOWSmsPlugin.TAG, "Sms update saved");
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
    }

    private ArrayList<WidgetDataMulti> getEmptyDataMulti(Context context)
    {
        ArrayList<WidgetDataMulti> alWidgetData = new ArrayList<>();
        WidgetDataMulti row = new WidgetDataMulti();
        row.multiline_res_str = new String[]{context.getString(R.string.empty_sms_log_msg),""};
        row.show_time = 0;
        alWidgetData.add(row);
        return alWidgetData;
    }

    /**
     * Column names of the SMS provider; "read" is 0 for unread messages.
     */
    private class Columns {
        static final String _ID = "_id";
        static final String THREAD_ID = "thread_id";
        static final String PERSON = "person";
        static final String ADDRESS = "address";
        static final String DATE = "date";
        static final String BODY = "body";
        static final String IS_READ = "read";
    }

    private String get_contact_name(Context context, String number)
    {
        Cursor c = null;
        String ret = number;
        try
        {
            c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number)), new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER},
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, null);
            if (c.moveToFirst())
                ret = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) + ":";
        }
        catch (Exception ignored) { }

        if(c != null)
            c.close();

        return ret;
    }

    /**
     * Counts the activities that can view a conversation URI with thread id 0. doInBackground uses
     * the count only to choose between a thread intent and the default-app intent.
     */
    private static int getMessengerAppCount(Context context) {
        Intent showLog = new Intent(Intent.ACTION_VIEW);
        showLog.setData(Uri.parse("content://mms-sms/conversations/0"));
        List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(showLog, 0);
        return pkgAppsList.size();
    }
}
