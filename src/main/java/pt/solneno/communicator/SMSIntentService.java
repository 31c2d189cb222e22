/*
 * Runs on the IntentService worker thread: reads the body and address extras set by Receiver and
 * passes them to SMSSender with the application context, which stays valid after this service
 * stops.
 */
package pt.solneno.communicator;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class SMSIntentService extends IntentService {
	public SMSIntentService() {
        super("SMSIntentService");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        Log.i("SMSIntentService", "Handling");

		
		/* Read request */
		String body = intent.getStringExtra("body");
		String address = intent.getStringExtra("address");
		
		/* Send the SMS */
		(new SMSSender(getApplicationContext(), address, body)).execute();
	}

}
