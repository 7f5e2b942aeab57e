package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Geolocation extends SNW3CAction {
	/**
	 * Two minutes in milliseconds (120000), compared with differences of Location.getTime()
	 * values.
	 */
	private final static int TWO_MINUTES = 1000 * 60 * 2;
	private static final String TAG = Geolocation.class.getSimpleName();
	private static Geolocation _instance = null;
	public Location savedLocation = null;
	private LocationManager _locationManager = null;
	private boolean _isListening = false;
	private int _watch_success = -1;
	private int _watch_failure = -1;
	private Timer _timer = null;
	
	private Geolocation() {
		_locationManager = (LocationManager)SNEngine.instance().getRootActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}
	
	public static Geolocation sharedInstance() {
		if (_instance == null)
			_instance = new Geolocation();

		return _instance;
	}

	/**
	 * Decides whether a new fix should replace the saved one. A null current best is always
	 * replaced. A fix more than two minutes newer always wins, and one more than two minutes older
	 * always loses. Inside that window accuracy decides, where accuracy is a radius in meters, so
	 * smaller is better.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean ret = false;
	    if (currentBestLocation == null) {
	        ret = true;
	    }
	    else {
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;
	
		    if (isSignificantlyNewer) {
		        ret = true;
		        // If it's been more than two minutes since the current location, use the new location
		        // because the user has likely moved
		    } else if (isSignificantlyOlder) {
		        // If the new location is more than two minutes older, it must be worse
		    } else {
		    	// Check whether the new location fix is more or less accurate
			    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    // A newer fix from the same provider still wins when it is up to 200 m less
			    // accurate. For example, 250 against 100 gives 150, which is accepted.
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
			    
			    if (isMoreAccurate) {
			        ret = true;
			    } else if (isNewer && !isLessAccurate) {
			        ret = true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        ret = true;
		        }
		    }
	    }
	    return ret;
	}
	
	/** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

	/**
	 * Registers one listener for both network and GPS. Returns false if either request throws, for
	 * example when a provider is absent. If the network request succeeds and the GPS request
	 * throws, the network registration stays in place. Once both succeed, later calls register
	 * nothing more.
	 */
	private boolean StartListeningGeolocation() {
		boolean ret = true;
		if (_isListening) {
			ret = true;
		}
		else {
			LocationListener locationListener = new LocationListener() {
				
				public void onLocationChanged(Location location) {
					if (isBetterLocation(location, savedLocation)) {
						savedLocation = location;
					}
				}
			
				public void onProviderDisabled(String provider) {}
		
				public void onProviderEnabled(String provider) {}
		
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			
			
			ret = false;
			try {
				// A minimum time and distance of 0 ask for every update the provider produces.
				_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				ret = true;
				_isListening = true;
			} catch (Exception e) {}
			
		}
		
		return ret;
	}
	

	/**
	 * Builds a one-element array holding a position object, and altitudeAccuracy is always 0.
	 * Returns "" if building throws, for example because JSONStringer rejects NaN or infinite
	 * numbers.
	 */
	public String JSONFromLocation(Location location) {
		String ret = "";
		JSONStringer obj = new JSONStringer();
		try {
			obj.array()
			    .object()
			        .key("coords")
			        .object()
			            .key("latitude").value(location.getLatitude())
				    	.key("longitude").value(location.getLongitude())
				    	.key("altitude").value(location.getAltitude())
				    	.key("accuracy").value(location.getAccuracy())
				    	.key("altitudeAccuracy").value(0)
				    	.key("speed").value(location.getSpeed())
				    	.key("heading").value(location.getBearing())
			        .endObject()
			        .key("timestamp").value(location.getTime())
			    .endObject()
			.endArray();
			ret = obj.toString();
		} catch (Exception e) {}

		return ret;
	}

	
	/**
	 * Blocks the calling thread. It polls savedLocation every 2 s and reports failure after the
	 * 11th empty poll, about 22 s. Once any fix is saved, it reports that fix at once, however old
	 * it is. Answers are loaded into the page on the UI thread.
	 */
	public void waitForLocationUpdate(int success, int failure) {
		int limit = 0;
		String result = "Could not retrieve location";
		while (savedLocation == null) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {}
			
			limit++;
			
			if (limit > 10) {
				JSONStringer obj = new JSONStringer();
				try {
					obj.array()
						.value(result)
					.endArray();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result = obj.toString();
				SNEngine.instance().invokeCallback(failure, result);
				return;
			}
		}
		result = JSONFromLocation(savedLocation);
		SNEngine.instance().invokeCallback(success, result);
		Log.e(TAG, result);
	}


	/**
	 * Each tick copies the current ids and waits on a new thread, so the Timer thread never
	 * blocks. With a short frequency, several waits can overlap.
	 */
	class LocationUpdateTask extends TimerTask {
		public void run() {
			final int s = _watch_success;
			final int f = _watch_failure;
			new Thread(new Runnable() {
				public void run() {
					waitForLocationUpdate(s, f);
				}
			}).start();
		}
	}

	/**
	 * args holds success, failure and frequency as numeric strings. Missing or unparsable ids keep
	 * their previous values, -1 at first, and frequency defaults to 1000 ms. The old timer is
	 * cancelled first, so only one schedule runs.
	 */
	public void watchPosition(String args) {
		JSONObject json = null;
		String result;
    	int frequency = 1000;
		try {
			json = (JSONObject) new JSONTokener(args).nextValue();
		} catch (Exception e) {
			json = null;
		}
		if (json != null)
		{
			try {
				_watch_success = Integer.parseInt(json.getString("success"));
			} catch (Exception e) {}
			
			try {
				_watch_failure = Integer.parseInt(json.getString("failure"));
			} catch (Exception e) {}
			
			try {
				frequency = Integer.parseInt(json.getString("frequency"));
			} catch (Exception e) {}
		}
		
		if (_timer != null)
			_timer.cancel();
		
		if (!StartListeningGeolocation()) {
			try {
				result = "Could not start geolocation services";
				JSONStringer obj = new JSONStringer();
				try {
					obj.array()
						.value(result)
					.endArray();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result = obj.toString();
				WebView webView = SNViewManager.instance().getViewForPage("index.html");
				String url = "javascript:Ext.device.Communicator.invoke('" + _watch_failure + "', " + result + ");";
				webView.loadUrl(url);
			} catch (Exception e) {}
		}
		
		
		_timer = new Timer();
		// A delay of 0 runs the first tick immediately. Timer.schedule throws
		// IllegalArgumentException unless frequency is positive.
		_timer.schedule(new LocationUpdateTask(), 0, frequency);
		
	}
	
	/**
	 * Ids default to -1 when args is unreadable. Listeners are started only when not already
	 * listening; a failure to start is reported once, and otherwise each call waits on a background
	 * thread.
	 */
	public void getCurrentPosition(String args) {
		int success = -1;
		int failure = -1;
		boolean res;
		
		JSONObject json = null;
		String result;
		
		
		try {
			json = (JSONObject) new JSONTokener(args).nextValue();
		} catch (Exception e) {
			json = null;
		}
		if (json != null)
		{
			try {
				success = Integer.parseInt(json.getString("success"));
			} catch (Exception e) {}
			
			try {
				failure = Integer.parseInt(json.getString("failure"));
			} catch (Exception e) {}
		}
		
		
		if (!_isListening)
		{
			res = StartListeningGeolocation();
			
			if (!res) {
				try {
					result = "Could not start geolocation services";
					JSONStringer obj = new JSONStringer();
					try {
						obj.array()
							.value(result)
						.endArray();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					result = obj.toString();
					WebView webView = SNViewManager.instance().getViewForPage("index.html");
					String url = "javascript:Ext.device.Communicator.invoke('" + failure + "', " + result + ");";
					webView.loadUrl(url);
				} catch (Exception e) {}
				return;
			}
		}
		
		final int s = success;
		final int f = failure;
		
		new Thread(new Runnable() {
			public void run() {
				waitForLocationUpdate(s, f);
			}
		}).start();
		
		
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

}
