package pt.solneno.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pt.solneno.communicator.data.ConversationList;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
	private Watch watch;

	@Before
	public void setUp() throws Exception {
		ReflectionHelpers.setStaticField(ConversationList.class, "instance", null);
		watch = new Watch();
		watch.run("contact 911 Alice");
		watch.run("sms 911 old");
		watch.run("sms 922 from a stranger");
		watch.run("sms 911 newest");
	}

	@Test
	public void listScreenShowsEachConversationNewestFirstWithNameOrNumber() throws Exception {
		String screen = watch.run("open SMSListActivity");
		assertEquals(screen, 2, screen.split("Conversation \\[").length - 1);
		assertTrue(screen, screen.matches("(?s).*id=1, last=newest, sender=Alice,.*id=2, last=from a stranger, sender=922,.*"));
	}

	@Test
	public void preKitKatReadsTheSimpleThreadsAndCanonicalAddresses() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		ConversationList cl = ConversationList.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(2, cl.getSize());
		assertEquals("Alice", cl.get(0).getSender().getName());
		assertEquals("newest", cl.get(0).getLast());
		assertEquals(1, cl.get(0).getId());
		assertEquals("922", cl.get(1).getSender().getName());
	}
}
