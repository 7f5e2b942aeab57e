package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PurchaseTest extends PageTest {

	@Test
	public void canMakePaymentsAndRestoresOnce() throws Exception {
		call("Purchase", "canMakePayments", "{\"callback\":\"1\"}");
		assertEquals("[true]", answer(1));
		// The call leaves this flag set to true in the activity's private preferences; a missing
		// key would read as false and fail the test.
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
	}

	@Test
	public void getProductsAsTypedIdentifiers() throws Exception {
		String product = "{\"purchaseType\":\"%s\",\"identifier\":\"%s\",\"localizedTitle\":\"T\",\"price\":\"1\",\"localizedDescription\":\"D\"}";
		// JSONObject.quote turns the array into a JSON string, so productInfos carries JSON text
		// rather than a nested array, just as the empty "[]" case below does.
		String infos = JSONObject.quote("[" + String.format(product, "MANAGED", "gem") + "," + String.format(product, "SUBSCRIPTION", "club") + "]");
		call("Purchase", "getProducts", "{\"success\":\"2\",\"failure\":\"3\",\"productInfos\":" + infos + "}");
		// The success callback gets one argument, the product list, and each identifier comes back
		// prefixed with its type, for example MANAGED:gem.
		JSONArray products = new JSONArray(answer(2)).getJSONArray(0);
		assertEquals("MANAGED:gem", products.getJSONObject(0).getString("productIdentifier"));
		assertEquals("SUBSCRIPTION:club", products.getJSONObject(1).getString("productIdentifier"));

		call("Purchase", "getProducts", "{\"success\":\"2\",\"failure\":\"3\",\"productInfos\":\"[]\"}");
		assertEquals("['No product identifiers specified']", answer(3));
	}

	/**
	 * Returns only what failure callback 5 got, so it suits purchases that are expected to be
	 * refused.
	 */
	private String purchase(String identifier) {
		call("Purchase", "purchase", "{\"success\":\"4\",\"failure\":\"5\",\"identifier\":\"" + identifier + "\"}");
		return answer(5);
	}

	@Test
	public void purchaseIsAnsweredUnpaid() {
		assertEquals("['purchase canceled by user']", purchase("MANAGED:gem"));
		assertEquals("['wrong product id']", purchase("gem"));
		assertEquals("['purchaseType can be MANAGED,UNMANAGED,SUBSCRIPTION,']", purchase("FOO:gem"));
	}

	private JSONArray list(String action) throws Exception {
		call("Purchase", action, "{\"callback\":\"6\"}");
		return new JSONArray(answer(6)).getJSONArray(0);
	}

	@Test
	public void boughtItemIsPendingUntilCompleted() throws Exception {
		// Makes the stub answer the next request for item "gem" as bought with order o1. The page
		// asks for MANAGED:gem, and only the bare "gem" reaches the store.
		MarketBillingService.reportPurchased("gem", "o1");
		call("Purchase", "purchase", "{\"success\":\"4\",\"failure\":\"5\",\"identifier\":\"MANAGED:gem\"}");
		JSONArray pending = list("getPurchases");
		assertEquals(1, pending.length());
		assertEquals("gem", pending.getJSONObject(0).getString("productIdentifier"));
		assertEquals("o1", pending.getJSONObject(0).getString("transactionIdentifier"));

		// Completion is keyed by the order id o1, not by the product identifier.
		call("Purchase", "complete", "{\"success\":\"7\",\"failure\":\"8\",\"identifier\":\"o1\"}");
		assertEquals("[[{}]]", answer(7));
		assertEquals(0, list("getPurchases").length());
		assertEquals("o1", list("getCompletedPurchases").getJSONObject(0).getString("transactionIdentifier"));

		// The stub clears its bought item after answering once, so buying gem again is answered as
		// cancelled.
		assertEquals("['purchase canceled by user']", purchase("MANAGED:gem"));
	}
}
