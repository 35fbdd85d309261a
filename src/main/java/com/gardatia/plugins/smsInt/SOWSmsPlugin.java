/*
 * Feeds a home-screen widget with recent inbox SMS rows. An SmsReader reads them in the
 * background, and they are served from one CachedDataMulti stored under "smsInt#0" and widget id
 * 0, whichever widget asks. getNotify, getData and getDataMultiline reach the reader through
 * checkUpdateTime or startCaching, which start a new reader only when the shared readers slot is
 * empty or its task is not running. A missing cache makes the data methods return null while the
 * reader fills it. A ContentObserver registered on the first getNotify call starts a fresh read on
 * each SMS provider change; per-widget settings and one shared last-update time live in the
 * "SmsIntPlugin" preferences.
 */
package com.gardatia.plugins.smsInt;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.List;

public class SOWSmsPlugin implements PluginWorker
{
    private static final int mInstanceNumber = 0;  // Number of plugin instance in CachedDataMulti
    /**
     * Static, so it is shared by every plugin object; the slot keeps the last reader started so
     * its status can stop a second read from running at the same time.
     */
    public static SmsReader[] readers = new SmsReader[1];
    public static final Uri incomingSMS = Uri.parse("content://sms/inbox");

    public static final String TAG = SOWSmsPlugin.class.getSimpleName();
    public static final String IS_SMS_PLUGIN_ENABLED = "IS_SMS_PLUGIN_ENABLED";
    public static final String PLUG_PREFIX                   = "smsInt";
    /**
     * The cache is saved and read under this id rather than the caller's, so all widgets share one
     * SMS cache.
     */
    public static final int DEFAULT_APP_WIDGET_ID = 0;

    private static SOWSmsPlugin instance = null;

    private ContentObserver smsContentObserver;
    /**
     * getNotify uses this flag to detect its first call, and deleteData uses it to decide whether
     * to unregister.
     */
    private boolean isObserverRegistered = false;

    /**
     * Lazy singleton; synchronized so two threads cannot create two objects, each with its own
     * observer and flag.
     */
    public static synchronized SOWSmsPlugin getInstance()
    {
        if (instance == null)
        {
            instance = new SOWSmsPlugin();
        }
        return instance;
    }

