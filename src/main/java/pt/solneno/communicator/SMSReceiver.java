/*
 * On each broadcast it receives, launches the watch app, but only when the auto_app_open
 * preference is set (it defaults to off) and PebbleKit reports a watch connected; otherwise it
 * only logs both values.
 */
package pt.solneno.communicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;

import pt.solneno.communicator.data.Constants;

public class SMSReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent i){
		SharedPreferences  sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		Log.i("SMSReceiver", "Option " + sharedPref.getBoolean("auto_app_open", false));
		Log.i("SMSReceiver", "Option " + PebbleKit.isWatchConnected(ctx));
		
		
		if(sharedPref.getBoolean("auto_app_open", false) && PebbleKit.isWatchConnected(ctx))
			PebbleKit.startAppOnPebble(ctx, Constants.PEBBLE_APP_UUID);
	}	
}
