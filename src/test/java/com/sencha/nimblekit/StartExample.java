package com.sencha.nimblekit;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's example: the app started as Android starts it, one contact in the phone, and the
 * page asking for all contacts through the engine's interface.
 */
public class StartExample extends PageTest {

	@Test
	public void pageAsksForContacts() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		long id = ContentUris.parseId(activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		// Data rows join their contact through CONTACT_ID, and MIMETYPE marks which kind of row,
		// name or phone, they are.
		name.put(Data.CONTACT_ID, id);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, "Ada");
		activity.getContentResolver().insert(Data.CONTENT_URI, name);
		ContentValues phone = new ContentValues();
		phone.put(Data.CONTACT_ID, id);
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, "555-0100");
		phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
		activity.getContentResolver().insert(Data.CONTENT_URI, phone);

		String packet = "{\"success\":\"1\",\"failure\":\"2\",\"__source\":\"" + SOURCE + "\"}";
		System.out.println("page sends:  SNEngine.call(\"Contacts\", \"all\", " + packet + ")");
		call("Contacts", "all", packet);
		System.out.println("page gets:   " + lastUrl("index.html"));
	}
}
