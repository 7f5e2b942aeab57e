package com.sencha.nimblekit;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sencha.nimblekit.plugins.SNW3CAction;

/**
 * Runs the plugins the pages call and carries their answers back to the pages.
 */
public class SNEngine {

	private static final String TAG = SNEngine.class.getSimpleName();
	private static final String PLUGINS = "com.sencha.nimblekit.plugins.";
	private static SNEngine _instance = null;
	private Activity _rootActivity = null;

	public static SNEngine instance() {
		if (_instance == null)
			_instance = new SNEngine();

		return _instance;
	}

	public Activity getRootActivity() {
		return _rootActivity;
	}

	public void setRootActivity(Activity activity) {
		_rootActivity = activity;
	}

	/**
	 * The page interface: runs plugins.<plugin>.sharedInstance().<action>(packet) and returns the
	 * action's result, or null when the plugin or action is unknown or fails.
	 */
	@JavascriptInterface
	public String call(String plugin, String action, String packet) {
		try {
			Class<?> type = Class.forName(PLUGINS + plugin);
			SNW3CAction instance = (SNW3CAction) type.getMethod("sharedInstance").invoke(null);
			instance.result = null;
			type.getMethod(action, String.class).invoke(instance, packet);
			return instance.result;
		} catch (Exception e) {
			Log.e(TAG, plugin + "." + action + ": " + e);
			return null;
		}
	}

	public void invokeCallback(int callback, String json) {
		invokeCallback(callback, json, "index.html");
	}

	/**
	 * Loads Ext.device.Communicator.invoke('<callback>', <json>) into the page's view on the UI
	 * thread.
	 */
	public void invokeCallback(int callback, String json, String page) {
		final WebView view = SNViewManager.instance().getViewForPage(page);
		final String url = "javascript:Ext.device.Communicator.invoke('" + callback + "', " + json + ");";
		_rootActivity.runOnUiThread(new Runnable() {
			public void run() {
				view.loadUrl(url);
			}
		});
	}
}
