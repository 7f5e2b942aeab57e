package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Gets the push service's registrations and messages and hands them to the page through
 * PushNotification.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	/**
	 * A new id goes to the app server. If the server does not take it, the push registration is
	 * undone, so the next Register starts afresh.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		if (ServerUtilities.register(context, registrationId)) {
			PushNotification.sharedInstance().callBack(PushNotification.Callback.SUCCESS, registrationId);
		} else {
			GCMRegistrar.unregister(context);
			PushNotification.sharedInstance().callBack(PushNotification.Callback.FAILED, "Could not register device on server.");
		}
	}

	/** The message is the intent's "message" extra. */
	@Override
	protected void onMessage(Context context, Intent intent) {
		PushNotification.sharedInstance().callBack(PushNotification.Callback.RECEIVED, intent.getStringExtra("message"));
	}

	@Override
	protected void onError(Context context, String errorId) {
		PushNotification.sharedInstance().callBack(PushNotification.Callback.FAILED, errorId);
	}
}
