/*
 * Robolectric tests that drive the app's screens with Watch commands and check both what the
 * screen shows and what reaches the watch or the radio. In run's output, lines starting with "| "
 * are screen text, while "watch <-" and "radio <-" lines are messages. setUp clears the cached
 * ConversationList so each test builds it anew, then gives number 911 a contact name and sends
 * three messages from two numbers.
 */
package pt.solneno.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pt.solneno.communicator.data.Constants;
import pt.solneno.communicator.data.ConversationList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Watch watch;

	@Before
	public void setUp() throws Exception {
		// ConversationList keeps a static instance; without clearing it, a list built by an
		// earlier test could be reused here.
		ReflectionHelpers.setStaticField(ConversationList.class, "instance", null);
		watch = new Watch();
		// Only 911 gets a contact name, so 922 should show as its bare number.
		watch.run("contact 911 Alice");
		// Each sms command gets a later date than the last, so "newest" ends up as the last
		// message of the 911 conversation, which then sorts first.
		watch.run("sms 911 old");
		watch.run("sms 922 from a stranger");
		watch.run("sms 911 newest");
	}

	@Test
	public void listScreenShowsEachConversationNewestFirstWithNameOrNumber() throws Exception {
		String screen = watch.run("open SMSListActivity");
		// split gives one more piece than there are matches, so subtracting one counts the
		// conversations: two, one per number, not three, one per message.
		assertEquals(screen, 2, screen.split("Conversation \\[").length - 1);
		// (?s) lets .* cross line ends, so the pattern also checks the order: Alice's conversation
		// with id 1 comes before the one from 922 with id 2.
		assertTrue(screen, screen.matches("(?s).*id=1, last=newest, sender=Alice,.*id=2, last=from a stranger, sender=922,.*"));
	}

	@Test
	public void preKitKatReadsTheSimpleThreadsAndCanonicalAddresses() {
		// SDK_INT 18 is below KitKat's 19, and the assertions expect that path to give the same
		// list as the screen test.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		ConversationList cl = ConversationList.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(2, cl.getSize());
		assertEquals("Alice", cl.get(0).getSender().getName());
		assertEquals("newest", cl.get(0).getLast());
		assertEquals(1, cl.get(0).getId());
		assertEquals("922", cl.get(1).getSender().getName());
		// Removing 922's canonical address leaves thread 2 with a recipient that no longer
		// resolves, and after refresh the sender's name comes out empty.
		RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse("content://mms-sms/canonical_addresses"), "address = '922'", null);
		ConversationList.refresh(RuntimeEnvironment.getApplication());
		assertEquals("", ConversationList.getInstance(null).get(1).getSender().getName());
	}

	@Test
	public void settingsCheckboxesDecideDeliveryReportsAndOpeningTheWatchApp() throws Exception {
		String screen = watch.run("open SettingsActivity");
		// Delivery reports start checked and opening the watch app starts unchecked; each
		// preference shows as title / summary / checkbox.
		assertTrue(screen, screen.contains("| Delivery reports / Ask for a report when a sent SMS is delivered / [x]\n"));
		assertTrue(screen, screen.contains("| Open the watch app / Open the watch app when an SMS arrives / [ ]\n"));
		// Each tap flips its checkbox: reports go off and opening the app goes on.
		watch.run("tap Delivery reports");
		watch.run("tap Open the watch app");
		// The missing "(delivery report asked)" suffix shows that the reports setting was read as
		// off.
		assertEquals("radio <- SMS to 911: Hi\n", watch.run("send 911 Hi"));
		watch.run("watch on");
		// With the watch connected and the setting on, an incoming SMS starts the watch app.
		assertEquals("watch <- start app " + Constants.PEBBLE_APP_UUID + "\n", watch.run("sms 911 Hello"));
	}

	@Test
	public void quickResponsesEditedOnTheScreenReachTheWatch() throws Exception {
		watch.run("open SettingsActivity");
		// Tapping the preference starts the quick responses screen, since the tap command opens
		// any activity it started.
		watch.run("tap Quick responses");
		// Each add types into the dialog's field and confirms, appending Yes, No and Maybe in that
		// order.
		for (String response : new String[] { "Yes", "No", "Maybe" }) {
			watch.run("tap Add quick response");
			watch.run("type " + response);
			watch.run("tap OK");
		}
		// Deleting Yes leaves No and Maybe, and editing Maybe, now at index 1, turns it into
		// Later.
		watch.run("tap Yes");
		watch.run("tap Delete");
		watch.run("tap Maybe");
		watch.run("tap Edit");
		watch.run("type Later");
		assertTrue(watch.run("tap OK").startsWith("| No\n| Later\n"));
		// The watch gets the count and the texts by index from what the screen saved, so both
		// edits reached the preferences.
		assertEquals("watch <- action=10 number=2\n", watch.run("quicks"));
		assertEquals("watch <- action=8 body=\"No\"\n", watch.run("quick 0"));
		assertEquals("watch <- action=8 body=\"Later\"\n", watch.run("quick 1"));
	}

	@Test
	public void tooLongResponseAndOneBeyondTheLimitAreRefused() throws Exception {
		watch.run("open QuickResponsesActivity");
		watch.run("tap Add quick response");
		// 211 characters, one past MAX_LENGTH.
		watch.run("type " + "x".repeat(QuickResponsesActivity.MAX_LENGTH + 1));
		assertTrue(watch.run("tap OK").endsWith("| toast: Too long for the watch\n"));
		// The refused text was never saved, so the watch still sees no responses.
		assertEquals("watch <- action=10 number=0\n", watch.run("quicks"));

		// Only the count is set; the screen then loads 127 empty entries, which is enough to reach
		// MAX_RESPONSES.
		RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit()
				.putInt("nResponses", QuickResponsesActivity.MAX_RESPONSES).commit();
		// The screen is opened again so that onCreate reads the new count.
		watch.run("open QuickResponsesActivity");
		String screen = watch.run("tap Add quick response");
		assertTrue(screen, screen.endsWith("| toast: No more quick responses fit on the watch\n"));
		// No edit dialog opened, so no OK button shows.
		assertTrue(screen, !screen.contains("OK"));
	}
}
