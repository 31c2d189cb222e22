/*
 * Robolectric tests of how the app answers the watch's requests, sent as Watch commands: a
 * conversation's name, number and id; the last message in chunks; the quick responses from
 * preferences; the status and delivery of a sent SMS; and starting the watch app when an SMS
 * arrives. setUp clears the cached ConversationList, names 911 as Alice and receives one
 * 31-character message from it. Each assertion compares run's output, one "watch <-" or "radio <-"
 * line per message, and an empty string means nothing was sent.
 */
package pt.solneno.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pt.solneno.communicator.data.Constants;
import pt.solneno.communicator.data.ConversationList;

@RunWith(RobolectricTestRunner.class)
public class WatchRequestsTest {
	/**
	 * With "b" appended in setUp, the message is 31 characters: one full 30-character chunk
	 * followed by a 1-character chunk.
	 */
	private static final String A30 = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

	private Watch watch;

	@Before
	public void setUp() throws Exception {
		ReflectionHelpers.setStaticField(ConversationList.class, "instance", null);
		watch = new Watch();
		watch.run("contact 911 Alice");
		watch.run("sms 911 " + A30 + "b");
	}

	@Test
	public void conversationHasNameNumberAndThread() throws Exception {
		assertEquals("watch <- action=2 name=\"Alice\" number=\"911\" id=1\n", watch.run("conv 0"));
		// Index 1 is past the only conversation, so the app sends nothing back.
		assertEquals("", watch.run("conv 1"));
	}

	@Test
	public void lastMessageComesInChunksOf30() throws Exception {
		// Chunk 0 has the first 30 characters and more=1; chunk 1 is the last, so it has more=0;
		// chunk 5 lies past the end and gets no reply.
		assertEquals("watch <- action=4 body=\"" + A30 + "\" more=1\n", watch.run("body 0 0"));
		assertEquals("watch <- action=4 body=\"b\" more=0\n", watch.run("body 0 1"));
		assertEquals("", watch.run("body 0 5"));
	}

	@Test
	public void quickResponsesComeFromCommPrefs() throws Exception {
		// These are the keys QuickResponsesActivity writes: the count and then quickResponse0
		// onward.
		RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit()
				.putInt("nResponses", 2).putString("quickResponse0", "Yes").putString("quickResponse1", "No").commit();
		assertEquals("watch <- action=10 number=2\n", watch.run("quicks"));
		assertEquals("watch <- action=8 body=\"No\"\n", watch.run("quick 1"));
		// Index 2 is one past the two stored responses, so there is no reply.
		assertEquals("", watch.run("quick 2"));
	}

	@Test
	public void conversationZeroIsRefreshedByANewSms() throws Exception {
		// The first request builds the list, so the later one checks that a new SMS refreshed it.
		watch.run("conv 0");
		watch.run("sms 922 Hi");
		// The new conversation from 922 is the newest, so it moves to index 0 with id 2, its
		// number standing as its name, and Alice's moves to index 1.
		assertEquals("watch <- action=2 name=\"922\" number=\"922\" id=2\n", watch.run("conv 0"));
		assertEquals("watch <- action=2 name=\"Alice\" number=\"911\" id=1\n", watch.run("conv 1"));
	}

	@Test
	public void sentSmsReportsItsStatusThenItsDelivery() throws Exception {
		// No preference has been set, so delivery reports are on by default and the send asks for
		// one.
		assertEquals("radio <- SMS to 911: Hi there (delivery report asked)\n", watch.run("send 911 Hi there"));
		// "radio ok" fires the sent result and then the delivery; the app answers with status 0
		// and a notification that names the contact.
		assertEquals("watch <- action=6 body=\"SMS sent\" status=0\n"
				+ "watch <- notification SMS delivered: Your SMS to Alice was delivered.\n", watch.run("radio ok"));
	}

	@Test
	public void radioErrorIsReportedAsError() throws Exception {
		watch.run("send 911 Hi");
		// no_service is passed as SmsManager.RESULT_ERROR_NO_SERVICE, which the app reports with
		// status 1 and the reason in the body.
		assertEquals("watch <- action=6 body=\"SMS not sent: no service\" status=1\n", watch.run("radio no_service"));
	}

	@Test
	public void noDeliveryReportIsAskedWhenTheSettingIsOff() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("delivery_reports", false).commit();
		assertEquals("radio <- SMS to 911: Hi\n", watch.run("send 911 Hi"));
		// With no delivery report asked for, only the sent result fires, so the output ends with
		// the status line and has no notification.
		assertTrue(watch.run("radio ok").endsWith("status=0\n"));
	}

	@Test
	public void incomingSmsStartsTheWatchAppWhenSetAndConnected() throws Exception {
		watch.run("watch on");
		// The watch is connected but auto_app_open is still unset, so nothing starts.
		assertEquals("", watch.run("sms 922 Hi"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("auto_app_open", true).commit();
		assertEquals("watch <- start app " + Constants.PEBBLE_APP_UUID + "\n", watch.run("sms 922 Hi"));
		watch.run("watch off");
		// With the watch disconnected the app is not started, even though the setting is on.
		assertEquals("", watch.run("sms 922 Hi"));
	}
}
