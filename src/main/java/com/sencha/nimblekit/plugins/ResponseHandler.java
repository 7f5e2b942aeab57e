/*
 * Turns BillingService's answers into calls on a single registered PurchaseObserver, each posted
 * as a Runnable to that observer's handler, so they run on its thread rather than the caller's. A
 * purchased item is first added as a JSON entry to the list Storage keeps, then reported as a
 * state change.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.util.Log;

import com.sencha.nimblekit.plugins.BillingService.RequestPurchase;
import com.sencha.nimblekit.plugins.BillingService.RestoreTransactions;
import com.sencha.nimblekit.plugins.Consts.PurchaseState;
import com.sencha.nimblekit.plugins.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes BillingService's answers to the registered observer, on the observer's handler.
 */
public class ResponseHandler {

	private static final String TAG = ResponseHandler.class.getSimpleName();
	/**
	 * The only observer. register replaces it, and until one is registered every answer is
	 * dropped.
	 */
	private static PurchaseObserver sPurchaseObserver = null;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/** The answer runs on the handler of the observer registered at that time. */
	private static synchronized void post(Runnable answer) {
		// Each Runnable reads sPurchaseObserver when it runs, not when it is posted.
		if (sPurchaseObserver != null)
			sPurchaseObserver.mHandler.post(answer);
	}

	static void checkBillingSupportedResponse(final boolean supported, final String type) {
		post(new Runnable() {
			public void run() {
				sPurchaseObserver.onBillingSupported(supported, type);
			}
		});
	}

	/**
	 * The static type of the request picks between this overload and the RestoreTransactions one.
	 */
	static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		post(new Runnable() {
			public void run() {
				sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	static void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		post(new Runnable() {
			public void run() {
				sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}

	/**
	 * A bought item joins Storage's pending purchases, where Purchase.getPurchases and complete
	 * read it, before the observer is told.
	 */
	static void purchaseResponse(Context context, final PurchaseState purchaseState, final String productId,
			String orderId, final long purchaseTime, final String developerPayload) {
		if (purchaseState == PurchaseState.PURCHASED) {
			try {
				// The stored string is parsed as a JSON array. If that fails, the error is logged
				// and nothing is saved, but the observer is still told below.
				JSONArray pending = new JSONArray(Storage.getInstance().getPurchases(context));
				// Each entry maps Purchase.PRODUCT_IDENTIFIER to the product id and
				// Purchase.TRANSACTION_IDENTIFIER to the order id.
				pending.put(new JSONObject().put(Purchase.PRODUCT_IDENTIFIER, productId).put(Purchase.TRANSACTION_IDENTIFIER, orderId));
				Storage.getInstance().savePurchases(context, pending.toString());
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		// Posted for every purchase state, not only PURCHASED, and after the storage step has
		// finished.
		post(new Runnable() {
			public void run() {
				sPurchaseObserver.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
			}
		});
	}
}
