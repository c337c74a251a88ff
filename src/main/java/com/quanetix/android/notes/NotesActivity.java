/*
 * Hosts the note editor for either a record or a citation, and supplies the helpers other screens
 * use to reach it. onCreate loads the stored note and appends any text handed in. On Save it
 * writes the editor's content back through NotesDB and finishes. getNotesPopupDialogHandler turns
 * a posted note item into an edit-or-delete dialog, and editNote launches this screen for a
 * record.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.SavedItems;
import com.quanetix.android.view.FavsAndHistoryMiniView;

import org.json.JSONObject;

/**
 * Edits the note of a record (extra record; SELECTED_TEXT, if any, is added to the note), or of a
 * MEDLINE citation (extra medline_citation; Intent.EXTRA_TEXT added). Save keeps it in NotesDB and
 * sets RESULT_OK.
 */
public class NotesActivity extends UBActivity {

	public static final String SELECTED_TEXT = "selected_text";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_activity);
		final Record record = getIntent().getParcelableExtra(IntentExtraField.record.name());
		final Citation citation = getIntent().getParcelableExtra(IntentExtraField.medline_citation.name());
		String note;
		String selected;
		// A citation wins when both extras are set; without one, a record extra is required, since
		// record is used unguarded below.
		if (citation != null) {
			setTitle(citation.getString("title"));
			note = NotesDB.getInstance(this).getCitationNote(citation);
			selected = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		} else {
			setTitle(record.getTitle(this));
			note = NotesDB.getInstance(this).getNote(record.getRecId());
			selected = getIntent().getStringExtra(SELECTED_TEXT);
		}
		if (selected != null && selected.length() > 0) {
			// Example: stored "Take with food" and selected "dose 5 mg" give "Take with food", a
			// blank line, then "dose 5 mg"; an empty or missing note gives just the selection.
			note = note == null || note.length() == 0 ? selected : note + "\n\n" + selected;
		}
		final EditText et = (EditText) findViewById(R.id.notes_et);
		et.setText(note);
		findViewById(R.id.notes_save_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (citation != null) {
					// Saves whatever the editor holds, so appended selected text is stored only if
					// Save is pressed.
					NotesDB.getInstance(NotesActivity.this).saveCitationNote(citation, et.getText().toString());
				} else {
					NotesDB.getInstance(NotesActivity.this).saveNote(record, et.getText().toString());
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * The handler the favorites views call with a note (msg.obj) to show its popup: edit or delete it.
	 */
	public static Handler getNotesPopupDialogHandler(final Activity activity, final FavsAndHistoryMiniView miniView, final Handler onDone) {
		// Bound to the main looper so the dialog is built on the UI thread whichever thread sends
		// the message.
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				final JSONObject item = (JSONObject) msg.obj;
				String[] choices = { activity.getString(R.string.saved_edit_note), activity.getString(R.string.saved_delete_note) };
				new AlertDialog.Builder(activity).setTitle(item.optString("title"))
						.setItems(choices, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								// Choice 0 is the edit entry; any other index deletes.
								if (which == 0) {
									// A null selected text opens the stored note unchanged.
									editNote(activity, SavedItems.record(activity, item), null);
								} else {
									NotesDB.getInstance(activity).deleteNote(item);
									SavedItemActivity.changed(activity, miniView, onDone);
								}
							}
						}).show();
				return true;
			}
		});
	}

	/** Opens the note editor for a record, starting from the selected text when given. */
	public static void editNote(Activity activity, Record record, String selectedText) {
		Intent i = new Intent(activity, NotesActivity.class);
		i.putExtra(IntentExtraField.record.name(), record);
		i.putExtra(SELECTED_TEXT, selectedText);
		activity.startActivity(i);
	}
}