    @Override
    public synchronized List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId)
    {
        CachedDataMulti cachedData = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, DEFAULT_APP_WIDGET_ID);
        if (cachedData == null)
        {
            startCaching(context, appWidgetId);
            return null;
        }
        else
        {
            List<WidgetDataMulti> alWidgetData = cachedData.getData();
            if (alWidgetData == null || alWidgetData.size() ==  0)
            {
                return null;
            }
            else
            {
                Log.d(TAG, "Get Data Multiline");
                return alWidgetData;
            }
        }
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId)
    {
        Intent messengerIntent = new Intent(Intent.ACTION_VIEW);
        messengerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        messengerIntent.addCategory("android.intent.category.DEFAULT");
        Intent launchIntent = null;

        SharedPreferences config = context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        String smsAppPackage = config.getString(String.format("OWP-SMS-PKG-%d", appWidgetId), "");
        // getLaunchIntentForPackage returns null for a package that is not installed; any
        // exception is swallowed and also leaves launchIntent null.
        try
        {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(smsAppPackage);
        }
        catch(Exception ignored)
        {
        }

        // With no configured package, or one that cannot be launched, the whole intent is replaced
        // by the default messenger intent, dropping the flags and category set above.
        if(TextUtils.isEmpty(smsAppPackage) || launchIntent == null)
        {
            messengerIntent = getDefaultIntentMessenger(context);
        }
        else
            messengerIntent.setComponent(launchIntent.getComponent());

        return PendingIntent.getActivity(context, appWidgetId, messengerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int getNotify(Context context, int appWidgetId)
    {
        Log.d(TAG, "getNotify");
        int is_notify = 0;
        if(!isObserverRegistered)
        {
            // A null handler means onChange is delivered on a binder thread rather than through a
            // Looper.
            smsContentObserver = new SmsChangeObserver(null, context, appWidgetId);
            registerObserver(context);
            startCaching(context, appWidgetId);
        }
        // This may run right after startCaching; the RUNNING check in checkUpdateTime keeps a
        // second reader from starting.
        checkUpdateTime(context, appWidgetId, mInstanceNumber);

        CachedDataMulti cachedDataMulti = CachedDataMulti.getData(PLUG_PREFIX+"#"+mInstanceNumber, context, DEFAULT_APP_WIDGET_ID);
        if(cachedDataMulti != null)
        {
            is_notify = cachedDataMulti.getNumberOfNotify();
        }
        return is_notify;
    }

    protected static void checkUpdateTime(Context context, int appWidgetId, int instanceNumber)
    {
        SharedPreferences config = context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        int update_interval = config.getInt(String.format("OWP-Sms-Interval-%d", appWidgetId), 300);
        long lastUpdateTime = config.getLong("OWP-Sms-Last-Update-Interval",  0);
        Log.d(TAG,"diff: "+String.valueOf(System.currentTimeMillis() - lastUpdateTime)+" upd_interl"+String.valueOf(update_interval*1000));
        if (System.currentTimeMillis() - lastUpdateTime > update_interval*1000)
        {
            Log.d(TAG,"Its time to update sms");
            if (readers[instanceNumber] == null || readers[instanceNumber].getStatus() != AsyncTask.Status.RUNNING)
            {
                readers[instanceNumber] = new SmsReader(context, appWidgetId, PLUG_PREFIX+"#"+instanceNumber);
                try
                {
                    Log.d(TAG, "Pre-update");
                    readers[instanceNumber].execute();
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
            // The time is stored even when a running reader blocked a new one, so the next attempt
            // waits a full interval.
            config.edit().putLong("OWP-Sms-Last-Update-Interval",  System.currentTimeMillis()).apply();
        }
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd)
    {
        Intent intentActivity = new Intent(context, ConfigActivitySms.class);
        intentActivity.putExtra("PluginAdd",pluginAdd);
        intentActivity.putExtra("appWidgetId", appWidgetId);
        return intentActivity;
    }

    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId)
    {
        return getData(context, appWidgetId);
    }

    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList)
    {
        int minimum = 0;
        SharedPreferences config = context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        ArrayList<Integer> intervals = new ArrayList<>();
        int interval;
        for(int i : appWidgetIdList)
        {
            interval = config.getInt(String.format("OWP-Sms-Interval-%d", i), 0);
            if(interval != 0)
                intervals.add(interval);
        }
        if(intervals.size() != 0)
        {
            minimum = intervals.get(0);
            for(int i : intervals)
            {
                if(i < minimum)
                    minimum = i;
            }
        }
        return minimum;
    }

    @Override
    public int getMaxInstanceCount()
    {
        return 1;
    }

    @Override
    public void deleteData(Context context, int appWidgetId)
    {
        if (isObserverRegistered)
            unregisterObserver(context);
        CachedDataMulti.deleteData(PLUG_PREFIX+"#"+mInstanceNumber, context, DEFAULT_APP_WIDGET_ID);
        // Удаляем конфиг
        SharedPreferences.Editor configEditor = context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE).edit();
        configEditor.remove(String.format("OWP-Sms-Interval-%d", appWidgetId));
        configEditor.remove(String.format("OWP-SMS-ACT-%d", appWidgetId));
        configEditor.remove(String.format("OWP-SMS-PKG-%d", appWidgetId));
        configEditor.remove("OWP-Sms-Last-Update-Interval");
        configEditor.apply();
    }

    @Override
    public void forceUpdateCache(Context context, int appWidgetId)
    {
        forceGetData(context, appWidgetId);
    }

    @Override
    public String getStateString(Context context, int appWidgetId)
    {
        SharedPreferences config = context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        Resources res = context.getResources();
        String state = context.getString(R.string.update) + " ";
        int interval = config.getInt(String.format("OWP-Sms-Interval-%d", appWidgetId), ConfigActivitySms.intervals[0]);
        if (interval%60 == 0)
            state += interval/60 +" "+ res.getString(R.string.minuts_prefix);
        else
            state += interval +" "+ res.getString(R.string.seconds_prefix);
        return state;
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber)
    {

    }

    @Override
    public synchronized List<WidgetDataMulti> getData(Context context, int appWidgetId)
    {
        checkUpdateTime(context, appWidgetId, mInstanceNumber);
        ArrayList<WidgetDataMulti> result = new ArrayList<>();
        CachedDataMulti cachedDataMulti = CachedDataMulti.getData(PLUG_PREFIX+"#"+mInstanceNumber, context, DEFAULT_APP_WIDGET_ID);
        if(cachedDataMulti == null)
        {
            startCaching(context, appWidgetId);
            result = null;
        }
        else
        {
            List<WidgetDataMulti> tmpList = cachedDataMulti.getData();
            if(tmpList == null || tmpList.size() == 0)
            {
                WidgetDataMulti placeholder = new WidgetDataMulti();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    List<String> permissions_must_have = new ArrayList<>();
                    permissions_must_have.add(Manifest.permission.READ_SMS);
                    permissions_must_have.add(Manifest.permission.RECEIVE_SMS);
                    if (!Utils.isPermissionGranted(context, permissions_must_have))
                    {
                        placeholder.res_str = context.getString(R.string.empty_permissions_log_msg);
                        placeholder.error_code = 1;
                        placeholder.show_time = 0;
                    }
                    else
                    {
                        placeholder.res_str = context.getString(R.string.empty_sms_log_msg);
                        placeholder.show_time = 0;
                    }
                }
                else
                {
                    placeholder.res_str = context.getString(R.string.empty_sms_log_msg);
                    placeholder.show_time = 0;
                }
                result.add(placeholder);
            }

            // multiline_res_str holds the sender at index 0 and the body at index 1; a
            // right-aligned layout puts the body first.
            boolean direction_right = context.getString(R.string.text_align).equals("right");

            if(tmpList != null)
            {
                for(WidgetDataMulti data: tmpList)
                {
                    if(direction_right)
                        data.res_str = data.multiline_res_str[1]+" "+data.multiline_res_str[0];
                    else
                        data.res_str = data.multiline_res_str[0]+" "+data.multiline_res_str[1];
                    // Returned rows carry only the joined res_str.
                    data.multiline_res_str = null;
                    result.add(data);
                }
            }
        }
        return result;
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId)
    {
        Log.d(TAG, "Force getDataMultiline");
        SharedPreferences config = context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor config_editor = config.edit();
        config_editor.putLong("OWP-Sms-Last-Update-Interval",  0);
        config_editor.apply();
        getNotify(context, appWidgetId);
        return getDataMultiline(context, appWidgetId);
    }


    /**
     * Keeps the context and widget id given at creation, and uses them for every read it triggers.
     */
    private class SmsChangeObserver extends ContentObserver
    {
        private Context mContext;
        private int mAppWidgetId;

        public SmsChangeObserver(Handler handler, Context context, int appWidgetId)
        {
            super(handler);
            mContext = context;
            mAppWidgetId = appWidgetId;
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            Log.i(TAG, "Sms changed");
            startCaching(mContext, mAppWidgetId);
        }
    }

    @Override
    public void registerObserver(Context context)
    {
        if(smsContentObserver != null)
        {
            try
            {
                Log.d(TAG, "Observer registered");
                context.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContentObserver);
                isObserverRegistered = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void unregisterObserver(Context context)
    {
        if(smsContentObserver != null)
        {
            try
            {
                Log.d(TAG, "Observer unregistered");
                context.getContentResolver().unregisterContentObserver(smsContentObserver);
                isObserverRegistered = false;
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    public void startCaching(Context context, int appWidgetId)
    {
        if (readers[mInstanceNumber] == null || readers[mInstanceNumber].getStatus() != AsyncTask.Status.RUNNING)
        {
            readers[mInstanceNumber] = new SmsReader(context, appWidgetId, PLUG_PREFIX + "#" + mInstanceNumber);
            try
            {
                Log.d(TAG, "Pre-update");
                readers[mInstanceNumber].execute();
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @NonNull
    private Intent getDefaultIntentMessenger(Context context)
    {
        Intent messageIntent;
        if (Build.VERSION.SDK_INT >= 19)
        {
            messageIntent = null;
            // A null package would match any launcher activity, so it is looked up only when set.
            if (Telephony.Sms.getDefaultSmsPackage(context) != null)
            {
                messageIntent = context.getPackageManager().getLaunchIntentForPackage(Telephony.Sms.getDefaultSmsPackage(context));
            }
            if (messageIntent == null)
            {
                messageIntent = getOldSMSintent();
            }
        }
        else
        {
            messageIntent = getOldSMSintent();
        }
        return messageIntent;
    }


    @NonNull
    private Intent getOldSMSintent()
    {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        return smsIntent;
    }



}
