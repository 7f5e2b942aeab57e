package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;
import com.sencha.nimblekit.plugins.Consts.PurchaseState;
import com.sencha.nimblekit.plugins.Consts.ResponseCode;

/**
 * Sends the requests to the store's billing service and hands every answer to ResponseHandler.
 */
public class BillingService {

	private Context mContext = null;

	public class RequestPurchase {
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Returns whether the store supports billing of this type ("inapp" or "subs"); the answer also
	 * goes to the observer.
	 */
	public boolean checkBillingSupported(String type) {
		boolean supported = MarketBillingService.checkBillingSupported(type) == ResponseCode.RESULT_OK.ordinal();
		ResponseHandler.checkBillingSupportedResponse(supported, type);
		return supported;
	}

	/**
	 * Returns whether the request was sent; the store's answer goes to the observer, and a bought
	 * item is also reported as a purchase-state change.
	 */
	public boolean requestPurchase(String productId, String type, String payload) {
		Bundle response = MarketBillingService.requestPurchase(productId, type, payload);
		ResponseHandler.responseCodeReceived(new RequestPurchase(), ResponseCode.valueOf(response.getInt(MarketBillingService.RESPONSE_CODE)));
		String orderId = response.getString(MarketBillingService.ORDER_ID);
		if (orderId != null) {
			ResponseHandler.purchaseResponse(mContext, PurchaseState.PURCHASED, productId, orderId, System.currentTimeMillis(), payload);
		}
		return true;
	}

	public void restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.valueOf(MarketBillingService.restoreTransactions()));
	}
}
