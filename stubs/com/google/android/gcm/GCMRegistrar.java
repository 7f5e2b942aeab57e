/*
 * Stand-in for the push service's client library (no served package has it). Registration ids
 * are issued here and kept in the app's preferences; a new one is handed to the app's push
 * service, the service the manifest names for REGISTRATION, as the real push service does.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";

	private static final String REGISTRATION_ID = "regId";
	private static final String ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("push_registration", Context.MODE_PRIVATE);
	}

	/** Every device has this stand-in. */
	public static void checkDevice(Context context) {
	}

	/** Throws when the manifest names no service for the push service's intents. */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().resolveService(intent, 0) == null)
			throw new IllegalStateException("No service for " + ACTION_REGISTRATION + " in the manifest");
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		preferences(context).edit().putString(REGISTRATION_ID, regId).commit();
		context.startService(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
				.putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	public static void unregister(Context context) {
		preferences(context).edit().remove(REGISTRATION_ID).remove(ON_SERVER).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
	}
}
