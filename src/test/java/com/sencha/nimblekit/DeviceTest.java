/*
 * Drives the device plugins through the engine's call and checks what reaches the page: network
 * changes from connectivity broadcasts, positions from simulated fixes, dialog buttons, vibration,
 * opening URLs, launches by URL and orientation sensor events. Robolectric shadows play the system
 * services. Answers are read from the page view's last loaded URL, with polling where a background
 * thread loads them.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;

import com.sencha.nimblekit.plugins.Geolocation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;

public class DeviceTest extends PageTest {

	/** A connectivity broadcast as the system sends it, with the network's type names. */
	private void broadcastNetwork(int type, String typeName, String subtypeName, boolean connected) {
		// The factory takes no type names, so the names the plugin reports are set on the object's
		// fields by reflection.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}

	@Test
	public void connectionWatchReportsEachChangeToTheSourcePage() throws Exception {
		WebView other = new WebView(activity);
		SNViewManager.instance().addView("other.html", other);
		call("Connection", "watch", "{\"callback\":\"3\",\"__source\":\"" + SOURCE + "\"}");
		call("Connection", "watch", "{\"callback\":\"4\",\"__source\":\"file:///android_asset/www/other.html\"}");
		// Two watches from two pages share one registered receiver; the watch from other.html,
		// with callback 4, is the one checked for answers.
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());

		broadcastNetwork(ConnectivityManager.TYPE_WIFI, "WIFI", "", true);
		JSONObject wifi = new JSONArray(answer(4, "other.html")).getJSONObject(0);
		assertTrue(wifi.getBoolean("online"));
		assertEquals("WIFI", wifi.getString("type"));

		broadcastNetwork(ConnectivityManager.TYPE_WIFI, "WIFI", "", false);
		JSONObject none = new JSONArray(answer(4, "other.html")).getJSONObject(0);
		// When disconnected, online is false and the type is NONE, even though the broadcast still
		// carries TYPE_WIFI.
		assertEquals(false, none.getBoolean("online"));
		assertEquals("NONE", none.getString("type"));
	}

	@Test
	public void connectionNamesCellularGenerations() throws Exception {
		call("Connection", "watch", "{\"callback\":\"4\",\"__source\":\"" + SOURCE + "\"}");
		// For mobile networks the subtype name picks the generation: UMTS gives CELL_3G, LTE gives
		// CELL_4G and EDGE gives CELL_2G.
		broadcastNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE", "UMTS", true);
		assertEquals("CELL_3G", new JSONArray(answer(4)).getJSONObject(0).getString("type"));
		broadcastNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE", true);
		assertEquals("CELL_4G", new JSONArray(answer(4)).getJSONObject(0).getString("type"));
		broadcastNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE", "EDGE", true);
		assertEquals("CELL_2G", new JSONArray(answer(4)).getJSONObject(0).getString("type"));
	}

	/**
	 * Feeds one GPS fix to the location listeners, then runs the main looper's queue, so that
	 * whatever they post there is done before the page is read.
	 */
	private void fix(double latitude, double longitude, long time) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void currentPositionReportsTheFix() throws Exception {
		final Thread[] loader = new Thread[1];
		SNViewManager.instance().addView("index.html", new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				loader[0] = Thread.currentThread();
				super.loadUrl(url);
			}
		});
		call("Geolocation", "getCurrentPosition", "{\"success\":\"5\",\"failure\":\"6\"}");
		fix(48.85, 2.35, 1000);
		// awaitAnswer polls, because the answer may be loaded by another thread after fix returns.
		JSONObject coords = new JSONArray(awaitAnswer(5)).getJSONObject(0).getJSONObject("coords");
		assertEquals(48.85, coords.getDouble("latitude"), 1e-9);
		assertEquals(2.35, coords.getDouble("longitude"), 1e-9);
		assertEquals(Looper.getMainLooper().getThread(), loader[0]);

		// A second request answers too, through the listener that the first one started.
		call("Geolocation", "getCurrentPosition", "{\"success\":\"9\",\"failure\":\"10\"}");
		awaitAnswer(9);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Two requests leave a single GPS listener registered.
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void watchPositionReportsEveryFrequency() throws Exception {
		call("Geolocation", "watchPosition", "{\"success\":\"7\",\"failure\":\"8\",\"frequency\":\"500\"}");
		try {
			fix(10, 20, 1000);
			assertEquals(10, new JSONArray(awaitAnswer(7)).getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 1e-9);
			fix(11, 21, 2000);
			// The sleep is three times the requested frequency of 500, leaving the watch's timer
			// time to report the second fix.
			Thread.sleep(1500);
			assertEquals(11, new JSONArray(answer(7)).getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 1e-9);
		} finally {
			// The watch's timer outlives the test; stop it so no later page gets its answers.
			((Timer) ReflectionHelpers.getField(Geolocation.sharedInstance(), "_timer")).cancel();
		}
	}

	@Test
	public void notificationSendsThePressedButtonLowerCased() throws Exception {
		// The buttons come as a comma list, and the first becomes the positive button. Pressing
		// the negative one sends its text, lower-cased to "no", to callback 9.
		call("Notification", "show", "{\"title\":\"T\",\"message\":\"M\",\"buttons\":\"Yes,No\",\"callback\":9}");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("no", new JSONArray(answer(9)).getString(0));
	}

	@Test
	public void vibrateLasts300Milliseconds() {
		call("Notification", "vibrate", "{}");
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(vibrator.isVibrating());
		// An empty packet still gives a vibration of 300 ms.
		assertEquals(300, vibrator.getMilliseconds());
	}

	@Test
	public void openUrlStartsViewIntentButNoMissingApp() {
		// An http URL starts a VIEW intent with that URI as its data.
		call("OpenURL", "open", "{\"url\":\"http://example.com/a\"}");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://example.com/a"), started.getData());

		// A launch_apk: URL naming a package that is not installed starts no activity.
		call("OpenURL", "open", "{\"url\":\"launch_apk:com.example.missing\"}");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void appOpenedByUrlTellsTheWatchingPage() throws Exception {
		call("OpenURL", "watch", "{\"callback\":11,\"__source\":\"" + SOURCE + "\"}");
		// newIntent runs onNewIntent, which hands the VIEW intent's URI to OpenURL. The watch's
		// answer is a JSON object rather than an argument array, and its sourceApplication is
		// empty.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("snapp://x?y=1")));
		JSONObject opened = new JSONObject(answer(11));
		assertEquals("snapp://x?y=1", opened.getString("url"));
		assertEquals("", opened.getString("sourceApplication"));
	}

	@Test
	public void coldStartByUrlHandsTheSchemeToThePage() throws Exception {
		// A fresh activity launched by a VIEW intent. onCreate hands the URI to OpenURL after
		// starting to load the index page. When the page finishes, updateApplicationScheme writes
		// the scheme into every view, and lastUrl idles the main looper so this has happened.
		controller = Robolectric.buildActivity(SNActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("snapp://cold"))).setup();
		String url = lastUrl("index.html");
		assertTrue(url, url.startsWith("javascript:Ext.device.Communicator.applicationScheme = "));
		assertTrue(url, url.contains("snapp:"));
	}

	@Test
	public void orientationWatchSendsEachSensorChange() throws Exception {
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(manager).addSensor(sensor);
		call("Orientation", "watch", "{\"callback\":\"12\"}");

		// The legacy values are azimuth 90, pitch -10 and roll 5, and the timestamp is 1 s in
		// nanoseconds.
		SensorEvent event = SensorEventBuilder.newBuilder(sensor, new float[] { 90f, -10f, 5f }).setTimestamp(1000000000L).build();
		shadowOf(manager).sendSensorEventToListeners(event);
		JSONObject angles = new JSONArray(answer(12)).getJSONObject(0);
		// The legacy listener filters the azimuth and turns the roll's sign, as on a phone.
		assertTrue(angles.has("alpha"));
		assertEquals(-10, angles.getDouble("beta"), 1e-6);
		assertEquals(-5, angles.getDouble("gamma"), 1e-6);

		// Destroying the activity runs onDestroy, which unregisters the Orientation listener, so
		// the sensor manager has none left.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(manager).getListeners().isEmpty());
	}
}
