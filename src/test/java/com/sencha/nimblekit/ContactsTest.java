/*
 * Tests the Contacts plugin through the engine's call. Before each test, a content provider is
 * filled with two contacts: Ada, with a name, three phones, an email, an address, an organization
 * and a photo, and Bob, with only a given name. The answers are read back from the last URL loaded
 * into a page's view.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.util.Base64;
import android.webkit.WebView;

import com.android.providers.contacts.ContactsProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsTest extends PageTest {

	/**
	 * Bytes stored as Ada's photo; the tests compare the plugin's output with their Base64 form.
	 */
	private static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F' };
	private long ada;
	private long bob;

	/**
	 * Inserts one data row. The columns are name/value pairs, so their count must be even. A
	 * byte[] is stored as a blob and anything else as its string, so Phone.TYPE_HOME is stored as
	 * "1".
	 */
	private void add(long contact, String mimeType, Object... columns) {
		ContentValues values = new ContentValues();
		values.put(Data.CONTACT_ID, contact);
		values.put(Data.MIMETYPE, mimeType);
		for (int i = 0; i < columns.length; i += 2) {
			if (columns[i + 1] instanceof byte[])
				values.put((String) columns[i], (byte[]) columns[i + 1]);
			else
				values.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		activity.getContentResolver().insert(Data.CONTENT_URI, values);
	}

	@Before
	public void fillContacts() {
		// Registers the provider under its authority, so these inserts and the plugin's queries
		// reach the same store, fresh for each test.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentResolver resolver = activity.getContentResolver();
		// An empty insert creates the contact, and parseId takes its id from the last path segment
		// of the returned URI.
		ada = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, new ContentValues()));
		add(ada, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada", StructuredName.FAMILY_NAME, "Lovelace");
		add(ada, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "111", Phone.TYPE, Phone.TYPE_HOME);
		add(ada, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "222", Phone.TYPE, Phone.TYPE_HOME);
		add(ada, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "333", Phone.TYPE, Phone.TYPE_MOBILE);
		add(ada, Email.CONTENT_ITEM_TYPE, Email.DATA, "ada@example.com", Email.TYPE, Email.TYPE_WORK);
		add(ada, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Road", StructuredPostal.CITY, "London",
				StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
		add(ada, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Engines", Organization.TITLE, "Analyst",
				Organization.TYPE, Organization.TYPE_WORK);
		add(ada, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, PHOTO);
		bob = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, new ContentValues()));
		add(bob, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Bob");
	}

	@Test
	public void allSendsEveryContactToTheSourcePage() throws Exception {
		// The answer goes to list.html because __source names it, so that view must be registered
		// before the call.
		SNViewManager.instance().addView("list.html", new WebView(activity));
		call("Contacts", "all", "{\"success\":\"1\",\"failure\":\"2\",\"__source\":\"file:///android_asset/www/list.html\"}");

		// The answer is an argument array whose first element is the contact list, with Ada before
		// Bob.
		JSONArray contacts = new JSONArray(answer(1, "list.html")).getJSONArray(0);
		assertEquals(2, contacts.length());
		JSONObject first = contacts.getJSONObject(0);
		assertEquals(String.valueOf(ada), first.getString("id"));
		assertEquals("Ada", first.getString("first_name"));
		assertEquals("Lovelace", first.getString("last_name"));
		JSONObject phones = first.getJSONObject("phones");
		// Keys are kind:index:type. Ada's two home phones (TYPE_HOME is 1) get indexes 1 and 2,
		// while her only mobile (TYPE_MOBILE is 2) gets index 0.
		assertEquals("111", phones.getString("phone:1:1"));
		assertEquals("222", phones.getString("phone:2:1"));
		assertEquals("333", phones.getString("phone:0:2"));
		assertEquals("ada@example.com", first.getJSONObject("emails").getString("email:0:2"));
		assertEquals("London", first.getJSONObject("addresses").getJSONObject("address:0:1").getString("city"));
		assertEquals("Engines", first.getString("organization:0:1"));
		assertEquals("Analyst", first.getString("job_title:0:1"));
		// Without includeImages there is no thumbnail, even for a contact that has a photo.
		assertFalse(first.has("thumbnail"));
		JSONObject second = contacts.getJSONObject(1);
		assertEquals("Bob", second.getString("first_name"));
		assertFalse(second.has("phones"));
	}

	@Test
	public void allCarriesThumbnailsWhenAsked() throws Exception {
		call("Contacts", "all", "{\"success\":\"1\",\"failure\":\"2\",\"includeImages\":true,\"__source\":\"" + SOURCE + "\"}");
		JSONArray contacts = new JSONArray(answer(1)).getJSONArray(0);
		// With includeImages, a contact with a photo gets a data URL of the Base64 bytes, and one
		// without a photo gets no key.
		assertEquals("data:image/jpg;base64," + Base64.encodeToString(PHOTO, Base64.DEFAULT), contacts.getJSONObject(0).getString("thumbnail"));
		assertFalse(contacts.getJSONObject(1).has("thumbnail"));
	}

	@Test
	public void thumbnailIsTheEncodedPhotoOrEmpty() throws Exception {
		call("Contacts", "getThumbnail", "{\"success\":\"3\",\"id\":\"" + ada + "\"}");
		String url = new JSONArray(answer(3)).getString(0);
		assertTrue(url, url.startsWith("data:image/jpg;base64,"));
		// The prefix "data:image/jpg;base64," is 22 characters long. The rest decodes back to
		// PHOTO, compared through ISO-8859-1, which maps each byte to one char.
		assertEquals(new String(PHOTO, "ISO-8859-1"), new String(Base64.decode(url.substring(22), Base64.DEFAULT), "ISO-8859-1"));

		call("Contacts", "getThumbnail", "{\"success\":\"4\",\"id\":\"" + bob + "\"}");
		// A contact without a photo gets an empty string.
		assertEquals("", new JSONArray(answer(4)).getString(0));
	}

	/**
	 * This action takes its callback under "callback", not "success".
	 */
	private String label(String label) throws Exception {
		call("Contacts", "getLocalizedLabel", "{\"callback\":\"5\",\"label\":\"" + label + "\"}");
		return new JSONArray(answer(5)).getString(0);
	}

	@Test
	public void localizedLabels() throws Exception {
		String home = Phone.getTypeLabel(activity.getResources(), Phone.TYPE_HOME, "phone").toString();
		// "phone:2:1" gives the home label plus " 2", and "phone:0:1" the bare label. An unknown
		// kind comes back unchanged, and a type that is not a number falls back to the kind's name
		// with the index.
		assertEquals(home + " 2", label("phone:2:1"));
		assertEquals(home, label("phone:0:1"));
		assertEquals("Company", label("organization:0:1"));
		assertEquals("plain", label("plain"));
		assertEquals("phone 2", label("phone:2:x"));
	}
}
