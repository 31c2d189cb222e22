/*
 * Stand-in for the Pebble phone app and the watch: runs the app under Robolectric with the Phone
 * stand-in, reads one command a line on standard input (see the README), sends the watch's
 * messages to the app as the Pebble app does, and prints what the app sends back to the watch.
 */
package pt.solneno.communicator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import pt.solneno.communicator.data.Constants;

@RunWith(RobolectricTestRunner.class)
public class Watch {
	/* Names of the dictionary keys of Constants, by value */
	private static final String[] KEYS = { "action", "name", "body", "number", "id", "thread", "more", "status" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final Phone phone = Phone.install();
	private Activity activity;
	private int transaction;
	private int seen;
	private long time;
	private int toasts;

	public static void main(String[] args) {
		for (Failure f : JUnitCore.runClasses(Watch.class).getFailures())
			System.err.println(f.getTrace());
		System.exit(0);
	}

	@Test
	public void console() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				System.out.print(run(line));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
	}

	/** Carries out one command; returns what it printed, a line each */
	public String run(String line) throws Exception {
		String[] w = line.trim().split(" ", 3);
		String rest = line.trim().replaceFirst("^\\S+ ?", "");
		StringBuilder out = new StringBuilder();
		switch (w[0]) {
		case "contact":
			phone.insert(Phone.CONTACTS, values("number", w[1], "display_name", w[2]));
			break;
		case "sms":
			ContentValues sms = values("address", w[1], "body", w[2]);
			// Each message's date is at least one millisecond past the last one, so two messages
			// sent within the same millisecond still get distinct, rising dates; a real phone's
			// clock gives no such promise.
			time = Math.max(time + 1, System.currentTimeMillis());
			sms.put("date", time);
			sms.put("read", 0);
			phone.insert(Phone.SMS, sms);
			app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
			break;
		case "conv":
			request(Constants.ACTION_REQ_CONV, Constants.KEY_ID, w[1]);
			break;
		case "body":
			request(Constants.ACTION_REQ_BODY, Constants.KEY_THREAD, w[1], Constants.KEY_ID, w[2]);
			break;
		case "quick":
			request(Constants.ACTION_REQ_QUICK, Constants.KEY_ID, w[1]);
			break;
		case "quicks":
			request(Constants.ACTION_REQ_QUICK_NUMBER);
			break;
		case "send":
			PebbleDictionary d = new PebbleDictionary();
			d.addInt8(Constants.KEY_ACTION, (byte) Constants.ACTION_SEND_SMS);
			d.addString(Constants.KEY_NUMBER, w[1]);
			d.addString(Constants.KEY_BODY, w[2]);
			deliver(d);
			shadowOf(Looper.getMainLooper()).idle();
			/* Android runs each service that the app started */
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
				Robolectric.buildIntentService(Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class), i)
						.create().handleIntent();
			TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
			out.append("radio <- SMS to ").append(sent.getDestinationAddress()).append(": ").append(sent.getText())
					.append(sent.getDeliveryIntent() != null ? " (delivery report asked)\n" : "\n");
			break;
		case "radio":
			int result = switch (w[1]) {
			case "ok" -> Activity.RESULT_OK;
			case "generic" -> SmsManager.RESULT_ERROR_GENERIC_FAILURE;
			case "radio_off" -> SmsManager.RESULT_ERROR_RADIO_OFF;
			case "null_pdu" -> SmsManager.RESULT_ERROR_NULL_PDU;
			case "no_service" -> SmsManager.RESULT_ERROR_NO_SERVICE;
			default -> throw new IllegalArgumentException(w[1]);
			};
			TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
			last.getSentIntent().send(app, result, null);
			// The delivery report is only sent after an OK send result, at once and always with
			// RESULT_OK; on a real phone the network sends it later, and it may report failure or
			// never arrive.
			if (result == Activity.RESULT_OK && last.getDeliveryIntent() != null)
				last.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
			break;
		case "watch":
			phone.delete(Phone.STATE, null, null);
			phone.insert(Phone.STATE, values("connected", w[1].equals("on") ? "1" : "0"));
			break;
		case "open":
			start(new Intent().setClassName(app, getClass().getPackage().getName() + "." + w[1]));
			break;
		case "tap":
			if (!tap(rest))
				out.append("nothing shows: ").append(rest).append('\n');
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				start(next);
			break;
		case "type":
			for (View v : leaves(root(), new ArrayList<>()))
				if (v instanceof EditText)
					((EditText) v).setText(rest);
			break;
		default:
			return "unknown command: " + line + "\n";
		}
		shadowOf(Looper.getMainLooper()).idle();
		toWatch(out);
		if (w[0].matches("open|tap|type"))
			screen(out);
		return out.toString();
	}

	private static ContentValues values(String... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			v.put(pairs[i], pairs[i + 1]);
		return v;
	}

	/** The watch's message, as the Pebble app delivers it: action as int, the rest as uint */
	private void request(int action, Object... keysAndValues) {
		PebbleDictionary d = new PebbleDictionary();
		d.addInt8(Constants.KEY_ACTION, (byte) action);
		for (int i = 0; i < keysAndValues.length; i += 2)
			d.addUint32((Integer) keysAndValues[i], Integer.parseInt((String) keysAndValues[i + 1]));
		deliver(d);
	}

	private void deliver(PebbleDictionary d) {
		Intent i = new Intent("com.getpebble.action.app.RECEIVE");
		i.putExtra("uuid", Constants.PEBBLE_APP_UUID);
		i.putExtra("transaction_id", ++transaction);
		i.putExtra("msg_data", d.toJsonString());
		app.sendBroadcast(i);
	}

	/** Prints what the app sent to the watch since the last command */
	private void toWatch(StringBuilder out) throws Exception {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (; seen < sent.size(); seen++) {
			Intent i = sent.get(seen);
			if ("com.getpebble.action.app.SEND".equals(i.getAction())) {
				out.append("watch <-");
				JSONArray tuples = new JSONArray(i.getStringExtra("msg_data"));
				for (int t = 0; t < tuples.length(); t++) {
					JSONObject tuple = tuples.getJSONObject(t);
					Object value = tuple.get("value");
					out.append(' ').append(KEYS[tuple.getInt("key")]).append('=')
							.append(value instanceof String ? JSONObject.quote((String) value) : value);
				}
				out.append('\n');
			} else if ("com.getpebble.action.app.START".equals(i.getAction())) {
				out.append("watch <- start app ").append(i.getSerializableExtra("uuid")).append('\n');
			} else if ("com.getpebble.action.SEND_NOTIFICATION".equals(i.getAction())) {
				JSONObject n = new JSONArray(i.getStringExtra("notificationData")).getJSONObject(0);
				out.append("watch <- notification ").append(n.getString("title")).append(": ").append(n.getString("body")).append('\n');
			}
		}
	}

	private void start(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** The open dialog's window, else the activity's */
	private View root() {
		Dialog d = ShadowDialog.getLatestDialog();
		return (d != null && d.isShowing() ? d.getWindow() : activity.getWindow()).getDecorView();
	}

	/** Prints what the screen shows, a line each: its texts, a list entry's on one line, a checkbox as [x] or [ ], a new toast */
	private void screen(StringBuilder out) {
		List<String> texts = texts(root());
		if (ShadowToast.shownToastCount() > toasts)
			texts.add("toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		for (String text : texts)
			out.append("| ").append(text.trim().replace("\n", "\n| ")).append('\n');
	}

	/** The visible views below v that hold no others; a list counts as one */
	private static List<View> leaves(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++)
				leaves(((ViewGroup) v).getChildAt(c), out);
		else
			out.add(v);
		return out;
	}

	private static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		for (View v : leaves(root, new ArrayList<>())) {
			if (v instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v;
				for (int i = 0; i < list.getCount(); i++)
					out.add(String.join(" / ", texts(list.getAdapter().getView(i, null, list))));
			} else if (v instanceof Checkable) {
				out.add(((Checkable) v).isChecked() ? "[x]" : "[ ]");
			} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				out.add(((TextView) v).getText().toString());
			}
		}
		return out;
	}

	/** Clicks the list entry or the view that shows the text */
	private boolean tap(String text) {
		for (View v : leaves(root(), new ArrayList<>())) {
			if (v instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v;
				for (int i = 0; i < list.getCount(); i++) {
					View entry = list.getAdapter().getView(i, null, list);
					if (texts(entry).contains(text))
						return list.performItemClick(entry, i, list.getItemIdAtPosition(i));
				}
			} else if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.performClick()) {
				return true;
			}
		}
		return false;
	}
}
