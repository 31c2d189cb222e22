/*
 * Sends one SMS through SmsManager and reports the outcome to the watch app. execute names a sent
 * and a delivered broadcast from the static counter, wraps them in PendingIntents and registers a
 * one-shot receiver for each before sending. The sent receiver pushes a status message to the
 * watch and drops the delivery receiver on failure; the delivery receiver posts a Pebble
 * notification. The deliveryReceiver field ties the two together, so each instance holds the
 * receiver of its latest execute call.
 */
package pt.solneno.communicator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.solneno.communicator.data.Constants;
import pt.solneno.communicator.data.Contact;

public class SMSSender {
	/* Data */
	private Contact recipient;
	private String body;
	private Context ctx;
	private BroadcastReceiver deliveryReceiver;
	/** Numbers each message's broadcasts, so that a result reaches only its own receivers */
	private static int count;

	/** Constructor */
	public SMSSender(Context ctx, String address, String body) {
		// Resolves the address into a Contact, whose address is the send target and whose name
		// fills the delivery notice.
		this.recipient = new Contact(ctx, address);
		this.body = body;
		
		this.ctx = ctx;
	}

	/** Send SMS */
	public void execute() {
		Log.i("SMSSender", "Sending");
		
		/* Broadcast Messages */
		String SENT = "sent" + count;
		// Both names use the same counter value: with count at 0 they are sent0 and delivered0,
		// and count then becomes 1.
		String DELIVERED = "delivered" + count++;

		/* Pending intents */
		Intent sentIntent = new Intent(SENT);
		// Both PendingIntents use request code 0, but their different actions make them distinct.
		PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0,
				sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent deliveryIntent = new Intent(DELIVERED);
		PendingIntent deliverPI = PendingIntent.getBroadcast(ctx, 0,
				deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* Wait for sent */
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent i) {
				/* One-shot receiver for this message */
				SMSSender.this.ctx.unregisterReceiver(this);

				/* Prepare answer */
				int result = getResultCode();
				// Result codes outside the cases below keep an empty message and STATUS_ERROR.
				String msg = "";

				// Starts as an error so that only RESULT_OK reports success.
				int error = Constants.STATUS_ERROR;

				switch (result) {
				case Activity.RESULT_OK:
					msg = ctx.getString(R.string.sms_sent_successfully);
					error = Constants.STATUS_SUCCESS;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					msg = ctx.getString(R.string.sms_error);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					msg = ctx.getString(R.string.sms_radio_off);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					msg = ctx.getString(R.string.sms_no_pdu);
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					msg = ctx.getString(R.string.sms_no_service);
					break;

				}
				/* A message that was not sent is not delivered */
				if (error != Constants.STATUS_SUCCESS)
					SMSSender.this.ctx.unregisterReceiver(deliveryReceiver);

				/* Send result to Pebble */
				PebbleDictionary sentData = new PebbleDictionary();
				sentData.addInt8(Constants.KEY_ACTION, (byte) Constants.ACTION_SENT_STATUS);
				sentData.addString(Constants.KEY_BODY, msg);
				sentData.addInt8(Constants.KEY_STATUS, (byte) error);
				
				PebbleKit.sendDataToPebble(ctx, Constants.PEBBLE_APP_UUID,
						sentData);
				

			}
		}, new IntentFilter(SENT));

		/* Wait for delivery */
		ctx.registerReceiver(deliveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent i) {
				/* One-shot receiver for this message */
				SMSSender.this.ctx.unregisterReceiver(this);

				// Asks the Pebble app to show an alert; notificationData is a JSON array holding
				// one object with title and body.
				Intent intent = new Intent("com.getpebble.action.SEND_NOTIFICATION");

				Map data = new HashMap();
				data.put("title", ctx.getString(R.string.sms_delivered));
				data.put("body", ctx.getString(R.string.sms_delivered_body, recipient.getName()));
				JSONObject jsonData = new JSONObject(data);
				String notificationData = new JSONArray().put(jsonData).toString();

				intent.putExtra("messageType", "PEBBLE_ALERT");
				intent.putExtra("sender", "Communicator");
				intent.putExtra("notificationData", notificationData);
				ctx.sendBroadcast(intent);
			}
		}, new IntentFilter(DELIVERED));

		/* Get SMS manager */
		SmsManager smsManager = SmsManager.getDefault();
	    SharedPreferences  sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
	    
	    // Delivery reports default to on when the preference was never set.
	    if(sharedPref.getBoolean("delivery_reports", true))
	    	smsManager.sendTextMessage(recipient.getAddress(), null, body, sentPI, deliverPI);
	    else {
	    	smsManager.sendTextMessage(recipient.getAddress(), null, body, sentPI, null);
	    	// Without a delivery intent the delivered broadcast never comes, so its receiver is
	    	// removed at once.
	    	ctx.unregisterReceiver(deliveryReceiver);
	    }
	}
}
