/*
 * Declares the callbacks through which billing answers reach the app, one per kind of answer, and
 * holds the handler whose thread they run on; ResponseHandler posts every call to that handler.
 */
package com.sencha.nimblekit.plugins;

import android.app.Activity;
import android.os.Handler;

import com.sencha.nimblekit.plugins.BillingService.RequestPurchase;
import com.sencha.nimblekit.plugins.BillingService.RestoreTransactions;
import com.sencha.nimblekit.plugins.Consts.PurchaseState;
import com.sencha.nimblekit.plugins.Consts.ResponseCode;

/**
 * Gets the billing answers that ResponseHandler passes on; each runs on the observer's handler.
 */
public abstract class PurchaseObserver {

	/**
	 * Read by ResponseHandler.post, which queues each answer here; the activity passed to the
	 * constructor is not kept.
	 */
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	/**
	 * ResponseHandler always passes a quantity of 1.
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}
