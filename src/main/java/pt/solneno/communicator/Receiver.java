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
		
		PebbleDictionary newData = new PebbleDictionary();

		/* Send ACK */
		PebbleKit.sendAckToPebble(context, transactionId);
		
		/* Read data */
		int action = data.getInteger(0).intValue();
		Log.i("Receiver", "Received " + action);
		
		
		switch (action) {
		/* Get New Conversation Info */
		case 1:
			/* Read request */
			int thread = data.getUnsignedIntegerAsLong(4).intValue();
			
			/* Refresh if first thread */
			if(thread == 0) {
				ConversationList.refresh(context);
			}
			
			/* Get conversation */
			cl = ConversationList.getInstance(context);
			
			if(thread < cl.getSize()) {
				/* Get thread */
				c = cl.get(thread);

				/* Reply with conversation */
				newData.addInt8(0, (byte) 2);
				newData.addString(1, c.getSender().getName());
				newData.addString(3, c.getSender().getAddress());
				newData.addUint8(4, (byte) c.getId());
	
				PebbleKit.sendDataToPebble(context, Constants.PEBBLE_APP_UUID, newData);
				
				Log.d("Receiver", c.toString());
			}
			
			break;
		/* Get Last Conversation */
		case 3:
			/* Read request */
			int first = data.getUnsignedIntegerAsLong(4).intValue();
			int idx = data.getUnsignedIntegerAsLong(5).intValue();
			
			/* Get conversation info */
			cl = ConversationList.getInstance(context);
			
			if(idx >= 0 && idx < cl.getSize()) {
				c = cl.get(idx);
				
				/* Get the last message of the conversation */
				String text = c.getLast();
				
				if(first >= 0 && first <= text.length() / MAX_SIZE) {
					/* Cut the requested chunk; flag whether more chunks follow */
					int last = 0;
					
					int start = MAX_SIZE * first;
					
					text = text.substring(start);
					
					if(text.length() > MAX_SIZE) {
						text = text.substring(0, MAX_SIZE);
						last = 1;
					}
					
					Log.i("Receiver", text.length() + " " + text);
					
					/* Reply with last conversation */
					newData.addInt8(0, (byte) 4);
					newData.addString(2, text);
					newData.addInt8(6, (byte) last);
					
					PebbleKit.sendDataToPebble(context, Constants.PEBBLE_APP_UUID, newData);
				}
			}

			break;
		/* Request to send SMS */
		case 5:		
			/* Read string data */
			String dest = data.getString(3);
			String body = data.getString(2);
			
			Log.i("Receiver", "REQUEST TO SEND SMS: " + dest + " - " + body);

			Intent sendIntent = new Intent(context, SMSIntentService.class);
			
			sendIntent.putExtra("body", body);
			sendIntent.putExtra("address", dest);
			
			/* Start service */
			context.startService(sendIntent);
			
			break;
		/* Request to send QR */
		case 7:
			/* Read requested quick response index */
			Log.i("Receiver", "Going to send QR");
			int nQR = data.getUnsignedIntegerAsLong(4).intValue();
			
			SharedPreferences pref = context.getSharedPreferences("commPrefs", 0);
			
			if(nQR < pref.getInt("nResponses", 0)) {
				String qr = pref.getString("quickResponse"+nQR, "N/A");
				
				newData.addInt8(0, (byte) 8);
				newData.addString(2, qr);
				
				Log.i("Receiver", "QR: " + qr);
				
				PebbleKit.sendDataToPebble(context, Constants.PEBBLE_APP_UUID, newData);
			}
			
			break;
		/* Get number of responses */
		case 9:
			pref = context.getSharedPreferences("commPrefs", 0);
			
			newData.addInt8(0, (byte) 10);
			newData.addInt8(3, (byte) pref.getInt("nResponses", 0));
			
			PebbleKit.sendDataToPebble(context, Constants.PEBBLE_APP_UUID, newData);
			
			break;
		default:
		}
	}
}
