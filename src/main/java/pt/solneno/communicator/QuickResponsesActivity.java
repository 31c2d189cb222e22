/*
 * Keeps the user's list of quick responses in the preferences file named by Constants.SP_NAME and
 * shows it as a plain list. onCreate loads the count and the numbered entries into responses. The
 * options menu adds an entry, and a tap on an entry offers to edit or delete it. Each change goes
 * through edit or the delete button into the in-memory list, and then save writes the whole list
 * back and refreshes the adapter, which wraps that same list.
 */
package pt.solneno.communicator;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pt.solneno.communicator.data.Constants;

public class QuickResponsesActivity extends ListActivity {
	/* The watch takes at most Receiver's BODY_SIZE characters */
	public static final int MAX_LENGTH = 210;
	/* The count travels to the watch as int8 */
	public static final int MAX_RESPONSES = Byte.MAX_VALUE;

	private SharedPreferences pref;
	/**
	 * The adapter made in onCreate holds this very list object, so it must be changed in place and
	 * never replaced, or the screen would stop following it.
	 */
	private List<String> responses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Mode 0 is MODE_PRIVATE; with no stored count the loop runs zero times, and a counted key
		// that is missing loads as an empty string.
		pref = getSharedPreferences(Constants.SP_NAME, 0);
		for (int i = 0; i < pref.getInt("nResponses", 0); i++)
			responses.add(pref.getString("quickResponse" + i, ""));

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, responses));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.quick_responses, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add item is handled here; every other item goes to the superclass.
		if (item.getItemId() != R.id.add_quick_response)
			return super.onOptionsItemSelected(item);

		// Passing responses.size() as the index is what makes edit append, since it is one past
		// the last entry; with 127 entries already, only a toast shows.
		if (responses.size() >= MAX_RESPONSES)
			Toast.makeText(this, R.string.responses_limit, Toast.LENGTH_LONG).show();
		else
			edit(R.string.add_quick_response, responses.size());
		return true;
	}

	/** Offers to edit or delete the tapped response */
	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		// The dialog's title is the tapped text; the delete button removes the entry and saves
		// straight away, so at most one stored key is left over for save to drop.
		new AlertDialog.Builder(this).setTitle(responses.get(position))
				.setPositiveButton(R.string.edit, (dialog, which) -> edit(R.string.edit_quick_response, position))
				.setNegativeButton(R.string.delete, (dialog, which) -> {
					responses.remove(position);
					save();
				}).show();
	}

	/** Asks for the text of response index; the index past the last adds one */
	private void edit(int title, final int index) {
		final EditText text = new EditText(this);
		// When adding, index equals size, so the field starts empty.
		if (index < responses.size())
			text.setText(responses.get(index));

		new AlertDialog.Builder(this).setTitle(title).setMessage(R.string.add_quick_response_message).setView(text)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					String response = text.getText().toString();
					// A text over 210 characters only shows a toast and returns, so the list and
					// the stored values stay as they were and the typed text is lost when the
					// dialog closes.
					if (response.length() > MAX_LENGTH) {
						Toast.makeText(this, R.string.message_too_long, Toast.LENGTH_LONG).show();
						return;
					}
					// The index is checked again when OK is pressed, so an index one past the end
					// appends and any other replaces.
					if (index < responses.size())
						responses.set(index, response);
					else
						responses.add(response);
					save();
				}).show();
	}

	/** Stores the responses as Receiver reads them: nResponses, then quickResponse0.. without gaps */
	private void save() {
		// Removing the key at the new size drops the entry left over after one deletion: with 3
		// responses, deleting one writes nResponses=2, removes quickResponse2 and rewrites keys 0
		// and 1.
		SharedPreferences.Editor editor = pref.edit().putInt("nResponses", responses.size())
				.remove("quickResponse" + responses.size());
		for (int i = 0; i < responses.size(); i++)
			editor.putString("quickResponse" + i, responses.get(i));
		// commit writes before it returns, and only then is the adapter told that the shared list
		// changed so the screen redraws.
		editor.commit();

		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}
}
