/*
 * Checks the engine's launch state and the contract of its call: the index page and interface
 * after start, null for an unknown plugin or action, and a result cleared between calls.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Shadows;

public class EngineTest extends PageTest {

	@Test
	public void startShowsIndexPageWithInterface() {
		WebView view = SNViewManager.instance().getViewForPage("index.html");
		assertEquals(SOURCE, Shadows.shadowOf(view).getLastLoadedUrl());
		assertTrue(Shadows.shadowOf(view).getJavascriptInterface("SNEngine") instanceof SNEngine);
		assertEquals(activity, SNEngine.instance().getRootActivity());
	}

	@Test
	public void unknownPluginOrActionReturnsNull() {
		// Class.forName fails for the plugin, and getMethod fails for the action; both are caught,
		// logged and turned into null.
		assertNull(call("Nothing", "all", "{}"));
		assertNull(call("Contacts", "nothing", "{}"));
	}

	@Test
	public void resultIsClearedBeforeEachCall() {
		String open = "{\"name\":\"a\",\"version\":\"\",\"displayName\":\"A\",\"estimatedSize\":1,\"__source\":\"" + SOURCE + "\"}";
		assertTrue(call("SQLite", "openDatabase", open).contains("\"id\""));
		// Database 99 was never opened, so getVersion sets no result. Without the reset in call,
		// the openDatabase answer would be returned again.
		assertNull(call("SQLite", "getVersion", "{\"databaseId\":\"99\"}"));
	}
}
