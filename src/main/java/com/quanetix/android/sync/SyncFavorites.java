package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;

/** Syncs the favorites with the server (singleton). */
public class SyncFavorites {

    private static SyncFavorites inst;
    private final Context context;

    private SyncFavorites(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SyncFavorites getSyncFavorites(Context c) {
        if (inst == null) {
            inst = new SyncFavorites(c);
        }
        return inst;
    }

    public void sync(boolean force, Handler done) {
        throw new UnsupportedOperationException("issue 6");
    }

    /** Adds an opened record to the history (issue 6; does nothing until then). */
    public void addHistory(com.quanetix.android.record.Record record) {
    }

    public boolean isFavorite(com.quanetix.android.record.Record record) {
        return false;
    }

    public void setFavorite(com.quanetix.android.record.Record record, boolean favorite) {
        throw new UnsupportedOperationException("issue 6");
    }
}
