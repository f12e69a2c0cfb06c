/*
 * Match codes index the READ and WRITE tables, and query, update and delete all pass through
 * where(), so account parameters narrow every table except Data.
 */
package com.netease.ca.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Stands in for the phone's contacts provider (authority com.android.contacts), which the host
 * (Robolectric) does not have. It serves only what the app's ContactDao asks of it: RawContacts,
 * RawContactsEntity (a raw contact joined with its data rows), Data, Groups, and the Settings /
 * SyncState reads behind the account list. Register it with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts").
 *
 * It holds no contacts of its own: every instance starts with an empty in-memory SQLite database,
 * and tests insert their contacts through it. Like the phone's provider it honours the
 * account_name / account_type query parameters, returns .../raw_contacts/<id> and
 * .../groups/<id> from inserts, and raises a raw contact's version whenever one of its data rows
 * changes. Deletes remove the rows (as for a local account), so deleted is always 0. Settings
 * lists every account that has raw contacts or groups; SyncState, which only sync adapters
 * write, is empty. applyBatch, with its back references, is ContentProvider's own.
 */
public class ContactsProviderStub extends ContentProvider {

	private static final int RAW_CONTACTS = 0;
	private static final int RAW_CONTACT_ENTITIES = 1;
	private static final int DATA = 2;
	private static final int GROUPS = 3;
	private static final int SETTINGS = 4;
	private static final int SYNCSTATE = 5;

	/** The table or view read and the table written, per match code. */
	private static final String[] READ = { "raw_contacts", "raw_contact_entities", "data", "contact_groups", "accounts", "sync_state" };
	private static final String[] WRITE = { "raw_contacts", null, "data", "contact_groups", null, null };

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contact_entities", RAW_CONTACT_ENTITIES);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "settings", SETTINGS);
		MATCHER.addURI(a, "syncstate", SYNCSTATE);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		StringBuilder dataColumns = new StringBuilder();
		StringBuilder entityColumns = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			dataColumns.append(", data").append(i).append(" TEXT");
			entityColumns.append(", d.data").append(i).append(" AS data").append(i);
		}
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, version INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT" + dataColumns + ")");
		db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE VIEW raw_contact_entities AS SELECT r._id AS _id, r.version AS version, r.deleted AS deleted, r.account_name AS account_name, r.account_type AS account_type, d._id AS data_id, d.mimetype AS mimetype" + entityColumns
				+ " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
		db.execSQL("CREATE VIEW accounts AS SELECT account_name, account_type FROM (SELECT account_name, account_type FROM raw_contacts"
				+ " UNION SELECT account_name, account_type FROM contact_groups) WHERE account_name IS NOT NULL AND account_type IS NOT NULL");
		db.execSQL("CREATE VIEW sync_state AS SELECT account_name, account_type FROM accounts WHERE 0");
		// a change to a data row is a change to its raw contact; a raw contact takes its data rows along
		db.execSQL("CREATE TRIGGER data_inserted AFTER INSERT ON data BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = NEW.raw_contact_id; END");
		db.execSQL("CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = NEW.raw_contact_id; END");
		db.execSQL("CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = OLD.raw_contact_id; END");
		db.execSQL("CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
		return true;
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	/** The caller's selection, narrowed to the account in the URI's query parameters. */
	private static String where(Uri uri, int code, String selection, String[] selectionArgs, ArrayList<String> args) {
		StringBuilder where = new StringBuilder();
		if (selection != null && selection.length() > 0) {
			where.append('(').append(selection).append(')');
			if (selectionArgs != null) {
				for (String arg : selectionArgs) {
					args.add(arg);
				}
			}
		}
		if (code != DATA) {
			for (String key : new String[] { ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE }) {
				String value = uri.getQueryParameter(key);
				if (value != null) {
					where.append(where.length() > 0 ? " AND " : "").append(key).append("=?");
					args.add(value);
				}
			}
		}
		return where.length() > 0 ? where.toString() : null;
	}

	private static String writeTable(int code) {
		if (WRITE[code] == null) {
			throw new UnsupportedOperationException("Read-only URI code " + code);
		}
		return WRITE[code];
	}

	/**
	 * The phone's provider notifies the whole authority. Robolectric passes a change only to
	 * observers at or above the changed path, so the change is told at Data's URI, which lies
	 * below the authority and is where contact changes are watched.
	 */
	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		ArrayList<String> args = new ArrayList<String>();
		String where = where(uri, code, selection, selectionArgs, args);
		if (sortOrder == null && code == RAW_CONTACT_ENTITIES) {
			sortOrder = "_id, data_id";
		}
		return db.query(READ[code], projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Like the phone's provider, a name row without a display name gets one from its parts:
		// "given family", or for a Chinese name family then given with no space.
		if ("vnd.android.cursor.item/name".equals(values.getAsString("mimetype")) && TextUtils.isEmpty(values.getAsString("data1"))) {
			boolean chinese = isHan(values.getAsString("data2")) || isHan(values.getAsString("data3"));
			String[] parts = chinese ? new String[] { "data4", "data3", "data5", "data2", "data6" } : new String[] { "data4", "data2", "data5", "data3", "data6" };
			StringBuilder name = new StringBuilder();
			for (String part : parts) {
				if (!TextUtils.isEmpty(values.getAsString(part))) {
					name.append(name.length() > 0 && !chinese ? " " : "").append(values.getAsString(part));
				}
			}
			if (name.length() > 0) {
				values.put("data1", name.toString());
			}
		}
		long id = db.insertOrThrow(writeTable(match(uri)), null, values);
		notifyChange();
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		ArrayList<String> args = new ArrayList<String>();
		String where = where(uri, code, selection, selectionArgs, args);
		int count = db.update(writeTable(code), values, where, args.toArray(new String[args.size()]));
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		ArrayList<String> args = new ArrayList<String>();
		String where = where(uri, code, selection, selectionArgs, args);
		int count = db.delete(writeTable(code), where, args.toArray(new String[args.size()]));
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	private static boolean isHan(String s) {
		return s != null && s.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
	}

	@Override
	public String getType(Uri uri) {
		// This stub always returns null, whereas the phone's contacts provider returns the MIME
		// type of the matched table or item.
		return null;
	}
}
