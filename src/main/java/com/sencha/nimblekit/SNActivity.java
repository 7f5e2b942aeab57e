package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sencha.nimblekit.plugins.OpenURL;
import com.sencha.nimblekit.plugins.Orientation;

/**
 * The launcher: shows the web app's index.html and gives its page the engine's interface.
 */
public class SNActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SNEngine.instance().setRootActivity(this);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A page that loads after the app was opened by a URL still gets the scheme.
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				SNViewManager.instance().updateApplicationScheme();
			}
		});
		SNViewManager.instance().addView("index.html", webView);
		webView.addJavascriptInterface(SNEngine.instance(), "SNEngine");
		setContentView(webView);
		webView.loadUrl("file:///android_asset/www/index.html");

		openUri(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openUri(intent);
	}

	/** The page goes with the activity, and so do the orientation updates it watched. */
	@Override
	protected void onDestroy() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(Orientation.sharedInstance());
		super.onDestroy();
	}

	private void openUri(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
			OpenURL.sharedInstance().openUri(intent.getData());
	}
}
