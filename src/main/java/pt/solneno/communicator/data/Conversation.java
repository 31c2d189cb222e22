/*
 * Builds a read-only conversation summary from the current row of a caller's cursor: thread id,
 * latest text, sender contact, read flag and date. create() reads the older conversations columns
 * and resolves the sender with a second query on canonical addresses. createKK() reads thread_id,
 * body and address straight from the row. Neither factory moves or closes the caller's cursor.
 */
package pt.solneno.communicator.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.Date;

public class Conversation {
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SNIPPET = "snippet";
	public static final String COLUMN_RECIPIENT = "recipient_ids";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_READ = "read";
	
	// Kitkat
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_BODY = "body";

	private Contact sender;
	private int id;
	private String last;
	private boolean read;
	private Date data;
	
	/**
	 * Private, so every instance comes from a factory with all fields filled before it is
	 * returned.
	 */
	private Conversation(){}
	
	public static Conversation create(Context ctx, Cursor c){
		Conversation conv = new Conversation();
		conv.generalWay(ctx, c);
		return conv;
	}
	
	public static Conversation createKK(Context ctx, Cursor c) {
		Conversation conv = new Conversation();
		conv.kitKatWay(ctx, c);
		
		return conv;	
	}
	
	private boolean generalWay(Context ctx, Cursor c) {
		// recipient_ids is space-separated and only the first id is used; for example, "12 15"
		// gives "12".
		String recipientIds[] = c.getString(c.getColumnIndex(COLUMN_RECIPIENT)).split(" ");
        // Looks up the canonical address row whose _id equals that first recipient id, which is
        // placed directly into the selection text.
        Cursor cont = ctx.getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"), null, "_id = " + recipientIds[0], null, null);
        
        // With no canonical address row, or no cursor, the sender's address is empty.
        boolean found = cont != null && cont.moveToFirst();
        id = c.getInt(c.getColumnIndex(COLUMN_ID));
        last = c.getString(c.getColumnIndex(COLUMN_SNIPPET));
        // A null snippet becomes "", so getLast() and toString() never see null text.
        if (last == null)
        	last = "";
        sender = new Contact(ctx, found ? cont.getString(cont.getColumnIndex("address")) : "");
        // Only a stored 1 counts as read; 0 or any other value is unread.
        read = (c.getInt(c.getColumnIndex(COLUMN_READ)) == 1);
        // The date column is passed to Date as milliseconds since the epoch.
        data = new Date(c.getLong(c.getColumnIndex(COLUMN_DATE)));

        // Only the lookup cursor is closed here, because c stays open for the caller's loop.
        if (cont != null)
        	cont.close();

        return true;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean kitKatWay(Context ctx, Cursor c) {
		// On this path the thread id serves as the conversation id.
		id = c.getInt(c.getColumnIndex(COLUMN_THREAD_ID));
        last = c.getString(c.getColumnIndex(COLUMN_BODY));
        if (last == null)
        	last = "";
        // The address comes straight from the row, with no canonical-address lookup.
        sender = new Contact(ctx, c.getString(c.getColumnIndex(COLUMN_ADDRESS)));
        read = (c.getInt(c.getColumnIndex(COLUMN_READ)) == 1);
        data = new Date(c.getLong(c.getColumnIndex(COLUMN_DATE)));

        return true;
	}

	@Override
	public String toString() {
		return "Conversation [id=" + id
				+ ", last=" + last + ", sender=" + sender.getName() + ", read=" + read
				+ ", data=" + data + "]";
	}
	
	public int getId() {
		return id;
	}

	public String getLast() {
		return last;
	}

	public Contact getSender() {
		return sender;
	}

	public boolean isRead() {
		return read;
	}

	public Date getData() {
		return data;
	}
}
