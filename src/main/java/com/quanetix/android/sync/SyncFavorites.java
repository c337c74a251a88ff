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
}
