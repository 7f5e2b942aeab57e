/*
 * Stand-in for the phone's contacts provider, which Robolectric does not hold. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY) and fill it
 * through the ContentResolver: insert into Contacts.CONTENT_URI gives a contact, insert into
 * Data.CONTENT_URI (with Data.CONTACT_ID, Data.MIMETYPE and the kind's columns) a data row; a
 * photo is a Photo.CONTENT_ITEM_TYPE row with Photo.PHOTO. It answers Contacts.CONTENT_URI,
 * Data.CONTENT_URI, Phone.CONTENT_URI and Email.CONTENT_URI queries and a contact's photo
 * directory, from an in-memory SQLite database.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		StringBuilder columns = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			columns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		}
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT" + columns + ")");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 1 && path.get(0).equals("contacts")) {
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		}
		if (path.size() == 3 && path.get(2).equals(Contacts.Photo.CONTENT_DIRECTORY)) {
			return db.query("data", projection, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] { path.get(1), Photo.CONTENT_ITEM_TYPE }, null, null, null);
		}
		if (uri.equals(Phone.CONTENT_URI) || uri.equals(Email.CONTENT_URI)) {
			String mimeType = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
			List<String> args = new ArrayList<String>(Collections.singletonList(mimeType));
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
			String where = Data.MIMETYPE + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
			return db.query("data", projection, where, args.toArray(new String[0]), null, null, sortOrder);
		}
		if (uri.equals(Data.CONTENT_URI)) {
			return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.equals(Contacts.CONTENT_URI) ? "contacts" : "data";
		return ContentUris.withAppendedId(uri, db.insert(table, "_id", values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
