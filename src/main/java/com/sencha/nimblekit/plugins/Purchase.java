/*
 * Bridges in-app billing between the page's JavaScript and BillingService, and answers by loading
 * `javascript:Ext.device.Communicator.invoke(id, [...])` URLs into the index.html WebView. Each
 * public entry point takes a JSON string that carries numeric callback ids, does its work, and
 * calls back with a success id or a failure id. purchase() keeps its ids in fields so that
 * SenchaPurchaseObserver, which the constructor registers with ResponseHandler, can report later
 * asynchronous billing responses to them. Storage holds pending and completed purchases as JSON
 * array strings, and complete() moves a record from the first array to the second.
 */
package com.sencha.nimblekit.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.sencha.nimblekit.SNCommon;
import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;
import com.sencha.nimblekit.plugins.BillingService.RequestPurchase;
import com.sencha.nimblekit.plugins.BillingService.RestoreTransactions;
import com.sencha.nimblekit.plugins.Consts.PurchaseState;
import com.sencha.nimblekit.plugins.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton obtained through sharedInstance(). Construction reads SNEngine's root activity, so
 * that activity must already exist when the first caller arrives.
 */
public class Purchase extends SNW3CAction {

	/**
	 * Key used both in the records kept by Storage and in the maps sent back to JavaScript.
	 */
	public static final String PRODUCT_IDENTIFIER = "productIdentifier";
	public static final String TRANSACTION_IDENTIFIER = "transactionIdentifier";

	private static final String TAG = Purchase.class.getSimpleName();

	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String CALLBACK = "callback";

	private static final String IDENTIFIER = "identifier";
	private static final String PURCHASE_TYPE = "purchaseType";

	private static final String PRICE = "price";
	private static final String LOCALIZED_DESCRIPTION = "localizedDescription";
	private static final String LOCALIZED_TITLE = "localizedTitle";
	private static final String PRODUCT_INFOS = "productInfos";

	/**
	 * Preference flag set once a restore of transactions succeeds. restoreDatabase() requests a
	 * restore only while this flag is false.
	 */
	private static final String DB_INITIALIZED = "db_initialized";

	/**
	 * Callback ids from the latest purchase() or complete() call, -1 until parsed. The observer
	 * reads the failure id when a response arrives, so a late response goes to whichever ids are
	 * current at that moment.
	 */
	private int _purchaseCallbackSuccess = -1;
	private int _purchaseCallbackFailure = -1;
	/**
	 * Raw identifier from the latest purchase() call, in the form "TYPE:productId".
	 */
	private String _purchaseProductIdWithType = null;

	private static Purchase _instance = null;

	private BillingService _billingService;

	private SenchaPurchaseObserver _purchaseObserver;

	/**
	 * Allowed purchase-type prefixes. Matching goes through valueOf, so the prefix must equal a
	 * constant name exactly, including case.
	 */
	private enum Managed {
		MANAGED, UNMANAGED, SUBSCRIPTION
	};

	/**
	 * Holds the most recent dialog; each showAlert() call replaces it.
	 */
	private AlertDialog _alert = null;

	/**
	 * new Handler() binds to the calling thread's Looper, so the first sharedInstance() call must
	 * come from a thread that has one.
	 */
	private Purchase() {

		_purchaseObserver = new SenchaPurchaseObserver(new Handler());

		_billingService = new BillingService();
		_billingService.setContext(SNEngine.instance().getRootActivity());
		ResponseHandler.register(_purchaseObserver);

	}

