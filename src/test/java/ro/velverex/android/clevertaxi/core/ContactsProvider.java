/*
 * An in-memory SQLite table shaped like the contacts provider's data table. Tests add rows with
 * addContact, and query answers whatever URI it is given by adding a mimetype filter for the email
 * and phone URIs. Every write operation is a no-op that returns null or 0.
 */
package ro.velverex.android.clevertaxi.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * The host's contacts database for tests: one "data" table as the contacts provider keeps it,
 * answering the data, emails and phones URIs with the caller's own selection.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each provider instance starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data5 TEXT)");
		return true;
	}

	/** Adds a contact with its names, email and phone number. */
	public void addContact(int id, String given, String middle, String family, String email, String phone) {
		// Names go into the StructuredName columns: data2 is the given name, data3 the family name
		// and data5 the middle name, with data1 left NULL. Email and phone each keep their value
		// in data1.
		db.execSQL("INSERT INTO data VALUES (?, ?, NULL, ?, ?, ?)", new Object[] { id, StructuredName.CONTENT_ITEM_TYPE, given, family, middle });
		db.execSQL("INSERT INTO data (contact_id, mimetype, data1) VALUES (?, ?, ?)", new Object[] { id, Email.CONTENT_ITEM_TYPE, email });
		db.execSQL("INSERT INTO data (contact_id, mimetype, data1) VALUES (?, ?, ?)", new Object[] { id, Phone.CONTENT_ITEM_TYPE, phone });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The caller's selection is wrapped in parentheses so the added mimetype condition applies
		// to all of it. Without them, a selection such as "a OR b" would filter only b. A null
		// selection becomes "1", which matches every row.
		String where = selection == null ? "1" : "(" + selection + ")";
		if (uri.equals(Email.CONTENT_URI))
			where += " AND mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
		else if (uri.equals(Phone.CONTENT_URI))
			where += " AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
		// Any other URI, for example the plain data URI, gets no mimetype filter and sees every
		// kind of row.
		return db.query("data", projection, where, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
