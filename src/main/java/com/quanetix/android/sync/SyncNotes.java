package com.quanetix.android.sync;

/** Syncs the notes with the server (singleton). */
public class SyncNotes {

    private static SyncNotes inst;

    /** Drops the instance; runs at the end of every sync. */
    public static synchronized void resetInstance() {
        inst = null;
    }
}
