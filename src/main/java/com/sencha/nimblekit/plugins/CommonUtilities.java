package com.sencha.nimblekit.plugins;

/**
 * Settings of the push plugin.
 */
public final class CommonUtilities {

	/** Base URL of the app server that keeps the devices' registration ids. */
	public static final String SERVER_URL = "http://localhost:8765/push";

	/** Project number the push service issues registration ids for. */
	public static final String SENDER_ID = "8765";
}
