// Stand-in for the Google Play billing service (com.android.vending, in-app billing API 3). It sells
// the items at the prices the run gives it. Unpaid by default: nothing is owned and the buy screen
// answers "cancelled", so no purchase completes. Only a test's own setPaid(true) makes the buy
// screen answer with a purchase, owned from then on until consumed. Play's signing key is not
// here, so a purchase's signature is only a digest of its data. Under Robolectric, bind it with
// shadowOf(app).setComponentNameAndServiceForBindService(PlayBilling.COMPONENT, playBilling).
package stubs.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBilling extends IInAppBillingService.Stub {
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    private final Context context;
    private final Map<String, String> prices;
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private boolean paid;
    private String buyPackage, buySku, buyPayload;
    private int orders;

    public PlayBilling(Context context, Map<String, String> prices) {
        this.context = context;
        this.prices = prices;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported; Play also answers 0 for "subs" on devices that support
        // subscriptions.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                if (prices.containsKey(sku))
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku)).toString());
        } catch (JSONException e) {
            return response(6);
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!prices.containsKey(sku)) return response(4);
        if (owned.containsKey(sku)) return response(7);
        buyPackage = packageName;
        buySku = sku;
        buyPayload = developerPayload;
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // type and continuationToken are ignored: every owned item comes back in one page, with no
        // INAPP_CONTINUATION_TOKEN, unlike Play, which filters by type.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : owned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue().toString());
            signatures.add(signature(e.getValue()));
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> e : owned.entrySet()) {
            if (e.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(e.getKey());
                return 0;
            }
        }
        return 8;
    }

    /** The buy screen's answer to the last getBuyIntent: "cancelled" while unpaid, else the purchase. */
    public Intent buyScreenResult() throws JSONException {
        if (!paid || buySku == null) return new Intent().putExtra("RESPONSE_CODE", 1);
        orders++;
        JSONObject p = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", buyPackage)
                .put("productId", buySku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyPayload).put("purchaseToken", buyPackage + ".token." + orders);
        owned.put(buySku, p);
        buySku = null;
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", p.toString())
                .putExtra("INAPP_DATA_SIGNATURE", signature(p));
    }

    private static String signature(JSONObject purchase) {
        return Integer.toHexString(purchase.toString().hashCode());
    }
}
