package pt.solneno.communicator.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class Contact {
	private String name;
	private String address;

	/** Looks the address up in the phone's contacts; with no match the address stands as the name */
	public Contact(Context ctx, String address) {
		this.address = address;
		this.name = address;

		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
		Cursor c = ctx.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);

		if (c != null) {
			if (c.moveToFirst())
				name = c.getString(0);
			c.close();
		}
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
