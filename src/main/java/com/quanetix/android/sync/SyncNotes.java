package com.quanetix.android.sync;

/** The notes' sync state; the notes sync itself is NotesDB.syncOrCreateAndSync. */
public class SyncNotes {

    /** Runs at the end of every sync; the notes sync keeps no state, so there is nothing to drop. */
    public static void resetInstance() {
    }
}
