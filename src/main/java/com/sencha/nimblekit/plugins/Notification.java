/*
 * Shows native alert dialogs and short vibrations for the web page, through a singleton created on
 * first call. show parses its JSON arguments on the UI thread and builds a dialog of up to three
 * buttons that share one click listener. That listener sends the lowercased text of the pressed
 * button back through the engine's callback id. vibrate ignores its argument.
 */
package com.sencha.nimblekit.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Button;

import com.sencha.nimblekit.SNEngine;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Notification extends SNW3CAction {
	private static final String TAG = Notification.class.getSimpleName();

	private static Notification _instance = null;
	
	public static Notification sharedInstance() {
		if (_instance == null)
			_instance = new Notification();

		return _instance;
	}
	
	private Notification() {}
	
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String BUTTONS = "buttons";
	private static final String CALLBACK = "callback";

	public void show(final String args) {
		SNEngine.instance().getRootActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(args);
					final String title = jsonObject.optString(TITLE);
					final String message= jsonObject.optString(MESSAGE);
					
					// Buttons come as one comma-separated string. "Yes,No" gives a positive Yes
					// and a negative No, a third entry becomes the neutral button, and any further
					// entries are dropped.
					String[] buttonsValue = jsonObject.optString(BUTTONS).split(",");
					// A missing or non-numeric callback yields 0, which the click listener treats
					// as no callback.
					final int callback = jsonObject.optInt(CALLBACK);
					
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (callback > 0) {
								try {
									// The dialog passes which as the pressed button's constant, so
									// getButton finds that button and its label is read back
									// rather than tracked separately; pressing No above sends
									// ["no"].
									Button pressed = ((AlertDialog)dialog).getButton(which);
									String buttonValue = pressed.getText().toString().toLowerCase();
									
									JSONStringer jsonStringer = new JSONStringer().array().value(buttonValue).endArray();
									SNEngine.instance().invokeCallback(callback, jsonStringer.toString());
									
								} catch (JSONException e) {
									Log.e(TAG, e.toString());
								}
							}
						}
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(SNEngine.instance().getRootActivity())
						.setTitle(title)
						.setMessage(message);
					
					int n = (buttonsValue == null) ? 0 : buttonsValue.length;
					
					String buttonText;
					
					buttonText = (n > 0) ? buttonsValue[0] : "OK"; 
					builder.setPositiveButton(buttonText, clickListener);
					
					if (n > 1) builder.setNegativeButton(buttonsValue[1], clickListener);
					if (n > 2) builder.setNeutralButton(buttonsValue[2], clickListener);
					
					AlertDialog alert = builder.create();
					alert.show();
				} catch (JSONException e) {
					// Malformed args are only logged, and no dialog is shown.
					Log.e(TAG, e.toString());
				}
			}
		});
    }

	public void vibrate(String arg) {
		Vibrator v = (Vibrator) SNEngine.instance().getRootActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// A fixed 300 ms buzz, whatever arg holds.
		long duration = 300;
		v.vibrate(duration);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
	}	
}
