package pt.solneno.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Build;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pt.solneno.communicator.data.ConversationList;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
	private Phone phone;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(ConversationList.class, "instance", null);
		phone = Phone.install();
		ContentValues contact = new ContentValues();
		contact.put("number", "911");
		contact.put("display_name", "Alice");
		phone.insert(Phone.CONTACTS, contact);
		sms("911", "old", 1);
		sms("922", "from a stranger", 2);
		sms("911", "newest", 3);
	}

	private void sms(String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", 0);
		phone.insert(Phone.SMS, v);
	}

	@Test
	public void listScreenShowsEachConversationNewestFirstWithNameOrNumber() {
		SMSListActivity a = Robolectric.buildActivity(SMSListActivity.class).setup().get();
		String[] shown = ((TextView) a.findViewById(R.id.listMessages)).getText().toString().split("\n\n");
		assertEquals(2, shown.length);
		assertTrue(shown[0], shown[0].startsWith("Conversation [id=1, last=newest, sender=Alice, read=false"));
		assertTrue(shown[1], shown[1].startsWith("Conversation [id=2, last=from a stranger, sender=922,"));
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
