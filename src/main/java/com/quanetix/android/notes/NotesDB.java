package com.quanetix.android.notes;

import android.content.Context;
import android.os.Handler;

/**
 * The local notes store; one per process.
 */
public class NotesDB {

	private static NotesDB instance = null;

	private NotesDB(Context c) {
	}

	public static synchronized NotesDB getInstance(Context c) {
		if (instance == null) {
			instance = new NotesDB(c);
		}
		return instance;
	}

	/** Creates the store if needed, then syncs it with the server; the handler, if any, hears when done. */
	public void syncOrCreateAndSync(Context c, Handler doneHandler) {
		throw new UnsupportedOperationException("issue 6");
	}
}
