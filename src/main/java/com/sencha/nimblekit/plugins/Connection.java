/*
 * Reports the device's network state to a web page's JavaScript. A caller passes `watch` a JSON
 * packet holding a callback id and a source page. `watch` stores both, then registers a
 * connectivity broadcast receiver on the root activity. On each broadcast, the NetworkInfo goes
 * through `getConnectionInfo` and `getType` to get a type string. The code then builds a
 * one-element JSON array with "online" and "type" and runs `Ext.device.Communicator.invoke` with
 * the stored callback in the web view for the stored page. One shared instance holds the callback,
 * page and receiver, so a later `watch` replaces the routing of an earlier one.
 */
package com.sencha.nimblekit.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Connection extends SNW3CAction {

	public static int NOT_REACHABLE                          = 0;
	public static int REACHABLE_VIA_CARRIER_DATA_NETWORK     = 1;
	public static int REACHABLE_VIA_WIFI_NETWORK             = 2;
	
	private final static String TAG = Connection.class.getSimpleName();
	private static Connection _instance = null;
	/**
	 * Stays -1 until a `watch` packet yields a numeric "callback". A packet that fails to parse
	 * leaves the previous value in place.
	 */
	private int _callback = -1;
	
	//store the current source page to call back upon update.
	private String _sourcePage                               = "index.html"; // default

	/**
	 * The Connection types
	 */
	private static final String TYPE_UNKNOWN                 = "unknown";
	private static final String TYPE_NONE                    = "NONE";
	private static final String TYPE_WIFI                    = "WIFI";
	private static final String TYPE_2G                      = "CELL_2G";
	private static final String TYPE_3G                      = "CELL_3G";
	private static final String TYPE_4G                      = "CELL_4G";
	
	private static final String WIFI = "wifi";
	private static final String MOBILE = "mobile";
	private static final String GSM = "gsm";
	private static final String GPRS = "gprs";
	private static final String EDGE = "edge";
	private static final String CDMA = "cdma";
	private static final String UMTS = "umts";
	private static final String ONEXRTT = "1xrtt";
	private static final String EHRPD = "ehrpd";
	private static final String HSUPA = "hsupa";
	private static final String HSDPA = "hsdpa";
	private static final String HSPA = "hspa";
	private static final String LTE = "lte";
	private static final String UMB = "umb";
	private static final String HSPA_PLUS = "hspa+";
    
	private BroadcastReceiver _receiver = null;
	private ConnectivityManager _connManager = null;

	private Connection() {

	}

	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static Connection sharedInstance() {

		if (_instance == null) {
			
			_instance = new Connection();
		}

		return _instance;
	}
    
	/**
	 * Get the type of network the device is connected to.
	 * Specifically for cellular connections, we get the name of the specified sub-network.
	 */
	private String getType(NetworkInfo info) {

		// Null info gives TYPE_NONE. A non-null info whose type name is neither wifi nor mobile
		// gives "unknown", as does a mobile subtype that none of the lists match. Example: type
		// "MOBILE" with subtype "HSPA+" lowercases to "hspa+". That misses the exact "hspa" test
		// in the 3G list and matches HSPA_PLUS, so the result is CELL_4G.
		String type = TYPE_UNKNOWN; // Unknown
		
		if (info != null) {		
			//determine what kind of connection we have.
			String infoString = info.getTypeName();
			
			if (infoString.toLowerCase().equals(WIFI)) {
				
				type = TYPE_WIFI; // WiFi
				
			} else if (infoString.toLowerCase().equals(MOBILE)) {
				
				// For mobile networks, the subtype name rather than the type name decides the
				// generation. Every comparison lowercases it first, so the casing of the
				// platform's strings does not matter.
				infoString = info.getSubtypeName();
				
				if (infoString.toLowerCase().equals(GSM) ||
					infoString.toLowerCase().equals(GPRS) ||
					infoString.toLowerCase().equals(EDGE)) {
					
					return type = TYPE_2G; // 2G
					
				} else if (infoString.toLowerCase().startsWith(CDMA) ||
								infoString.toLowerCase().equals(UMTS) ||
								infoString.toLowerCase().equals(ONEXRTT) ||
								infoString.toLowerCase().equals(EHRPD) ||
								infoString.toLowerCase().equals(HSUPA) ||
								infoString.toLowerCase().equals(HSDPA) ||
								infoString.toLowerCase().equals(HSPA)) {
					
					// CDMA is matched by prefix, so any subtype name beginning with "cdma" lands
					// here. The other 3G names must match exactly.
					return type = TYPE_3G; // 3G
					
				} else if (infoString.toLowerCase().equals(LTE) ||
							infoString.toLowerCase().equals(UMB) ||
							infoString.toLowerCase().equals(HSPA_PLUS)) {
					
					return type = TYPE_4G; // 4G
				
				}
			}
		} else {
			type = TYPE_NONE; // No connection
		}
		
		return type;
	}
	
	private void setContext(Context ctx) {
		// Fetches the connectivity manager, then replaces any earlier receiver, so repeated
		// `watch` calls never leave two receivers sending callbacks. Unregistering throws
		// IllegalArgumentException when the receiver is not registered with this context; that
		// exception is ignored.
		this._connManager = (ConnectivityManager) (ctx.getSystemService(Context.CONNECTIVITY_SERVICE));

		IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        if (_receiver != null) {
        	try {
            	ctx.unregisterReceiver(_receiver);
            } catch (IllegalArgumentException ignore) {
            	// Ignore this
            }
        	_receiver = null;
        }
        
        // Always true at this point, because the block above sets `_receiver` to null.
        if (_receiver == null) {
        	
        	_receiver = new BroadcastReceiver() {
            	// Reads the NetworkInfo sent with the connectivity broadcast and forwards it, so
            	// every network change produces one JavaScript callback.
            	public void onReceive(Context context, Intent intent) {
                	
                	// execute JS callback with the new status of the connection that was just changed                
                	updateConnectionInfo((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
            	}
        	};

	        try {
	        	ctx.registerReceiver(_receiver, filter);
	    	} 
	        catch (Exception e)
	    	{
	    		// On a failed registration the field goes back to null, so the next `setContext`
	    		// skips the unregister step.
	    		_receiver = null;
	    		Log.e(TAG, "Failed to registed receiver");
	    	}
        }        
	}

	private String getConnectionInfo(NetworkInfo info) {

		// Handles null and disconnected info here, so `getType` is only reached with a non-null,
		// connected network.
		String type = TYPE_NONE;
		
		if (info != null) {
			// If we are not connected to any network set type to none
			if (!info.isConnected()) {
				
				type = TYPE_NONE;
				
			} else {
				
				type = getType(info);
			}
		}
		
		return type;
	}

	private void updateConnectionInfo(NetworkInfo info) {

		// Builds a payload such as [{"online":true,"type":"WIFI"}]. "online" needs the network to
		// be both available and connected. A JSONException is swallowed, and in that case nothing
		// is sent to the page.
		JSONStringer obj = new JSONStringer();
		
		try {
			
			obj.array().object()
			   .key("online").value(info.isAvailable() && info.isConnected())
			   .key("type").value(getConnectionInfo(info))
			   .endObject()
			   .endArray();
			
			String result = obj.toString();
			WebView webView = SNViewManager.instance().getViewForPage(_sourcePage);
			// The callback id is sent as a quoted string, followed by the array of arguments.
			String url = "javascript:Ext.device.Communicator.invoke('"+_callback+"', "+result+");";
			
			webView.loadUrl(url);
			
		} catch (JSONException e) {
			
			// Nothing
		}
	}
	
	public void watch(String packet) {

		JSONObject json = null;
		
		try {
			// If the packet does not parse, `json` stays null. The lookup in the next block then
			// throws, which is logged and leaves `_sourcePage` unchanged.
			json = (JSONObject) new JSONTokener(packet).nextValue();
			_callback = Integer.parseInt(json.getString("callback"));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		// Get the path of the source page for callback routing.	    
        try {
	    	_sourcePage = json.getString("__source");
	    	// Keeps only the text after the last slash, so "www/app/index.html" becomes
	    	// "index.html". With no slash, lastIndexOf gives -1 and substring(0) keeps the whole
	    	// string.
	    	int slash = _sourcePage.lastIndexOf("/");
	    	_sourcePage = _sourcePage.substring(slash+1);
        } catch (Exception ex) {
        	Log.e(TAG, ex.toString());
        }
		
		// The receiver is registered even when parsing failed. Callbacks then use whatever
		// callback id and page were already stored.
		setContext(SNEngine.instance().getRootActivity());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
