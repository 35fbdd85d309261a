/*
 * Sets up process-wide services. The constructor installs a default uncaught-exception handler,
 * attachBaseContext installs MultiDex, and onCreate starts crash reporting, sets the TG client's
 * directory and update handler, registers a new-message receiver and loads the country list. The
 * handler writes every uncaught exception, with its time and stack trace, to ErrorDbHelper. It
 * swallows a TimeoutException whose stack passes through a class named with IMAP or POP3, and
 * hands every other exception to the previous default handler.
 */
package com.gardatia;

import android.content.Context;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.gardatia.local.utils.ErrorDbHelper;
import com.gardatia.plugins.telegram.CountryManager;
import com.gardatia.plugins.telegram.handlers.TestHandler;
import com.gardatia.plugins.telegram.receivers.NewMessageReceiver;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeoutException;

import org.drinkless.td.libcore.telegram.TG;

public class MyApplication extends MultiDexApplication {

    private static final String LOG_TAG = MyApplication.class.getSimpleName();
    private Thread.UncaughtExceptionHandler mDefaultUEH;

    private Thread.UncaughtExceptionHandler mCustomUEH =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(LOG_TAG, "caught exception: " + ex.toString());
                    ex.printStackTrace();
                    String exceptionDetails = Log.getStackTraceString(ex);
                    ErrorDbHelper.ErrorInfo info = new ErrorDbHelper.ErrorInfo(System.currentTimeMillis(), exceptionDetails);
                    ErrorDbHelper.getInstance(getApplicationContext()).dumpErrorInfo(info);
                    if (ex instanceof TimeoutException) {
                        StackTraceElement[] stackTrace = ex.getStackTrace();
                        for (StackTraceElement element : stackTrace) {
                            if (detectJavaMail(element)) return;
                        }
                    }
                    // Forwarding keeps the platform's usual crash behaviour for every exception
                    // not swallowed above.
                    mDefaultUEH.uncaughtException(thread, ex);
                }

                private boolean detectJavaMail(StackTraceElement element) {
                    String className = element.getClassName();
                    return !TextUtils.isEmpty(className)
                            && (className.contains("IMAP") || className.contains("POP3"));
                }
            };

    public MyApplication() {
        Log.d(LOG_TAG, "MyApplication constructor");
        // Captured before it is replaced, so mCustomUEH has a handler to delegate to.
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mCustomUEH);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes in secondary dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        TG.setDir(getFilesDir().toString());
        TG.setUpdatesHandler(new TestHandler(this));
        registerReceiver(new NewMessageReceiver(), new IntentFilter(TestHandler.NEW_MESSAGE));
        CountryManager.getCountries(this);
    }

}
