/*
 * Keeps one shared list of up to 30 conversations, newest first. The constructor asks getCursor
 * for a cursor and turns each row into a Conversation. On KitKat and later it tries the Telephony
 * threads URI. Otherwise, or if that query throws, it uses the mms-sms conversations URI. The type
 * field records which source answered, so each row goes to the matching factory. getInstance
 * builds the list once; refresh replaces it with a fresh query.
 */
package pt.solneno.communicator.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ConversationList {
	
	private static final int GENERAL = 0;
	private static final int KITKAT = 1;
	
	private static ConversationList instance;

	/**
	 * Must be settled by getCursor before any row is read; it stays GENERAL unless the Telephony
	 * query returns without throwing.
	 */
	private int type = GENERAL;
	private Context ctx;
	private List<Conversation> list;
	
	private ConversationList(Context ctx){
		this.ctx = ctx;
		list = new ArrayList<Conversation>();
		Cursor cursor;
		
		// A null cursor yields an empty list rather than an error.
		if ((cursor = getCursor(ctx)) != null){
			try {
				if (cursor.moveToFirst()) {
					do {
						Conversation c;
						if(type == KITKAT){
							c = Conversation.createKK(ctx, cursor);
						} else {
							c = Conversation.create(ctx, cursor);
						}
						list.add(c);
					} while (cursor.moveToNext());
				}
			} finally {
				// Runs even if a factory throws partway through the rows.
				cursor.close();
			}
		}
		
		Log.i("CL Generated", "Count: " + list.size());
	}
	
	public static ConversationList getInstance(Context ctx) {
		// After the first call the passed context is ignored, and the list built with the first
		// context is returned.
		if(instance == null)
			instance = new ConversationList(ctx);
		return instance;
	}

	private Cursor getCursor(Context ctx) {
		Cursor cursor;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			cursor = kitKatCursor(ctx);
		} else {
			cursor = generalCursor(ctx);
		}
		
		return cursor;
	}

	private Cursor generalCursor(Context ctx) {
		Cursor cursor = null;

        try{
        	// The LIMIT rides on the sort clause, so only the 30 newest threads come back.
        	cursor = ctx.getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"), null, null, null, "date DESC LIMIT 30");
        }catch(Exception e){
        	Log.e("ConversationList", "Conversations query failed", e);
        }
        return cursor;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private Cursor kitKatCursor(Context ctx) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(Telephony.Threads.CONTENT_URI, null, null, null, "date DESC LIMIT 30");
			// Set only after the query returns, so a thrown query leaves type at GENERAL for the
			// fallback.
			type = KITKAT;
		} catch (Exception e) {
			cursor = generalCursor(ctx);
		}
		
		return cursor;
	}

	public int getSize() {
		return list.size();
	}

	/**
	 * Index 0 is the newest conversation, and valid indexes are 0 to getSize() - 1.
	 */
	public Conversation get(int i) {
		return list.get(i);
	}
	
	public static void refresh(Context ctx) {
		instance = new ConversationList(ctx);
	}
}
