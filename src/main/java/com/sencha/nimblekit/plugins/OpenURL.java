/*
 * Opens URLs or launches installed apps for the web page, and forwards URLs the app is opened with
 * back to a page that registered for them. watch stores the callback id and page name that openUri
 * later uses, so a URL arriving before any watch call is recorded in scheme but reported to no
 * page.
 */
package com.sencha.nimblekit.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class OpenURL extends SNW3CAction {
	private static final String TAG = OpenURL.class.getSimpleName();
	private static OpenURL _instance = null;
	private int _callback = -1;
	private String _callbackPage = null;
    public HashMap<String, String> scheme = null;

	private static final String URL = "url";
	private static final String CALLBACK = "callback";
	
	private OpenURL() {
	}

	public static OpenURL sharedInstance() {
		if (_instance == null)
			_instance = new OpenURL();

		return _instance;
	}

	public void open(String args) {
		try {
			JSONObject jsonObject = new JSONObject(args);
			Uri uri = Uri.parse(jsonObject.optString(URL));
			
			Intent intent = null;
			// A launch_apk URL names a package in its scheme-specific part, so
			// launch_apk:com.example.app asks the package manager for that app's launch intent;
			// when it returns null, nothing is started.
			if ("launch_apk".equals(uri.getScheme())) {
				String packageName = uri.getSchemeSpecificPart();
				intent = SNEngine.instance().getRootActivity().getPackageManager().getLaunchIntentForPackage(packageName);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
		
			
            
            if (intent != null) {
                try {
                	SNEngine.instance().getRootActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
            }
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	public void watch(String args) {
		try {
			JSONObject jsonObject = new JSONObject(args);
			
			// getInt throws when callback is absent, which leaves the earlier callback and page in
			// place.
			_callback = jsonObject.getInt(CALLBACK);
			String callerPage = jsonObject.optString("__source");
			// Keeps only the text after the last slash, so a source of a/b/page.html yields
			// page.html; with no slash the whole string is kept.
			_callbackPage = callerPage.substring(callerPage.lastIndexOf("/") + 1);
			
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	public void openUri(Uri uri) {
		scheme = new HashMap<String,String>();
		scheme.put(URL, uri.toString());
		scheme.put("sourceApplication", ""); 
		
		SNViewManager.instance().updateApplicationScheme();
		
		try {
			// An id of 0 or below, including the -1 held before any watch call, means no page is
			// waiting.
			if (_callback > 0) {
    			JSONStringer jsonStringer = new JSONStringer().object()
    					.key(URL).value(scheme.get(URL))
    					.key("sourceApplication").value(scheme.get("sourceApplication"))
    					.endObject();
	        	SNEngine.instance().invokeCallback(_callback, jsonStringer.toString(), _callbackPage);
    		}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
