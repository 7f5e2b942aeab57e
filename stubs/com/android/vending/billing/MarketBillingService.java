/*
 * Stand-in for the store's billing service. Billing is supported for "inapp" and "subs"; every
 * purchase request is answered unpaid (the user cancelled, nothing bought); a restore succeeds
 * with no transactions. Only reportPurchased, which tests call, makes it answer one purchase as
 * bought.
 */
package com.android.vending.billing;

import android.os.Bundle;

public final class MarketBillingService {

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String ORDER_ID = "ORDER_ID";

	/** Response codes of the store: 0 is OK. */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	private static String purchasedItem = null;
	private static String purchasedOrder = null;

	private MarketBillingService() {
	}

	/** The next purchase request of itemId is answered as bought, with order orderId. */
	public static synchronized void reportPurchased(String itemId, String orderId) {
		purchasedItem = itemId;
		purchasedOrder = orderId;
	}

	public static int checkBillingSupported(String itemType) {
		return ("inapp".equals(itemType) || "subs".equals(itemType)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** The answer holds RESPONSE_CODE and, for a bought item, its ORDER_ID. */
	public static synchronized Bundle requestPurchase(String itemId, String itemType, String developerPayload) {
		Bundle response = new Bundle();
		if (itemId.equals(purchasedItem)) {
			response.putInt(RESPONSE_CODE, RESULT_OK);
			response.putString(ORDER_ID, purchasedOrder);
			purchasedItem = null;
			purchasedOrder = null;
		} else {
			response.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
		}
		return response;
	}

	public static int restoreTransactions() {
		return RESULT_OK;
	}
}