	public static Purchase sharedInstance() {

		// Created on the first call; every later caller shares the same instance and observer.
		if (_instance == null) {
			_instance = new Purchase();
		}

		return _instance;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Answers true only if both "inapp" and "subs" billing are reported as supported. If the args
	 * fail to parse, the answer still goes out, to callback id -1.
	 */
	public void canMakePayments(String args) {

		int callbackId = -1;

		try {

			JSONObject parametersJson = (JSONObject) new JSONTokener(args).nextValue();
			// The id arrives as a JSON string and is parsed to an int. A non-numeric value throws,
			// and the exception is logged.
			callbackId = Integer.parseInt(parametersJson.getString(CALLBACK));

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		boolean canCallback = false;

		try {
			if (_billingService.checkBillingSupported("inapp") && _billingService.checkBillingSupported("subs")) {
				canCallback = true;
			}

			String url;
			if (canCallback) {
				url = "javascript:Ext.device.Communicator.invoke('" + callbackId + "', [true]);";
			} else {
				url = "javascript:Ext.device.Communicator.invoke('" + callbackId + "', [false]);";
			}
			loadUrlToWebView(url);

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

	}

	/**
	 * Echoes the product descriptions supplied by the caller in a new shape, without querying
	 * billing. For example, {purchaseType:"MANAGED", identifier:"gem_pack"} becomes
	 * productIdentifier "MANAGED:gem_pack", which is the form purchase() expects.
	 */
	public void getProducts(String args) {

		int callbackIdSuccess = -1;
		int callbackIdFailure = -1;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {

			JSONObject parametersJson = (JSONObject) new JSONTokener(args).nextValue();
			callbackIdSuccess = Integer.parseInt(parametersJson.getString(SUCCESS));
			callbackIdFailure = Integer.parseInt(parametersJson.getString(FAILURE));

			// productInfos holds a JSON string of its own, which is parsed a second time into an
			// array.
			String identifiersString = parametersJson.getString(PRODUCT_INFOS);
			JSONArray identifiersJson = new JSONArray(identifiersString);

			for (int i = 0; i < identifiersJson.length(); i++) {

				JSONObject prod = identifiersJson.getJSONObject(i);

				Map<String, String> map = new HashMap<String, String>();

				// The try wraps each entry, so an entry missing any of the four fields is logged
				// and skipped while the other entries are kept.
				try {

					map.put(PRODUCT_IDENTIFIER, prod.getString(PURCHASE_TYPE) + ":" + prod.getString(IDENTIFIER));

					map.put(LOCALIZED_TITLE, prod.getString(LOCALIZED_TITLE));
					map.put(PRICE, prod.getString(PRICE));
					map.put(LOCALIZED_DESCRIPTION, prod.getString(LOCALIZED_DESCRIPTION));

					list.add(map);
				}

				catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
			}
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		try {

			String json = SNCommon.listToJSON(list).toString();
			String url;
			// The list is empty when no entries were given, when every entry was bad, or when the
			// outer parse failed. Each of these cases goes to the failure callback.
			if (list.size() != 0) {
				url = "javascript:Ext.device.Communicator.invoke('" + callbackIdSuccess + "', [" + json + "]);";
			} else {
				url = "javascript:Ext.device.Communicator.invoke('" + callbackIdFailure + "', ['No product identifiers specified']);";
			}

			loadUrlToWebView(url);

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

	}

	/**
	 * Sends every completed record as a productIdentifier/transactionIdentifier pair. If reading
	 * fails partway, the records collected so far are still sent.
	 */
	public void getCompletedPurchases(String args) {

		int callbackId = -1;

		try {
			JSONObject parametersJson = (JSONObject) new JSONTokener(args).nextValue();
			callbackId = Integer.parseInt(parametersJson.getString(CALLBACK));
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {

			String str = Storage.getInstance().getCompletePurchases(SNEngine.instance().getRootActivity());
			JSONArray jsonArray = new JSONArray(str);

			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject prod = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put(PRODUCT_IDENTIFIER, prod.getString(PRODUCT_IDENTIFIER));
				map.put(TRANSACTION_IDENTIFIER, prod.getString(TRANSACTION_IDENTIFIER));
				list.add(map);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

		try {

			String json = SNCommon.listToJSON(list).toString();
			String url = "javascript:Ext.device.Communicator.invoke('" + callbackId + "', [" + json + "]);";
			loadUrlToWebView(url);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Works the same way for pending records, which are purchases that have not yet been passed to
	 * complete().
	 */
	public void getPurchases(String args) {

		int callbackId = -1;

		try {
			JSONObject parametersJson = (JSONObject) new JSONTokener(args).nextValue();
			callbackId = Integer.parseInt(parametersJson.getString(CALLBACK));
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {
			String str = Storage.getInstance().getPurchases(SNEngine.instance().getRootActivity());
			JSONArray jsonArray = new JSONArray(str);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject prod = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put(PRODUCT_IDENTIFIER, prod.getString(PRODUCT_IDENTIFIER));
				map.put(TRANSACTION_IDENTIFIER, prod.getString(TRANSACTION_IDENTIFIER));
				list.add(map);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

		try {

			String json = SNCommon.listToJSON(list).toString();
			String url = "javascript:Ext.device.Communicator.invoke('" + callbackId + "', [" + json + "]);";
			loadUrlToWebView(url);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Splits the identifier into a type and a product id, then asks BillingService for "subs"
	 * (SUBSCRIPTION) or "inapp" (MANAGED, UNMANAGED). Only a false return from requestPurchase is
	 * reported here; later outcomes come through the observer. If no identifier can be parsed,
	 * nothing is sent back.
	 */
	public void purchase(String args) {

		// Cleared first, so ids from an earlier call are not reused when parsing fails.
		_purchaseCallbackSuccess = -1;
		_purchaseCallbackFailure = -1;
		_purchaseProductIdWithType = null;

		try {
			JSONObject parametersJson = (JSONObject) new JSONTokener(args).nextValue();
			_purchaseCallbackSuccess = Integer.parseInt(parametersJson.getString(SUCCESS));
			_purchaseCallbackFailure = Integer.parseInt(parametersJson.getString(FAILURE));
			_purchaseProductIdWithType = parametersJson.getString(IDENTIFIER);
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		if (_purchaseProductIdWithType != null) {

			// For example, "SUBSCRIPTION:monthly" gives ["SUBSCRIPTION", "monthly"]. "MANAGED:"
			// gives only ["MANAGED"] because split drops trailing empty strings, and that case
			// falls through to 'wrong product id'.
			String parts[] = _purchaseProductIdWithType.split(":");
			Managed purchaseType = null;
			String productId = "";

			if (parts.length > 1) {

				String purchaseTypeStr = parts[0];

				try {
					// An unknown name sends the list of allowed names to the failure callback, and
					// execution continues with purchaseType still null. The else branch below then
					// runs as well.
					purchaseType = Managed.valueOf(purchaseTypeStr);
				} catch (IllegalArgumentException iax) {
					String msg = "";
					for (final Managed type : Managed.values()) {
						msg += type.name() + ",";
					}
					Log.e(TAG, "purchaseType can be " + msg + "\n" + iax.getMessage());
					String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['purchaseType can be " + msg + "']);";
					loadUrlToWebView(url);
					iax.printStackTrace();
				} catch (NullPointerException npx) {
					Log.e(TAG, "purchaseType can't be null" + npx.getMessage());
					String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['purchaseType can\\'t be null']);";
					loadUrlToWebView(url);
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
					String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['error']);";
					loadUrlToWebView(url);
				}
				// The remaining parts are joined without their colons, so "MANAGED:a:b" yields the
				// product id "ab".
				for (int i = 1; i < parts.length; i++) {
					productId += parts[i];
				}

				// No developer payload is attached to the request.
				String payload = null;
				if (purchaseType != null & productId.length() != 0) {

					if (purchaseType == Managed.SUBSCRIPTION) {
						// A false return is treated as "unsupported": the user sees a dialog, and
						// the page gets the same text on its failure callback.
						if (!_billingService.requestPurchase(productId, "subs", payload)) {
							showAlert("The Market billing service on this device does not support subscriptions at this time.");
							String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure
									+ "', ['The Market billing service on this device does not support subscriptions at this time.']);";
							loadUrlToWebView(url);
						}
					} else {
						if (!_billingService.requestPurchase(productId, "inapp", payload)) {
							showAlert("The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.");
							String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure
									+ "', ['The Market billing service is not available at this time.  You can continue to use this app but you won\\'t be able to make purchases.']);";
							loadUrlToWebView(url);
						}
					}

				} else {
					if (purchaseTypeStr == null) {
						String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['purchaseType can\\'t be null']);";
						loadUrlToWebView(url);
					}
					if ((productId.length() == 0)) {
						String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['purchaseProductId can\\'t be null']);";
						loadUrlToWebView(url);
					}

				}
			}

			else {
				// Reached by identifiers with no text after a colon, for example "gem_pack".
				String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['wrong product id']);";
				loadUrlToWebView(url);
			}

		}

	}

	/**
	 * Removes every pending record whose transactionIdentifier matches and appends the last such
	 * record to the completed array. If nothing matches, the pending array is saved back
	 * unchanged, nothing is appended, and success is still sent.
	 */
	public void complete(String args) {

		// These resets also redirect any billing response that is still outstanding, since the
		// observer reads these fields.
		_purchaseCallbackSuccess = -1;
		_purchaseCallbackFailure = -1;

		String transactionIdentifierFromCallback = null;

		try {

			JSONObject parametersJson = (JSONObject) new JSONTokener(args).nextValue();

			_purchaseCallbackSuccess = Integer.parseInt(parametersJson.getString(SUCCESS));
			_purchaseCallbackFailure = Integer.parseInt(parametersJson.getString(FAILURE));
			transactionIdentifierFromCallback = parametersJson.getString(IDENTIFIER);

		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		try {

			JSONObject o = null;

			// remove from pending array
			String pendingPurchases = Storage.getInstance().getPurchases(SNEngine.instance().getRootActivity());
			JSONArray pendingArrayFrom = new JSONArray(pendingPurchases);
			JSONArray pendingArrayTo = new JSONArray();

			for (int i = 0; i < pendingArrayFrom.length(); i++) {

				JSONObject item = pendingArrayFrom.getJSONObject(i);
				if (!item.getString(TRANSACTION_IDENTIFIER).equals(transactionIdentifierFromCallback)) {
					pendingArrayTo.put(item);
				} else {
					o = item;
				}
			}

			// Pending is saved before completed is read. If a later step throws, the record has
			// already left the pending array without being added to the completed one.
			Storage.getInstance().savePurchases(SNEngine.instance().getRootActivity(), pendingArrayTo.toString());

			// add to complete array
			String str = Storage.getInstance().getCompletePurchases(SNEngine.instance().getRootActivity());
			JSONArray completeArrayFrom = new JSONArray(str);

			if (o != null) {
				completeArrayFrom.put(o);
			}

			Storage.getInstance().saveCompletePurchases(SNEngine.instance().getRootActivity(), completeArrayFrom.toString());

			// The success payload is a list holding one empty map.
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			list.add(map);
			String stringToCallback = SNCommon.listToJSON(list).toString();

			String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackSuccess + "', [" + stringToCallback + "]);";
			loadUrlToWebView(url);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Receives billing callbacks through ResponseHandler and turns them into dialogs or failure
	 * callbacks for the page.
	 */
	private class SenchaPurchaseObserver extends PurchaseObserver {

		public SenchaPurchaseObserver(Handler handler) {

			super(SNEngine.instance().getRootActivity(), handler);

		}

		@Override
		public void onBillingSupported(boolean supported, String type) {

			// A null type is handled as "inapp". If billing is supported, the one-time restore
			// runs; if not, a dialog is shown.
			if (type == null || type.equals("inapp")) {
				if (supported) {
					restoreDatabase();
				} else {
					showAlert("The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.");
				}
			}

			else if (type.equals("subs")) {
				// Shows the raw flag, for example "setSubscriptionsSupported:true".
				showAlert("setSubscriptionsSupported:" + supported);
			}

			else {
				showAlert("The Market billing service on this device does not support subscriptions at this time.");
			}

		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {

		}

		/**
		 * Sends a message only for the five codes below. Any other code, including RESULT_OK,
		 * sends nothing to the page.
		 */
		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {

			if (responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE) {
				String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['billing unavailable']);";
				loadUrlToWebView(url);
			}

			else if (responseCode == ResponseCode.RESULT_DEVELOPER_ERROR) {
				String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['developer error']);";
				loadUrlToWebView(url);
			}

			else if (responseCode == ResponseCode.RESULT_ERROR) {
				String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['error']);";
				loadUrlToWebView(url);
			}

			else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['purchase canceled by user']);";
				loadUrlToWebView(url);
			}

			else if (responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
				String url = "javascript:Ext.device.Communicator.invoke('" + _purchaseCallbackFailure + "', ['service unavailable']);";
				loadUrlToWebView(url);
			}

		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
			// The flag is set only on RESULT_OK. Until a restore succeeds, each billing-supported
			// callback for "inapp" requests another restore.
			if (responseCode == ResponseCode.RESULT_OK) {
				SharedPreferences prefs = SNEngine.instance().getRootActivity().getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	}

	/**
	 * Builds a dialog with an OK button on the root activity. Any exception while building or
	 * showing it is printed and swallowed.
	 */
	private void showAlert(String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(SNEngine.instance().getRootActivity());
			builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			_alert = builder.create();
			_alert.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void restoreDatabase() {
		SharedPreferences prefs = SNEngine.instance().getRootActivity().getPreferences(Context.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);

		if (!initialized) {
			_billingService.restoreTransactions();
			// The toast shows this key text literally rather than a looked-up resource.
			Toast.makeText(SNEngine.instance().getRootActivity(), "restoring_transactions", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every callback targets the WebView registered for "index.html". Loading a javascript: URL
	 * runs that script in the page.
	 */
	private void loadUrlToWebView(String url) {

		WebView webView = SNViewManager.instance().getViewForPage("index.html");

		webView.loadUrl(url);

	}

}
