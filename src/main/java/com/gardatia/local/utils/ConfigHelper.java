/*
 * Stores purchase data in the app's default shared preferences and builds log entries for purchase
 * events.
 */
package com.gardatia.local.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.gardatia.billing.IBillingHelper;
import com.gardatia.local.utils.data.InfoUtil;
import com.gardatia.util.Purchase;

public class ConfigHelper {
	public static final String PREFS_PURCHASE_ITEM_PRICE_PATTERN = "purchase_item_price_%s";

	/**
	 * Keys each price by SKU through the pattern, so SKU abc is stored under
	 * purchase_item_price_abc; apply writes to disk asynchronously.
	 */
	public static void savePurchaseItemPrice(Context context, String sku, String price) {
		getSharedPreferences(context).edit().putString(String.format(PREFS_PURCHASE_ITEM_PRICE_PATTERN, sku), price).apply();
	}

	protected static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Copies the purchase's raw JSON and any non-empty reason into a new InfoUtil and passes it to
	 * saveLogEvent. It is synchronized, so concurrent purchase callbacks are handled one at a
	 * time.
	 */
	public static synchronized void processPurchaseEvent(Context context, IBillingHelper.EventType eventType, Purchase purchase, String sku, String reasonStr) {
		InfoUtil infoUtil = new InfoUtil(context);
		if (purchase != null) {
			infoUtil.setLogMessage(purchase.getOriginalJson());
		}
		if (!TextUtils.isEmpty(reasonStr)) {
			infoUtil.setReason(reasonStr);
		}
		saveLogEvent(infoUtil);
	}

	private static void saveLogEvent(InfoUtil infoUtil) {
	}
}
