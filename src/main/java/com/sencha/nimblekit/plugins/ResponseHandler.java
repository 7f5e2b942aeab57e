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
	private static PurchaseObserver sPurchaseObserver = null;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported, final String type) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported, type);
				}
			});
		}
	}

	static synchronized void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static synchronized void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	/**
	 * A bought item joins Storage's pending purchases, where Purchase.getPurchases and complete
	 * read it, before the observer is told.
	 */
	static synchronized void purchaseResponse(Context context, final PurchaseState purchaseState, final String productId,
			String orderId, final long purchaseTime, final String developerPayload) {
		if (purchaseState == PurchaseState.PURCHASED) {
			try {
				JSONArray pending = new JSONArray(Storage.getInstance().getPurchases(context));
				pending.put(new JSONObject().put(Purchase.PRODUCT_IDENTIFIER, productId).put(Purchase.TRANSACTION_IDENTIFIER, orderId));
				Storage.getInstance().savePurchases(context, pending.toString());
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}
}
