package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import appserver.AppServer;

import com.google.android.gcm.GCMRegistrar;
import com.sencha.nimblekit.plugins.GCMIntentService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushNotificationTest extends PageTest {

	private static final String REGISTER = "{\"success\":\"1\",\"failure\":\"2\",\"received\":\"3\",\"type\":\"0\"}";

	/** Runs the app's push service on what the push service sent it, as Android would. */
	private void deliver(Intent intent) {
		// Robolectric only records started services. This builds the service and makes it handle
		// the recorded intent, which is why each test passes the intent on itself.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void registerReachesPushServiceAndAppServer() throws Exception {
		AppServer server = new AppServer();
		try {
			call("PushNotification", "Register", REGISTER);
			// The recorded intent is the one GCMRegistrar.register started, carrying the freshly
			// issued registration id.
			deliver(shadowOf(activity).getNextStartedService());
			String id = new JSONArray(answer(1)).getString(0);
			// AppServer's register handler adds each regId it is posted to this set.
			assertTrue(server.registered.contains(id));

			call("PushNotification", "Register", REGISTER);
			assertEquals("Device is already registered on server.", new JSONArray(answer(1)).getString(0));
		} finally {
			server.stop();
		}
	}

	@Test
	public void registrationUndoneWhenServerIsDown() throws Exception {
		// No AppServer runs here, so sending the id to the server cannot succeed; the answer
		// checked is the failure callback's.
		call("PushNotification", "Register", REGISTER);
		deliver(shadowOf(activity).getNextStartedService());
		answer(2);
		assertEquals("", GCMRegistrar.getRegistrationId(activity));

		// A packet without its type is refused to the failure callback.
		call("PushNotification", "Register", "{\"success\":\"1\",\"failure\":\"2\",\"received\":\"3\"}");
		assertTrue(answer(2), answer(2).contains("No value for type"));
	}

	@Test
	public void messageGoesToReceivedCallback() throws Exception {
		call("PushNotification", "Register", REGISTER);
		// The stub base service sends RECEIVE intents to onMessage, which passes the message extra
		// to callback 3.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello"));
		assertEquals("[\"hello\"]", answer(3));
	}
}
