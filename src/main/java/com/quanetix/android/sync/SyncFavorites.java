package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;

import com.quanetix.android.record.Record;
import com.quanetix.android.savables.SavedItems;

import org.json.JSONObject;

import java.util.ArrayList;

/** Keeps the favorites and the history, and syncs the favorites with the server (singleton). */
public class SyncFavorites {

    public static final String FAVORITES = "favorites.json";
    public static final String HISTORY = "history.json";

    private static SyncFavorites inst;
    private final Context context;

    private SyncFavorites(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One per application context. */
    public static synchronized SyncFavorites getSyncFavorites(Context c) {
        if (inst == null || inst.context != c.getApplicationContext()) {
            inst = new SyncFavorites(c);
        }
        return inst;
    }

    /** Sends and fetches the key's favorites; done (if any) hears when it ends. Every call syncs. */
    public void sync(boolean force, Handler done) {
        SavedItems.sync(context, "apis/favorites", FAVORITES, done);
    }

    /** Puts an opened record first in the history (once: an earlier visit moves up). */
    public void addHistory(Record record) {
        SavedItems.putFirst(context, HISTORY, SavedItems.item(context, record));
    }

    public boolean isFavorite(Record record) {
        JSONObject o = SavedItems.find(SavedItems.read(context, FAVORITES), record.getRecId());
        return o != null && !o.optBoolean("deleted");
    }

    public void setFavorite(Record record, boolean favorite) {
        if (favorite) {
            SavedItems.putFirst(context, FAVORITES, SavedItems.item(context, record));
        } else {
            SavedItems.delete(context, FAVORITES, SavedItems.item(context, record));
        }
    }

    public void removeFavorite(JSONObject item) {
        SavedItems.delete(context, FAVORITES, item);
    }

    public ArrayList<JSONObject> getFavorites() {
        return SavedItems.list(context, FAVORITES);
    }

    public ArrayList<JSONObject> getHistory() {
        return SavedItems.list(context, HISTORY);
    }
}
