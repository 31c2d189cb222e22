/*
 * Stand-in for the phone's content providers that Robolectric lacks: Android's SMS store
 * ("mms-sms"), its contacts ("com.android.contacts") and the Pebble phone app's state
 * ("com.getpebble.android.provider"). It keeps what it is given in an in-memory SQLite database
 * and answers the app's queries from it: a URI's first path segment names the table.
 */
package pt.solneno.communicator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import org.robolectric.Robolectric;

public class Phone extends ContentProvider {
	public static final Uri SMS = Uri.parse("content://mms-sms/sms");
	public static final Uri CONTACTS = Uri.parse("content://com.android.contacts/phone_lookup");
	public static final Uri STATE = Uri.parse("content://com.getpebble.android.provider/state");

	private SQLiteDatabase db;

	/** Registers a new, empty phone under the three authorities */
	public static Phone install() {
		return Robolectric.buildContentProvider(Phone.class)
				.create("mms-sms;com.android.contacts;com.getpebble.android.provider").get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
		db.execSQL("CREATE TABLE sms (thread_id INTEGER, address TEXT, body TEXT, date INTEGER, read INTEGER)");
		/* A message joins the thread of its address */
		db.execSQL("CREATE TRIGGER thread AFTER INSERT ON sms BEGIN"
				+ " INSERT OR IGNORE INTO canonical_addresses (address) VALUES (new.address);"
				+ " UPDATE sms SET thread_id = (SELECT _id FROM canonical_addresses WHERE address = new.address)"
				+ " WHERE rowid = new.rowid; END");
		/* A row per thread, from its newest message (SQLite takes the bare columns from the MAX row) */
		db.execSQL("CREATE VIEW conversations AS SELECT thread_id, address, body, MAX(date) AS date, read"
				+ " FROM sms GROUP BY thread_id");
		db.execSQL("CREATE VIEW simple AS SELECT thread_id AS _id, thread_id AS recipient_ids,"
				+ " body AS snippet, date, read FROM conversations");
		db.execSQL("CREATE TABLE phone_lookup (number TEXT, display_name TEXT)");
		db.execSQL("CREATE TABLE state (connected INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = uri.getQueryParameter("simple") != null ? "simple" : path.get(0).replace('-', '_');
		/* phone_lookup/<number>, where an empty number finds no one */
		if (table.equals("phone_lookup")) {
			selection = "number = ?";
			args = new String[] { path.size() > 1 ? path.get(1) : "" };
		}
		return db.query(table, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		db.insert(uri.getPathSegments().get(0), null, values);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(uri.getPathSegments().get(0), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
