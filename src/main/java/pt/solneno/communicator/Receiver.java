/*
 * Answers each watch app message by its action key, acking first and replying on the same app
 * UUID. Conversation and body requests index into ConversationList, which index 0 refreshes;
 * bodies go out in 30-character pieces with a more flag. Send requests start SMSIntentService, and
 * quick response requests read a count and indexed strings from SharedPreferences.
 */
package pt.solneno.communicator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import pt.solneno.communicator.data.Constants;
import pt.solneno.communicator.data.Conversation;
import pt.solneno.communicator.data.ConversationList;

public class Receiver extends PebbleKit.PebbleDataReceiver {
	/* Pebble defines */
	private static final int BODY_SIZE = 210;
	private static final int MAX_SIZE = 30;
	
	/* Data */
	private static ConversationList cl;
	private Conversation c;
	
	/** Constructor */
	public Receiver() {
		super(Constants.PEBBLE_APP_UUID);
	}

	/** Manage received data */
	@Override
	public void receiveData(final Context context, final int transactionId,
			final PebbleDictionary data) {
		
		// The ack goes out before any dispatch, so the watch is acknowledged even for unknown
		// actions or out-of-range indices that get no reply.
		PebbleDictionary newData = new PebbleDictionary();

		/* Send ACK */
		PebbleKit.sendAckToPebble(context, transactionId);
		
		/* Read data */
		int action = data.getInteger(Constants.KEY_ACTION).intValue();
		Log.i("Receiver", "Received " + action);
		
		
		switch (action) {
		/* Get New Conversation Info */
		case Constants.ACTION_REQ_CONV:
			/* Read request */
			int thread = data.getUnsignedIntegerAsLong(Constants.KEY_ID).intValue();
			
			/* Refresh if first thread */
			if(thread == 0) {
				// Index 0 rebuilds the list; higher indices read it as it stands, so requests for
				// 0, 1, 2 in turn all see one snapshot.
				ConversationList.refresh(context);
			}
			
			/* Get conversation */
			cl = ConversationList.getInstance(context);
			
			// An index at or past the end of the list gets no reply.
			if(thread < cl.getSize()) {
				/* Get thread */
				c = cl.get(thread);

				/* Reply with conversation */
				newData.addInt8(Constants.KEY_ACTION, (byte) Constants.ACTION_CONV);
				newData.addString(Constants.KEY_NAME, c.getSender().getName());
				newData.addString(Constants.KEY_NUMBER, c.getSender().getAddress());
				newData.addUint8(Constants.KEY_ID, (byte) c.getId());
	
				PebbleKit.sendDataToPebble(context, Constants.PEBBLE_APP_UUID, newData);
				
				Log.d("Receiver", c.toString());
			}
			
			break;
		/* Get Last Conversation */
		case Constants.ACTION_REQ_BODY:
			/* Read request */
			int chunk = data.getUnsignedIntegerAsLong(Constants.KEY_ID).intValue();
			// Here KEY_ID carries the piece number and KEY_THREAD the conversation index.
			int idx = data.getUnsignedIntegerAsLong(Constants.KEY_THREAD).intValue();
			
			/* Get conversation info */
			cl = ConversationList.getInstance(context);
			
			if(idx >= 0 && idx < cl.getSize()) {
				c = cl.get(idx);
				
				/* Get the last message of the conversation */
				String text = c.getLast();
				
				// Example with a 65-character message: pieces 0 to 2 pass (65 / 30 = 2); piece 0
				// sends characters 0-29 with more = 1, piece 2 sends the last 5 with more = 0.
				// With exactly 60 characters, piece 1 already reports more = 0 and piece 2 would
				// be empty.
				if(chunk >= 0 && chunk <= text.length() / MAX_SIZE) {
					/* Cut the requested chunk; flag whether more chunks follow */
					int more = 0;
					
					int start = MAX_SIZE * chunk;
					
					text = text.substring(start);
					
					if(text.length() > MAX_SIZE) {
						text = text.substring(0, MAX_SIZE);
						more = 1;
					}
					
					Log.i("Receiver", text.length() + " " + text);
					
					/* Reply with last conversation */
					newData.addInt8(Constants.KEY_ACTION, (byte) Constants.ACTION_BODY);
					newData.addString(Constants.KEY_BODY, text);
					newData.addInt8(Constants.KEY_MORE, (byte) more);
					
					PebbleKit.sendDataToPebble(context, Constants.PEBBLE_APP_UUID, newData);
				}
			}

			break;
		/* Request to send SMS */
		case Constants.ACTION_SEND_SMS:		
			/* Read string data */
			String dest = data.getString(Constants.KEY_NUMBER);
			String body = data.getString(Constants.KEY_BODY);
			
			Log.i("Receiver", "REQUEST TO SEND SMS: " + dest + " - " + body);

			// The SMS is sent by the service rather than in this receiver; the extra names must
			// match the ones SMSIntentService reads.
			Intent sendIntent = new Intent(context, SMSIntentService.class);
			
			sendIntent.putExtra("body", body);
			sendIntent.putExtra("address", dest);
			
			/* Start service */
			context.startService(sendIntent);
			
			break;
		/* Request to send QR */
		case Constants.ACTION_REQ_QUICK:
			/* Read requested quick response index */
			Log.i("Receiver", "Going to send QR");
			int nQR = data.getUnsignedIntegerAsLong(Constants.KEY_ID).intValue();
			
			SharedPreferences pref = context.getSharedPreferences(Constants.SP_NAME, 0);
			
			// Indices at or past the stored count get no reply; a missing quickResponseN entry is
			// sent as N/A.
			if(nQR < pref.getInt("nResponses", 0)) {
				String qr = pref.getString("quickResponse"+nQR, "N/A");
				
				newData.addInt8(Constants.KEY_ACTION, (byte) Constants.ACTION_QUICK);
				newData.addString(Constants.KEY_BODY, qr);
				
				Log.i("Receiver", "QR: " + qr);
				
				PebbleKit.sendDataToPebble(context, Constants.PEBBLE_APP_UUID, newData);
			}
			
			break;
		/* Get number of responses */
		case Constants.ACTION_REQ_QUICK_NUMBER:
			// pref is declared in the previous case; all cases share one switch scope, so it is
			// assigned here before use.
			pref = context.getSharedPreferences(Constants.SP_NAME, 0);
			
			newData.addInt8(Constants.KEY_ACTION, (byte) Constants.ACTION_QUICK_NUMBER);
			newData.addInt8(Constants.KEY_NUMBER, (byte) pref.getInt("nResponses", 0));
			
			PebbleKit.sendDataToPebble(context, Constants.PEBBLE_APP_UUID, newData);
			
			break;
		default:
		}
	}
}
