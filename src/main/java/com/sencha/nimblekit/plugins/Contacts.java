/*
 * Gives a web page access to the device address book and contact photos through three entry
 * points. Each takes a JSON packet and answers by running `Ext.device.Communicator.invoke` with a
 * callback id in the web view for a page. `all` walks every contact and, for each one, queries the
 * data table for names, phones, emails, note, postal addresses, organization and websites,
 * building one map per contact. `getThumbnail` and `getLocalizedLabel` answer single requests.
 * Multi-valued fields are keyed "kind:index:type", and `getLocalizedLabel` turns such a key back
 * into readable text. The shared instance keeps the page and image flag set by the last `all`
 * call, so the other two entry points reply to that page.
 */
package com.sencha.nimblekit.plugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;
import android.webkit.WebView;

import com.sencha.nimblekit.SNCommon;
import com.sencha.nimblekit.SNEngine;
import com.sencha.nimblekit.SNViewManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Contacts extends SNW3CAction {

	private static Contacts _instance = null;
	private static final String TAG = Contacts.class.getSimpleName();
	/**
	 * Set again by each `all` call. optBoolean yields false when "includeImages" is absent or not
	 * a boolean.
	 */
	private boolean _includeImages = false;
	/**
	 * Only `all` updates this field. `getThumbnail` and `getLocalizedLabel` reply to whichever
	 * page `all` last recorded, or "index.html" before any `all` call.
	 */
	private String _sourcePage = "index.html";
	
	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String ID = "id";
	private static final String INCLUDE_IMAGES = "includeImages";
	private static final String CALLBACK = "callback";
	private static final String LABEL = "label";
	/**
	 * Joins the parts of field keys in `all` and splits them apart again in `getLocalizedLabel`,
	 * e.g. "phone:1:2".
	 */
	private static final String DIVIDER = ":";
	
	private static final String KEY_ID = "id";
	private static final String KEY_FIRST_NAME = "first_name";
	private static final String KEY_LAST_NAME = "last_name";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_EMAILS = "emails";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_PHONES = "phones";
	private static final String KEY_THUMBNAIL = "thumbnail";
	private static final String KEY_NOTE = "note";
	private static final String KEY_STREET = "street";
	private static final String KEY_CITY = "city";
	private static final String KEY_ZIP = "zip";
	private static final String KEY_STATE = "state";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_ADDRESSES = "addresses";
	private static final String KEY_ORGANIZATION = "organization";
	private static final String KEY_JOB_TITLE = "job_title";
	private static final String KEY_URL = "url";
	private static final String KEY_URLS = "urls";
	
	private Contacts() {
		
	}
	
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static Contacts sharedInstance() {
		
		if (_instance == null) {
			
			_instance = new Contacts();
		}
		
		return _instance;
	}
	
	public Base64InputStream openPhoto(long contactId) {
	    
		// Builds the contact's content URI from its id and opens the contact's photo stream. It
		// returns null when the contact has no photo. Otherwise it wraps the stream in a Base64
		// encoder (DEFAULT flags, encode = true), so reading it yields base64 text of the image
		// bytes rather than the bytes themselves. The caller must close the returned stream.
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(SNEngine.instance().getRootActivity().getContentResolver(), contactUri);
	    
	    if (input == null) {
	    	
	        return null;
	    }
	    
	    Base64InputStream b64 = new Base64InputStream(input, Base64.DEFAULT, true);
	    
	    return b64;
	}
	
	public void getThumbnail(String packet) {
		
		// The packet needs "success" and "id" as numeric strings. Any failure while parsing or
		// reading the photo leaves `result` as "" and the callback at -1, and a reply is still
		// sent.
		int successCallback = -1;
		String result = "";
		
		try {
			JSONObject json = (JSONObject) new JSONTokener(packet).nextValue();
            successCallback = Integer.parseInt(json.getString(SUCCESS));
            long id = Long.parseLong(json.getString(ID));
            result = getBase64StringForThumbnail(id);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

        try {
        	// we send an empty string in the event of an error.
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add(result);
            // The reply argument list is a single string: the data URL, or "" after an error.
            String json = SNCommon.listToJSON(arguments).toString();
            WebView webView = SNViewManager.instance().getViewForPage(_sourcePage);            
            String url = "javascript:Ext.device.Communicator.invoke('"+successCallback+"', "+json+");";
			webView.loadUrl(url);

        } catch (Exception e) {
        	Log.e(TAG, e.toString());
        }
	}
	
	/**
	 * Reads the whole base64-encoded photo into memory and prefixes it with a data-URL header, so
	 * the page can use the result directly as an image source.
	 */
	private String getBase64StringForThumbnail(long id) throws IOException {
		
		Base64InputStream iStream = openPhoto(id);
        // The bytes read are already base64 text, so converting them to a String needs no further
        // encoding.
        byte[] buffer = iStream.readAllBytes();
        iStream.close();
        String result = "data:image/jpg;base64,"+new String(buffer);
        
		return result;
	}
	
	
	public void getLocalizedLabel(String packet) {
		
		// Expands a field key from `all` into a display label. Example: "phone:2:1" splits into
		// ["phone","2","1"], giving postfix " 2". Phone type 1 maps to the platform's localized
		// home label, so the reply is that label plus " 2". An index of "0" marks the only entry
		// of its type and adds no postfix, so "organization:0:1" becomes "Company".
		String result = "";
		String postfix = "";
		int successCallback = -1;
		
		try {
			JSONObject json = (JSONObject) new JSONTokener(packet).nextValue();
            successCallback = Integer.parseInt(json.getString(CALLBACK));
            String full_label = json.getString(LABEL);
            String delims = DIVIDER;
            String[] tokens = full_label.split(delims);
            Activity ctx = SNEngine.instance().getRootActivity();
            result = full_label;
            
            // Labels that do not split into exactly three parts are sent back unchanged.
            if (tokens.length == 3) {
            	
                String label = tokens[0];
                result = label;
                
                if (tokens[1].equals("0")) {
                	
                	postfix = "";
                	
                } else {
                	
                	postfix = " "+tokens[1];
                }
                
                // If the type part is not numeric, the catch is reached after `result` and
                // `postfix` are already set, so "phone:2:x" replies "phone 2".
                int type = Integer.parseInt(tokens[2]);
                
                // For type 0 (custom) with a non-empty label, the platform's `getTypeLabel`
                // returns the label passed in, so "phone:1:0" becomes "phone 1". Kinds not listed
                // here keep their bare name plus the postfix.
                if (label.equals("phone")) {
                	
                	String string_label = (String) Phone.getTypeLabel(ctx.getResources(), type, label);
                	result = string_label;
                	
                } else if (label.equals("email")) {
                	
                	String string_label = (String) Email.getTypeLabel(ctx.getResources(), type, label);
                	result = string_label;
                	
                } else if (label.equals("address")) {
                	
                	String string_label = (String) StructuredPostal.getTypeLabel(ctx.getResources(), type, label);
                	result = string_label;
                	
                } else if (label.equals("organization")) {
                	
                	result = "Company";
                	
                } else if (label.equals("job_title")) {
                	
                	result = "Job Title";
                }
            }
            
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
        try {
        	// we send an empty string in the event of an error.
            ArrayList<String> arguments = new ArrayList<String>();
            // A packet that fails before the label is read sends "" to callback -1.
            arguments.add(result+postfix);
            String json = SNCommon.listToJSON(arguments).toString();
            WebView webView = SNViewManager.instance().getViewForPage(_sourcePage);            
            String url = "javascript:Ext.device.Communicator.invoke('"+successCallback+"', "+json+");";
			webView.loadUrl(url);

        } catch (Exception e) {
        	Log.e(TAG, e.toString());
        }		
	}
	
	/**
	 * The packet needs "success" and "failure" as integer strings. The reply is [[contact, ...]]:
	 * a list holding one list of maps, one map per contact. Each map holds "id" and, when present,
	 * first and last name, "phones", "emails", "note", "addresses", "urls", and organization and
	 * job title entries. Any exception, also a missing key, is sent to failure as [message].
	 */
	public void all(String packet) {
		
		int successCallback = -1;
		int failureCallback = -1;
		
		try {
			JSONObject json = (JSONObject) new JSONTokener(packet).nextValue();
            successCallback = Integer.parseInt(json.getString(SUCCESS));
            failureCallback = Integer.parseInt(json.getString(FAILURE));
            // Stored on the instance, so the flag also persists beyond this call.
            _includeImages = json.optBoolean(INCLUDE_IMAGES);
            
			// Get the path of the source page for callback routing.
			try {
		    	// Keeps only the file name after the last slash, as in the `Connection` plugin. A
		    	// missing "__source" is logged and the previous page is kept.
		    	_sourcePage = json.getString("__source");
		    	int slash = _sourcePage.lastIndexOf("/");
		    	_sourcePage = _sourcePage.substring(slash+1);
            } catch (Exception ex) {
            	Log.e(TAG, ex.toString());
            }

            // The per-contact list is wrapped in an outer list. `listToJSON` then produces one
            // callback argument holding the whole array of contacts.
            ArrayList<ArrayList<HashMap<String, Object>>> arguments = new ArrayList<ArrayList<HashMap<String, Object>>>();
            
            ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
            arguments.add(results);
            
            ContentResolver cr = SNEngine.instance().getRootActivity().getContentResolver();
            // A null projection returns all columns of every contact. Each contact then gets its
            // own queries against the data table below.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            if (cur.getCount() > 0) {
            	
                while (cur.moveToNext()) {
                	
                	HashMap<String, Object> contactMap = new HashMap<String, Object>();
        			results.add(contactMap);
           		
                    // The contact id is kept as a string because it is the parameter for every
                    // selection below. It is also parsed to a long for the photo lookup.
                    String id = cur.getString(cur.getColumnIndex(BaseColumns._ID));

                    contactMap.put(KEY_ID, id);
                    
                    // add the thumbnail
                 	if (this._includeImages) {
                		
                 		// A photo failure only drops the "thumbnail" key for this contact; the
                 		// rest of the contact is still built.
                 		try {
                 			String thumbnail = getBase64StringForThumbnail(Long.parseLong(id));
                 			
                 			if (thumbnail != null) {
                 				
                 				contactMap.put(KEY_THUMBNAIL, thumbnail);
                 			}
                 			
                 		} catch (Exception ex) {
                 			Log.e(TAG, ex.toString());
                 		}
                 	}
                    
                    String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + StructuredName.CONTACT_ID + " = ?";
                    String[] whereNameParams = new String[] { StructuredName.CONTENT_ITEM_TYPE, id };
                    // Rows are ordered by given name, and each row overwrites the two keys. The
                    // names from the last row read are the ones kept.
                    Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, StructuredName.GIVEN_NAME);
                    
                    while (nameCur.moveToNext()) {
                      String given = nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME));
                      contactMap.put(KEY_FIRST_NAME, given);
                      String family = nameCur.getString(nameCur.getColumnIndex(StructuredName.FAMILY_NAME));
 					  contactMap.put(KEY_LAST_NAME, family);
                    }
                    
                    nameCur.close();
                    
                    // get phones
                    HashMap<String, String> phones = new HashMap<String, String>();
                    Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { id }, null);
                    
                    if (pCur.getCount() > 0) {
                    	
                    	// Numbers entries per type so the page can tell them apart. The first time
                    	// a type appears, the rest of the cursor is scanned for the same type. If
                    	// none follows, the counter starts at -1, so the lone entry gets index 0;
                    	// otherwise it starts at 0, so entries are numbered 1, 2, and so on.
                    	// Example with types 1, 3, 1: the first row gets "phone:1:1", the second
                    	// "phone:0:3" and the third "phone:2:1".
                    	Map<Integer, Integer> primaryItemDict = new HashMap<Integer, Integer>();
                    	
                    	while (pCur.moveToNext()) {
                    		
                    		String strPhone = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                    		int phoneType = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));

                    		if (!primaryItemDict.containsKey(phoneType)) {
                    			
                    			boolean foundAnother = true;
                    			int saveIndex = pCur.getPosition();
                    			
                    			while (pCur.moveToNext()) {
                    				
                    				int thisType = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));
                    				
                    				if (thisType == phoneType) {
                    					
                    					foundAnother = false;
                    				}
                    			}
                    			
                    			// The scan leaves the cursor past the last row. Restoring the
                    			// saved position lets the outer loop continue with the next row
                    			// instead of ending.
                    			pCur.moveToPosition(saveIndex);
                    			
                    			if (foundAnother) {
                    				
                    				primaryItemDict.put(phoneType, -1);
                    			
                    			} else {
                    				
                    				primaryItemDict.put(phoneType, 0);
                    			}
                    		}
                    			
                    		Integer value = primaryItemDict.get(phoneType);
                    		Integer next = value + 1;
                    		primaryItemDict.remove(phoneType);
                    		primaryItemDict.put(phoneType, next);
                    		// The index-plus-type key is unique per row, so no number overwrites
                    		// another in the map.
                    		String key = KEY_PHONE + DIVIDER + next + DIVIDER + phoneType;
                    		phones.put(key, strPhone);
                    	}
                    	// add phones to result
                    	contactMap.put(KEY_PHONES, phones);
                    }
                    
                    pCur.close();
                    
                    // get emails
                    HashMap<String, String> emails = new HashMap<String, String>();
                    // Reuses the phone cursor variable for the email query, after the phone cursor
                    // has been closed.
                    pCur = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[] { id }, null);
                    
                    if (pCur.getCount() > 0) {
                    	
                    	Map<Integer, Integer> primaryItemDict = new HashMap<Integer, Integer>();
                    	
                    	// Applies the same per-type numbering as for phones, with keys such as
                    	// "email:0:2". The address text comes from Email.DATA.
                    	while (pCur.moveToNext()) {
                    		
                    		String email = pCur.getString(pCur.getColumnIndex(Email.DATA));
                    		int type = pCur.getInt(pCur.getColumnIndex(Email.TYPE));
                    		
                    		if (!primaryItemDict.containsKey(type)) {
                    			
                    			boolean foundAnother = true;
                    			int saveIndex = pCur.getPosition();
                    			
                    			while (pCur.moveToNext()) {
                    				
                    				int thisType = pCur.getInt(pCur.getColumnIndex(Email.TYPE));
                    				
                    				if (thisType == type) {
                    					
                    					foundAnother = false;
                    				}
                    			}
                    			
                    			pCur.moveToPosition(saveIndex);
                    			
                    			if (foundAnother) {
                    				
                    				primaryItemDict.put(type, -1);
                    				
                    			} else {
                    				
                    				primaryItemDict.put(type, 0);
                    			}
                    		}
                    		
                    		Integer value = primaryItemDict.get(type);
                    		Integer next = value + 1;
                    		primaryItemDict.remove(type);
                    		primaryItemDict.put(type, next);
                    		String key = KEY_EMAIL + DIVIDER + next + DIVIDER + type;
                    		emails.put(key, email);
                    	}
                    	// add emails to result
                    	contactMap.put(KEY_EMAILS, emails);
                    }
                    
                    pCur.close();
                    
                    // get note
                    String noteWhere = Note.CONTACT_ID + " = ? AND " + Note.MIMETYPE + " = ?";
                    String[] noteWhereParams = new String[] {id, Note.CONTENT_ITEM_TYPE};
                    Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
                    String note = "";
                    
                    // Only the first note row is used, and an empty or missing note leaves the key out.
                    if (noteCur.moveToFirst() && !noteCur.isNull(noteCur.getColumnIndex(Note.NOTE))) {
                    	
                    	note = note + noteCur.getString(noteCur.getColumnIndex(Note.NOTE));
                    }
                    
                    noteCur.close();
                    
                    if (!note.equals("")) {
                    	
                    	contactMap.put(KEY_NOTE, note);
                    }
                    
                    // get addresses
                    String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    String[] addrWhereParams = new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                    Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);
                    
                    if (addrCur.getCount() > 0) {
                    	
                    	HashMap<String, Object> addresses = new HashMap<String, Object>();
                    	Map<Integer, Integer> primaryItemDict = new HashMap<Integer, Integer>();
                    	
                    	while (addrCur.moveToNext()) {
                    		
                    		// Each address becomes a nested map of five fields. A field with no
                    		// value in the row is stored as null.
                    		HashMap<String, String> individualAddress = new HashMap<String, String>();
                    		String street = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.STREET));
                    		String city = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.CITY));
                    		String state = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.REGION));
                    		String zip = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.POSTCODE));
                    		String country = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.COUNTRY));
                    		int type = addrCur.getInt(addrCur.getColumnIndex(StructuredPostal.TYPE));
                    
                    		individualAddress.put(KEY_COUNTRY, country);
                    		individualAddress.put(KEY_STREET, street);
                    		individualAddress.put(KEY_CITY, city);
                    		individualAddress.put(KEY_ZIP, zip);
                    		individualAddress.put(KEY_STATE, state);
                    		
                    		// Applies the same per-type numbering as for phones, with keys such as
                    		// "address:1:1".
                    		if (!primaryItemDict.containsKey(type)) {
                    			
                    			boolean foundAnother = true;
                    			int saveIndex = addrCur.getPosition();
                    			
                    			while (addrCur.moveToNext()) {
                    				
                    				int thisType = addrCur.getInt(addrCur.getColumnIndex(StructuredPostal.TYPE));
                    				
                    				if (thisType == type) {
                    					
                    					foundAnother = false;
                    				}
                    			}
                    			
                    			addrCur.moveToPosition(saveIndex);
                    			
                    			if (foundAnother) {
                    				
                    				primaryItemDict.put(type, -1);
                    				
                    			} else {
                    				
                    				primaryItemDict.put(type, 0);
                    			}
                    		}
                    		
                    		Integer value = primaryItemDict.get(type);
                    		Integer next = value + 1;
                    		primaryItemDict.remove(type);
                    		primaryItemDict.put(type, next);
                    		String key = KEY_ADDRESS + DIVIDER + next + DIVIDER + type;
                    		addresses.put(key, individualAddress);
                    	}                  	
                    	// add addresses to result
                    	contactMap.put(KEY_ADDRESSES, addresses);
                    }
                    
                    addrCur.close();
                    
                    // get organization
                    String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    String[] orgWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                    Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
                    
                    if (orgCur.getCount() > 0) {
                    	
                    	// Only the first organization row is used. Its company and title go
                    	// straight onto the contact map, not into a nested map, with the index
                    	// fixed at "0", e.g. "organization:0:1".
                    	if (orgCur.moveToFirst()) {
                    		
                    		String orgName = orgCur.getString(orgCur.getColumnIndex(Organization.COMPANY));
                    		String title = orgCur.getString(orgCur.getColumnIndex(Organization.TITLE));
                    		int type = orgCur.getInt(orgCur.getColumnIndex(Organization.TYPE));
                    		contactMap.put(KEY_ORGANIZATION + DIVIDER + "0" + DIVIDER + type, orgName);
                    		contactMap.put(KEY_JOB_TITLE + DIVIDER + "0" + DIVIDER + type, title);
                    	}
                    }
                    
                    orgCur.close();
                    
                    // get url
                    String webWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    HashMap<String, String> webURLs = new HashMap<String, String>();
                    String[] webWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
                    Cursor webCur = cr.query(ContactsContract.Data.CONTENT_URI, null, webWhere, webWhereParams, null);
                    
                    if (webCur.getCount() > 0) {
                    	
                    	Map<Integer, Integer> primaryItemDict = new HashMap<Integer, Integer>();
                    	
                    	// Applies the same per-type numbering as for phones, with keys such as
                    	// "url:0:1".
                    	while (webCur.moveToNext()) {
                    		
                    		String url = webCur.getString(webCur.getColumnIndex(Website.URL));
                    		int type = webCur.getInt(webCur.getColumnIndex(Website.TYPE));
                    	
                    		if (!primaryItemDict.containsKey(type)) {
                    			
                    			boolean foundAnother = true;
                    			int saveIndex = webCur.getPosition();
                    			
                    			while (webCur.moveToNext()) {
                    				
                    				int thisType = webCur.getInt(webCur.getColumnIndex(Website.TYPE));
                    				
                    				if (thisType == type) {
                    					
                    					foundAnother = false;
                    				}
                    			}
                    			
                    			webCur.moveToPosition(saveIndex);
                    			
                    			if (foundAnother) {
                    				
                    				primaryItemDict.put(type, -1);
                    				
                    			} else {
                    				
                    				primaryItemDict.put(type, 0);
                    			}
                    		}
                    		
                    		Integer value = primaryItemDict.get(type);
                    		Integer next = value + 1;
                    		primaryItemDict.remove(type);
                    		primaryItemDict.put(type, next);
                    		String key = KEY_URL + DIVIDER + next + DIVIDER + type;
                    		webURLs.put(key, url);
                    	}                   	
                    	// add webURLs to result
                    	contactMap.put(KEY_URLS, webURLs);
                    }
                    
                    webCur.close();
                }
            }
            cur.close();
            
            // Serializes the whole [[contact, ...]] structure in one step, after all cursors for
            // every contact have been closed.
            String result = SNCommon.listToJSON(arguments).toString();
            WebView webView = SNViewManager.instance().getViewForPage(_sourcePage);            
            String url = "javascript:Ext.device.Communicator.invoke('"+successCallback+"', "+result+");";
    		webView.loadUrl(url);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			// `JSONObject.quote` turns the exception text into a valid JavaScript string literal.
			// A failure before "failure" was parsed sends the reply to callback -1.
			SNViewManager.instance().getViewForPage(_sourcePage).loadUrl("javascript:Ext.device.Communicator.invoke('"
					+ failureCallback + "', [" + JSONObject.quote(e.toString()) + "]);");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
