/*
 * Drives in-app billing for one activity through IabHelper: onCreate starts setup, and a
 * successful setup queries inventory for the single extra_pack item. Inventory results save and
 * broadcast the price. Owned purchases whose developer payload matches are forwarded for
 * verification to the activity, which must implement IBillingCallbacks. startPurchase refuses to
 * begin while a saved purchase exists; the flow's result arrives through onActivityResult and the
 * purchase-finished listener, which saves the purchase before verification. A static, lazily
 * loaded flag mirrors the advanced-mode preference.
 */
package com.gardatia.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.gardatia.R;
import com.gardatia.local.utils.ConfigHelper;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.DialogUtils;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.data.InfoUtil;
import com.gardatia.util.IabHelper;
import com.gardatia.util.IabResult;
import com.gardatia.util.Inventory;
import com.gardatia.util.Purchase;
import com.gardatia.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper implements IBillingHelper {
    private static final String LOG_TAG = BillingHelper.class.getSimpleName();

    public static final String PREFS_ADVANCED_OPTION_NAME = "OrganizerAdvPrefs";
    /**
     * Identifies the purchase flow's result; onActivityResult forwards every result to IabHelper.
     */
    private static final int REQUEST_CODE_PURCHASE = 32421;
    IabHelper mHelper;
    private boolean mSetupSuccess;
    private IBillingCallbacks mCallbacks;
    /**
     * Null until first read or set; it is static, so all instances share the cached value.
     */
    private static Boolean isAdvanced;

    public static final String UNKNOWN_PURCHASE = "unknown";

    private Activity mActivity;

    public BillingHelper(Activity activity) {
        this.mActivity = activity;
        // The cast throws ClassCastException if the activity does not implement IBillingCallbacks.
        this.mCallbacks = (IBillingCallbacks) activity;
    }

    @Override
    public void queryInventory() {
        Log.i(LOG_TAG, "query inventory");
        // Does nothing until setup has reported success, so calls made before the setup callback
        // are dropped.
        if (mSetupSuccess) {
            try {
                List<String> skuList = buildSkuList();
                mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                // A purchase kept in local storage is handed to verification on every query,
                // whatever the inventory result turns out to be.
                Purchase purchase = readSavedPurchase();
                if (purchase != null) {
                    mCallbacks.initVerifyPurchase(purchase);
                }
            } catch (IllegalStateException e) {
                // If queryInventoryAsync throws, the saved purchase is not checked either.
                e.printStackTrace();
            }
        }
    }

    /**
     * Recomputes the expected payload for the SKU and compares it with the given one; an empty
     * payload or SKU fails. Example: a payload created under a different InfoUtil user id hashes
     * differently and fails.
     */
    private boolean checkDeveloperPayLoad(String developerPayload, String itemSKU) {
        String uniqueKey = generateDeveloperPayLoad(itemSKU);
        Log.i(LOG_TAG, "checkDeveloperPayLoad");
        Log.i(LOG_TAG, "generated payload: " + uniqueKey);
        Log.i(LOG_TAG, "original payload: " + developerPayload);
        return !TextUtils.isEmpty(developerPayload) && !TextUtils.isEmpty(itemSKU) && developerPayload.equals(uniqueKey);
    }

    /**
     * Runs after queryInventoryAsync completes; failed queries are ignored entirely.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(LOG_TAG, "queryInventory finished, result: " + result + " , inventory: " + inventory);
            if (result.isSuccess()) {
                SkuDetails sku_item_details;
                sku_item_details = inventory.getSkuDetails(BillingConstants.SKU_EXTRA_PACK);
                String itemCost;
                if (sku_item_details != null) {
                    itemCost = sku_item_details.getPrice();
                    // The price is saved through ConfigHelper first and then pushed to the price
                    // listener, if one is registered.
                    ConfigHelper.savePurchaseItemPrice(mActivity, BillingConstants.SKU_EXTRA_PACK, itemCost);
                    IBillingCallbacks.OnRefreshPriceListener listener = mCallbacks.getPriceListener();
                    if (listener != null) {
                        listener.onRefreshPrice(BillingConstants.SKU_EXTRA_PACK, itemCost);
                    }

                }
                // Only the extra_pack purchase is looked up, so the list holds zero or one entry.
                List<Purchase> purchases = new ArrayList<>();
                Purchase nextPurchase = inventory.getPurchase(BillingConstants.SKU_EXTRA_PACK);
                if (nextPurchase != null) {
                    purchases.add(nextPurchase);
                }
                for (final Purchase next : purchases) {
                    boolean mDeveloperPayloadIsOk = checkDeveloperPayLoad(next.getDeveloperPayload(), next.getSku());
                    if (mDeveloperPayloadIsOk) {
                        Log.d(LOG_TAG, "initVerifyPurchase");
                        mCallbacks.initVerifyPurchase(next);
                    } else {
                        mCallbacks.informUserPurchaseVerificationFailed(next);
                    }

                }
            }
        }
    };

    @Override
    public void onCreate() {
        // Must run before the other billing calls, since only a successful setup result enables
        // queryInventory.
        mHelper = new IabHelper(mActivity, BillingConstants.ENCODED_PUBLIC_KEY);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                mSetupSuccess = result.isSuccess();
                if (!mSetupSuccess) {
                    Log.e(LOG_TAG, "Problem setting up in-app billing: " + result);
                    return;
                } else {
                    Log.d(LOG_TAG, "Setup successful. Querying inventory.");
                    queryInventory();
                }
            }
        });
    }

    private List<String> buildSkuList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(BillingConstants.SKU_EXTRA_PACK);
        return skuList;
    }

    @Override
    public void startPurchase() {
        // Only one pending purchase at a time: a saved purchase blocks a new flow until it has
        // been handled.
        Purchase purchase = readSavedPurchase();
        if (purchase != null) {
            DialogUtils.showAlertDialog(mActivity.getApplicationContext(), null,
                    mActivity.getString(R.string.you_need_to_wait_until_payment_process_will_be_finished));
        } else {
            try {
                String itemPack = BillingConstants.SKU_EXTRA_PACK;
                Log.d(LOG_TAG, "startPurchase,  type: " + itemPack);
                mHelper.launchPurchaseFlow(mActivity, itemPack, REQUEST_CODE_PURCHASE, mPurchaseFinishedListener,
                        generateDeveloperPayLoad(itemPack));
                ConfigHelper.processPurchaseEvent(mActivity, EventType.PURCHASE_STARTED, null, itemPack, "startPurchase");
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showAlertDialog(mActivity, null, mActivity.getString(R.string.error_purchasing));
            }
        }
    }


    public Purchase readSavedPurchase() {
        // Storage is keyed by the app's signature, the same value used when the purchase is saved.
        String signature = Utils.getAppSignature(mActivity, mActivity.getPackageName());
        return PurchaseStorageImpl.getInstance().readSavedPurchase(signature);
    }


    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.i(LOG_TAG, "onIabPurchaseFinished, result: " + result + ", purchase : " + purchase);
            if (purchase != null) {
                Log.d(LOG_TAG, "originalJson: " + purchase.getOriginalJson());
            }
            if (result.isSuccess()) {
                // A payload mismatch shows an error and neither saves nor verifies the purchase.
                if (purchase != null && !checkDeveloperPayLoad(purchase.getDeveloperPayload(), purchase.getSku())) {
                    DialogUtils.showAlertDialog(mActivity.getApplicationContext(), "",
                            mActivity.getString(R.string.error_purchasing_auth_verify));
                } else {
                    String signature = Utils.getAppSignature(mActivity, mActivity.getPackageName());
                    // Saved before verification, so queryInventory re-sends it for verification
                    // and startPurchase stays blocked while it is stored.
                    PurchaseStorageImpl.getInstance().savePurchase(purchase, signature);
                    mCallbacks.initVerifyPurchase(purchase);
                }

            } else {
                EventType event;
                // User cancellation maps to PURCHASE_CANCELLED, and every other failure maps to
                // PURCHASE_FAILED.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
                    event = EventType.PURCHASE_CANCELLED;
                } else {
                    event = EventType.PURCHASE_FAILED;
                }
                // For an already-owned item, a fresh inventory query runs so that the existing
                // purchase reaches verification.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    queryInventory();
                }
                Constants.Analytics.PurchaseReason reason;
                if (event == EventType.PURCHASE_CANCELLED) {
                    reason = Constants.Analytics.PurchaseReason.CANCELLED;
                } else {
                    reason = Constants.Analytics.PurchaseReason.REJECTED;
                }


                if (purchase != null) {
                    String itemPack = (!TextUtils.isEmpty(purchase.getSku()) ? purchase.getSku() : UNKNOWN_PURCHASE);

                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity must forward its onActivityResult here for the purchase-finished listener
        // to run.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void consumePurchaseAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        try {
            // An IllegalStateException from IabHelper is printed and ignored.
            mHelper.consumeAsync(purchase, listener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void reportPurchaseVerifySucceeded(Purchase purchase) {
        if (mActivity != null) {
            // purchase must be non-null, because its SKU is read here.
            ConfigHelper.processPurchaseEvent(mActivity, EventType.PURCHASE_VERIFY_SUCCEED, purchase, purchase.getSku(), "reportPurchaseVerifySucceeded");
        }
    }

    @Override
    public void reportPurchaseVerifyFailed(Purchase purchase) {
        if (mActivity != null) {
            ConfigHelper.processPurchaseEvent(mActivity, EventType.PURCHASE_VERIFY_FAILED, purchase, purchase.getSku(), "reportPurchaseVerifyFailed");
        }
    }


    private String generateDeveloperPayLoad(String itemPack) {
        InfoUtil infoUtil = new InfoUtil(mActivity);
        String androidId = infoUtil.getUserId();
        // Base64.DEFAULT appends a newline to the encoded user id. The hash input is that text
        // plus "/" plus the SKU, for example the encoded id followed by "/extra_pack".
        String userId = new String(Base64.encode(androidId.getBytes(), Base64.DEFAULT));
        return Utils.generateMD5(userId + "/" + itemPack);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        try {
            if (mHelper != null) {
                // Any error during dispose is printed and ignored.
                mHelper.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean getAdvancedMode(Context context) {
        // Reads the preference only on the first call; later calls return the cached value even if
        // the preference is changed without setAdvancedMode.
        if (isAdvanced == null) {
            isAdvanced = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(PREFS_ADVANCED_OPTION_NAME, false);
        }
        return isAdvanced;
    }

    public static void setAdvancedMode(Context context, boolean isBought) {
        // The cache changes at once, while apply() writes the preference asynchronously.
        isAdvanced = isBought;
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit()
                .putBoolean(PREFS_ADVANCED_OPTION_NAME, isBought)
                .apply();
    }


}
