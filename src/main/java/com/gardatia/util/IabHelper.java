/*
 * Wraps the Play in-app billing service for one-time inapp products: setup binds to the service,
 * and inventory queries, purchases and consumption then go through it. startSetup must finish with
 * an OK result before any async call, because mSetupDone gates them. Only one operation runs at a
 * time: startAsync raises mAsyncInProgress, and each operation clears it just before calling its
 * listener. A purchase spans launchPurchaseFlow and handleActivityResult, which are linked by
 * mRequestCode and mPurchaseListener. dispose unbinds and ends setup.
 */
package com.gardatia.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Google Play in-app billing service (API 3). The async calls throw
 * IllegalStateException when setup has not succeeded or another async call is still running.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Negative codes are produced here rather than by the service: -1001 for an exception during a
     * call and -1002 for a result that cannot be read.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mSetupDone;
    private boolean mAsyncInProgress;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The app's Base64 public key is not used here: PerformPurchaseTask has the server check each
     * purchase's signature.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The listener is called either here, once the service is bound, or directly below when
        // binding fails.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // Setting the package makes the intent explicit, which bindService requires on current
        // Android, and ties the binding to the Play Store app.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    private void startAsync() {
        // Both checks run before the flag is set, so a rejected call leaves the running
        // operation's flag alone. Every path that sets the flag must clear it, or all later calls
        // throw.
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        if (mAsyncInProgress) throw new IllegalStateException("Another async operation is in progress.");
        mAsyncInProgress = true;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        startAsync();
        // Created outside the task so the listener receives it even on failure, possibly holding
        // only the purchases read so far.
        final Inventory inv = new Inventory();
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                try {
                    String pkg = mContext.getPackageName();
                    Bundle owned = mService.getPurchases(3, pkg, ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response);
                    List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The data and signature lists are parallel, with entry i signing entry i. A
                    // second purchase of the same SKU replaces the first in the map.
                    for (int i = 0; i < data.size(); i++) {
                        Purchase p = new Purchase(data.get(i), signatures.get(i));
                        inv.mPurchaseMap.put(p.getSku(), p);
                    }
                    if (querySkuDetails) {
                        Bundle query = new Bundle();
                        // Copying moreSkus needs a non-null list. A null list throws here and is
                        // reported as IABHELPER_REMOTE_EXCEPTION, like any other failure in this
                        // block.
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
                        Bundle details = mService.getSkuDetails(3, pkg, ITEM_TYPE_INAPP, query);
                        response = details.getInt("RESPONSE_CODE");
                        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response);
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            SkuDetails d = new SkuDetails(json);
                            inv.mSkuMap.put(d.mSku, d);
                        }
                    }
                    return new IabResult(BILLING_RESPONSE_RESULT_OK);
                } catch (Exception e) {
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION);
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                // Cleared before the listener runs, so the listener can start the next operation,
                // such as consuming a purchase it just found.
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(result, inv);
            }
        }.execute();
    }

    /**
     * Opens Play's buy screen; its answer comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        startAsync();
        try {
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            // A refused buy intent, for example code 7 for an item already owned, is reported at
            // once and frees the helper.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(response), null);
                return;
            }
            // Stored before the buy screen opens so handleActivityResult can match the answer. The
            // in-progress flag stays set until that answer arrives.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any failure while asking for or launching the intent, including a missing
            // BUY_INTENT, undoes both the flag and the stored listener.
            mAsyncInProgress = false;
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
        }
    }

    /**
     * Returns false for results that do not answer the pending purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Results for other request codes, or results arriving when no purchase is pending, are
        // left for the caller to handle.
        if (requestCode != mRequestCode || listener == null) return false;
        // Cleared before calling back, so a repeated result cannot reach the listener twice and
        // the listener may start another operation.
        mPurchaseListener = null;
        mAsyncInProgress = false;
        // A missing RESPONSE_CODE counts as OK, so success then rests on resultCode alone. No data
        // at all gives IABHELPER_BAD_RESPONSE.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                listener.onIabPurchaseFinished(new IabResult(response),
                        new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")));
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
            }
        } else {
            // Cancellation takes priority over the carried code; otherwise the code passes
            // through, so RESULT_OK with code 7 reports ITEM_ALREADY_OWNED.
            listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : response), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        startAsync();
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                try {
                    return new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken));
                } catch (Exception e) {
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION);
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                mAsyncInProgress = false;
                listener.onConsumeFinished(purchase, result);
            }
        }.execute();
    }

    public void dispose() {
        // Clearing mSetupDone first makes startAsync reject any later call. Nulling mServiceConn
        // keeps a second dispose from unbinding again.
        mSetupDone = false;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }
}
