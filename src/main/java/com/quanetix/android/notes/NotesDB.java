package com.quanetix.android.notes;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.medline.Citation;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.SavedItems;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The local notes store, one note per record (see SavedItems); one per application context. A
 * MEDLINE citation's note is kept the same way in CITATION_FILE, its id as "rec"; those are not synced.
 */
public class NotesDB {

	public static final String FILE = "notes.json";
	public static final String CITATION_FILE = "citation_notes.json";

	private static NotesDB instance = null;
	private final Context context;

	private NotesDB(Context c) {
		context = c.getApplicationContext();
	}

	public static synchronized NotesDB getInstance(Context c) {
		if (instance == null || instance.context != c.getApplicationContext()) {
			instance = new NotesDB(c);
		}
		return instance;
	}

	/** Syncs the notes with the server (the store is made when first written); the handler, if any, hears when done. */
	public void syncOrCreateAndSync(Context c, Handler doneHandler) {
		SavedItems.sync(c, "apis/notes", FILE, doneHandler);
	}

	/** The record's note, or null. */
	public String getNote(int recId) {
		JSONObject o = SavedItems.find(SavedItems.read(context, FILE), recId);
		return o == null || o.optBoolean("deleted") ? null : o.optString("note");
	}

	public void saveNote(Record record, String note) {
		JSONObject o = SavedItems.item(context, record);
		try {
			o.put("note", note);
		} catch (JSONException e) {
			Log.e("UB_NotesDB", "saveNote: " + e);
		}
		SavedItems.putFirst(context, FILE, o);
	}

	/** The citation's note, or null. */
	public String getCitationNote(Citation citation) {
		JSONObject o = SavedItems.find(SavedItems.read(context, CITATION_FILE), Integer.parseInt(citation.getString("id")));
		return o == null ? null : o.optString("note");
	}

	public void saveCitationNote(Citation citation, String note) {
		JSONObject o = new JSONObject();
		try {
			o.put("rec", Integer.parseInt(citation.getString("id")));
			o.put("title", citation.getString("title"));
			o.put("note", note);
			o.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			Log.e("UB_NotesDB", "saveCitationNote: " + e);
		}
		SavedItems.putFirst(context, CITATION_FILE, o);
	}

	public void deleteNote(JSONObject item) {
		SavedItems.delete(context, FILE, item);
	}

	/** The notes, newest first. */
	public ArrayList<JSONObject> getNotes() {
		return SavedItems.list(context, FILE);
	}
}
