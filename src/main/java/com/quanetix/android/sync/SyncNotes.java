package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;

import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.savables.SavedItems;

/** Syncs the notes with the server (singleton). */
public class SyncNotes {

    private static SyncNotes inst;
    private final Context context;

    private SyncNotes(Context c) {
        context = c.getApplicationContext();
    }

    public static synchronized SyncNotes getInstance(Context c) {
        if (inst == null || inst.context != c.getApplicationContext()) {
            inst = new SyncNotes(c);
        }
        return inst;
    }

    /** Sends and fetches the key's notes on a new thread; done (if any) hears when it ends. */
    public void sync(Handler done) {
        SavedItems.sync(context, "apis/notes", NotesDB.FILE, done);
    }

    /** Drops the instance; runs at the end of every sync. */
    public static synchronized void resetInstance() {
        inst = null;
    }
}
