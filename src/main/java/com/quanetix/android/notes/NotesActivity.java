package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Handler;

import com.quanetix.android.UBActivity;
import com.quanetix.android.view.FavsAndHistoryMiniView;

/**
 * Lists and edits the user's notes.
 */
public class NotesActivity extends UBActivity {

	/**
	 * The handler the favorites/history mini view calls to show a note's popup dialog.
	 */
	public static Handler getNotesPopupDialogHandler(Activity activity, FavsAndHistoryMiniView miniView, Handler onDone) {
		throw new UnsupportedOperationException("issue 6");
	}

	/** Opens the note editor for a record, starting from the selected text when given. */
	public static void editNote(Activity activity, com.quanetix.android.record.Record record, String selectedText) {
		throw new UnsupportedOperationException("issue 6");
	}
}
