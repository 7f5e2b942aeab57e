package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the app server.
 */
public final class ServerUtilities {

	private static final String TAG = ServerUtilities.class.getSimpleName();

	/**
	 * Posts regId to SERVER_URL/register. When the server takes it (status 200), the device is
	 * marked registered on the server and true is returned; otherwise, or when the server can't be
	 * reached, false.
	 */
	public static boolean register(Context context, String regId) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(CommonUtilities.SERVER_URL + "/register").openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
			out.close();
			boolean registered = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
			GCMRegistrar.setRegisteredOnServer(context, registered);
			return registered;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}
}
