package com.sencha.nimblekit;

import android.webkit.WebView;

import com.sencha.nimblekit.plugins.OpenURL;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Keeps the WebView of each page under the page's file name, e.g. "index.html".
 */
public class SNViewManager {

	private static SNViewManager _instance = null;
	private final HashMap<String, WebView> _views = new HashMap<String, WebView>();

	public static SNViewManager instance() {
		if (_instance == null)
			_instance = new SNViewManager();

		return _instance;
	}

	public void addView(String page, WebView view) {
		_views.put(page, view);
	}

	public WebView getViewForPage(String page) {
		return _views.get(page);
	}

	/**
	 * Hands the URL the app was opened by, if any, to every page as Ext.device.Communicator's
	 * applicationScheme.
	 */
	public void updateApplicationScheme() {
		if (OpenURL.sharedInstance().scheme == null)
			return;

		String json = new JSONObject(OpenURL.sharedInstance().scheme).toString();
		for (WebView view : _views.values()) {
			view.loadUrl("javascript:Ext.device.Communicator.applicationScheme = " + json + ";");
		}
	}
}
