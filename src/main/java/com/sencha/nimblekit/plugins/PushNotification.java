/*
 * Registers the device for GCM push messages at the page's request and reports back through
 * callback ids in the index.html WebView. Register() stores the ids and calls register(), which
 * checks the configuration, the device and the manifest. register() then starts GCM registration,
 * reports that the server already knows the device, or sends the existing registration id to the
 * app server on a background task. callBack() sends a quoted message to the stored id that matches
 * its Callback value.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton obtained through sharedInstance().
 */
public class PushNotification extends SNW3CAction {

	private static final String TAG = PushNotification.class.getSimpleName();
	
	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String RECEIVED = "received";
	private static final String TYPE = "type";
	
	/**
	 * Ids from the latest Register() call, -1 until set. callBack() always uses the current
	 * values.
	 */
	private int _callbackSuccess = -1, _callbackFailure = -1, _callbackReceived = -1, _type = -1;
	
	/**
	 * Refers to the running server-registration task and is cleared in onPostExecute.
	 */
	private AsyncTask<Void, Void, Void> _registerTask;
	
	private static PushNotification _instance = null;
	
	private PushNotification() {
	}
	
	public static PushNotification sharedInstance() {

		if (_instance == null) {
			_instance = new PushNotification();
		}

		return _instance;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	private void loadUrlToWebView(String url) {

		WebView webView = SNViewManager.instance().getViewForPage("index.html");

		webView.loadUrl(url);

	}
	
	/**
	 * A fresh GCMRegistrar.register call sends no callback from here, since its result arrives
	 * later through GCM. Only the already-on-server branch reports success directly.
	 */
	@SuppressWarnings("deprecation")
	private void register() {
		
		// The exception thrown here reaches Register's catch, which logs it and sends it to the
		// failure callback.
		checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
        checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(SNEngine.instance().getRootActivity());
        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(SNEngine.instance().getRootActivity());
        final String regId = GCMRegistrar.getRegistrationId(SNEngine.instance().getRootActivity());
        if (regId.equals("")) {
            // Registers the device with GCM.
            GCMRegistrar.register(SNEngine.instance().getRootActivity(), CommonUtilities.SENDER_ID);
        } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(SNEngine.instance().getRootActivity())) {
            	Log.i(TAG, "Device is already registered on server.");
            	
            	callBack(Callback.SUCCESS, "Device is already registered on server.");
            	
            } else {
                // Try to register again, but not on the UI thread.
                final Context context = SNEngine.instance().getRootActivity();
                _registerTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Whether the server call succeeds or fails, this task sends no callback
                        // to the page. On failure it only unregisters the device from GCM.
                        boolean registered =
                                ServerUtilities.register(context, regId);
                        // Registering with the app server failed, so
                        // unregister the device from GCM.
                        if (!registered) {
                            GCMRegistrar.unregister(context);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                    	_registerTask = null;
                    }

                };
                // The three null arguments are passed to doInBackground, which ignores them.
                _registerTask.execute(new Void[] { null, null, null });
            }
        }
        
		
	}
	
	public enum Callback {
		SUCCESS, FAILED, RECEIVED
	}
	
	/**
	 * A missing or non-numeric field skips register() and goes to the failure callback. If the
	 * failure field itself was missing, that callback uses the previous id, which is -1 on first
	 * use.
	 */
	public void Register(String args) {
		
		try {

			JSONObject parametersJson = (JSONObject) new JSONTokener(args).nextValue();
			_callbackSuccess = Integer.parseInt(parametersJson.getString(SUCCESS));
			_callbackFailure = Integer.parseInt(parametersJson.getString(FAILURE));
			_callbackReceived = Integer.parseInt(parametersJson.getString(RECEIVED));
			_type = Integer.parseInt(parametersJson.getString(TYPE));

			register();

		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
			callBack(Callback.FAILED, ex.toString());
		}
		
	}
	
    /**
     * Throws a NullPointerException whose message names the missing constant, for example "Please
     * set the SENDER_ID constant and recompile the app."
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                    String.format(
                    		"Please set the %1$s constant and recompile the app.",
                    		name) );
        }
    }
    
    /**
     * Public, so other code can report events to the page. For example, callBack(SUCCESS, "ok")
     * loads invoke('<success id>', ["ok"]), and a null msg is sent as the string "null".
     */
    public void callBack(Callback typeCallback, String msg) {
		
		String url;
		
		// Quoted as a JS string literal so the message can't break out of the script.
		String quotedMsg = JSONObject.quote(String.valueOf(msg));
		
		switch(typeCallback) {
		
			case SUCCESS:
				url = "javascript:Ext.device.Communicator.invoke('" + _callbackSuccess + "', [" + quotedMsg + "]);";
				loadUrlToWebView(url);
				break;
				
			case FAILED:
				url = "javascript:Ext.device.Communicator.invoke('" + _callbackFailure + "', [" + quotedMsg + "]);";
				loadUrlToWebView(url);
				break;
				
			case RECEIVED:
				url = "javascript:Ext.device.Communicator.invoke('" + _callbackReceived + "', [" + quotedMsg + "]);";
				loadUrlToWebView(url);
				break;
		
		}
		
	}
	
}
