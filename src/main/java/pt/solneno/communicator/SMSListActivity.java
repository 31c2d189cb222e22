/*
 * Shows the shared ConversationList as plain text in one TextView, each conversation's toString
 * separated by a blank line. The list is read as getInstance returns it, without a refresh.
 */
package pt.solneno.communicator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import pt.solneno.communicator.data.ConversationList;

public class SMSListActivity extends Activity {

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smslist);
		
		String messageData = "";
		
		ConversationList cl = ConversationList.getInstance(this);
		
		for(int i = 0; i < cl.getSize(); i++) 
			messageData += cl.get(i).toString() + "\n\n";
		
		TextView tv = findViewById(R.id.listMessages);
		tv.setText(messageData);
	}
}
