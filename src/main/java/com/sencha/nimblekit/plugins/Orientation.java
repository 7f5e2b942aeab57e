/*
 * Streams device orientation angles to the page as alpha, beta and gamma through a callback id.
 * watch registers the singleton with the sensor manager through the older SensorListener interface
 * and records the id. Each reading then builds a one-element JSON array and loads a javascript:
 * URL into the index.html view. That URL calls Ext.device.Communicator.invoke with the id and the
 * array.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.webkit.WebView;

import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Orientation extends SNW3CAction implements SensorListener {
    private static Orientation _instance = null;
    private int _callback = -1;
    private final SensorManager _sensorManager;
    
    private Orientation() {
        _sensorManager = (SensorManager)SNEngine.instance().getRootActivity().getSystemService(Context.SENSOR_SERVICE);
    }
    
    public static Orientation sharedInstance() {
		if (_instance == null)
			_instance = new Orientation();

		return _instance;
	}
    
    public void watch(String args) {
    	// Registration happens before args are parsed, so readings flow even when the callback id
    	// cannot be read and stays -1.
    	_sensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
    	
    	JSONObject json;
		try {
			json = (JSONObject) new JSONTokener(args).nextValue();
			_callback = Integer.parseInt(json.getString("callback"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) { /*NOTHING*/ } ;

    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        // This overload forwards only gyroscope events, passing their first three values as alpha,
        // beta and gamma.
        if (sensor.getType() == Sensor.TYPE_GYROSCOPE){
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            
            JSONStringer obj = new JSONStringer();
        	try {
				obj.array()
			 		.object()
         				.key("alpha").value(x)
         				.key("beta").value(y)
         				.key("gamma").value(z)
         			.endObject()
				.endArray();
				String result = obj.toString();
				
			
				WebView webView = SNViewManager.instance().getViewForPage("index.html");
				// The id is quoted as a string, and the JSON array is spliced in as a literal
				// argument.
				String url = "javascript:Ext.device.Communicator.invoke('" + _callback + "', " + result + ");";
				webView.loadUrl(url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
        }
        
    }

	/**
	 * Receives readings for the SENSOR_ORIENTATION registration made in watch. values[0], [1] and
	 * [2] are sent unchanged, so a reading of 90, -10, 5 reaches the page as alpha 90, beta -10,
	 * gamma 5.
	 */
	public void onSensorChanged(int sensor, float[] values) {
        float x = values[0];
        float y = values[1];
        float z = values[2];

        JSONStringer obj = new JSONStringer();
    	try {
			obj.array()
		 		.object()
     				.key("alpha").value(x)
     				.key("beta").value(y)
     				.key("gamma").value(z)
     			.endObject()
			.endArray();
			String result = obj.toString();
			
		
			WebView webView = SNViewManager.instance().getViewForPage("index.html");
			String url = "javascript:Ext.device.Communicator.invoke('" + _callback + "', " + result + ");";
			webView.loadUrl(url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onAccuracyChanged(int sensor, int accuracy) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
