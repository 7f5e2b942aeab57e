package com.sencha.nimblekit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the app as Android does and talks to it as its page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {

	protected static final String SOURCE = "file:///android_asset/www/index.html";

	protected ActivityController<SNActivity> controller;
	protected SNActivity activity;

	@Before
	public void launch() throws Exception {
		// The plugins and the engine are singletons: each test starts with none.
		for (String name : new String[] { "SNEngine", "SNViewManager", "plugins.Connection", "plugins.Contacts",
				"plugins.Geolocation", "plugins.Notification", "plugins.OpenURL", "plugins.Orientation",
				"plugins.Purchase", "plugins.PushNotification", "plugins.SQLite" }) {
			java.lang.reflect.Field instance = Class.forName("com.sencha.nimblekit." + name).getDeclaredField("_instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		controller = Robolectric.buildActivity(SNActivity.class).setup();
		activity = controller.get();
	}

	/** What the page's call through the engine's interface returns. */
	protected String call(String plugin, String action, String packet) {
		return SNEngine.instance().call(plugin, action, packet);
	}

	protected String lastUrl(String page) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(SNViewManager.instance().getViewForPage(page)).getLastLoadedUrl();
	}

	/** The JSON that the page's last answer handed to the callback. */
	protected String answer(int callback) {
		return answer(callback, "index.html");
	}

	protected String answer(int callback, String page) {
		String url = lastUrl(page);
		String start = "javascript:Ext.device.Communicator.invoke('" + callback + "', ";
		assertTrue(url, url != null && url.startsWith(start) && url.endsWith(");"));
		return url.substring(start.length(), url.length() - 2);
	}

	/** Waits up to 10 s for an answer that a background thread loads into the page. */
	protected String awaitAnswer(int callback) throws InterruptedException {
		for (int i = 0; i < 100 && (lastUrl("index.html") == null || !lastUrl("index.html").contains("invoke('" + callback + "'")); i++) {
			Thread.sleep(100);
		}
		return answer(callback);
	}
}
