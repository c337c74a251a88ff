package com.quanetix.android.index;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.TitleDB;

import java.util.ArrayList;
import java.util.Locale;

/** An index list of a title, read whole from the title's database. */
public class Index {
	private final String dbPath;
	private final int catCode;
	private final int listId;
	private final String name;
	private final boolean alphabetical;
	private final ArrayList<IndexEntry> entries;

	public Index(String dbPath, int catCode, int listId, String name, boolean alphabetical, ArrayList<IndexEntry> entries) {
		this.dbPath = dbPath;
		this.catCode = catCode;
		this.listId = listId;
		this.name = name;
		this.alphabetical = alphabetical;
		this.entries = entries;
	}

	/** Reads list listId from the title database at dbPath; null if the database or list is missing. */
	public static Index load(String dbPath, int catCode, int listId) {
		SQLiteDatabase db = TitleDB.openReadOnly(dbPath);
		if (db == null) {
			return null;
		}
		try {
			String[] args = { String.valueOf(listId) };
			Cursor cur = db.rawQuery("SELECT name, alphabetical FROM lists WHERE id = ?", args);
			if (!cur.moveToFirst()) {
				cur.close();
				return null;
			}
			String name = cur.getString(0);
			boolean alphabetical = cur.getInt(1) != 0;
			cur.close();
			ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();
			cur = db.rawQuery("SELECT name, rec_id, catind_type, sub_list FROM entries WHERE list_id = ? ORDER BY pos", args);
			while (cur.moveToNext()) {
				IndexEntry ie = new IndexEntry(cur.getString(0), cur.getInt(1), cur.getInt(2), catCode,
						false, false, null, null, name, 1);
				ie.setSubIndexId(cur.getInt(3));
				entries.add(ie);
			}
			cur.close();
			return new Index(dbPath, catCode, listId, name, alphabetical, entries);
		} finally {
			db.close();
		}
	}

	/** The list that sub-index entry opens, from its entry number start on (0 = all); null if none. */
	public Index getSubIndex(IndexEntry entry, int start) {
		if (entry == null || entry.getSubIndexId() <= 0) {
			return null;
		}
		Index sub = load(dbPath, catCode, entry.getSubIndexId());
		if (sub != null && start > 0) {
			ArrayList<IndexEntry> rest = new ArrayList<IndexEntry>(
					sub.entries.subList(Math.min(start, sub.entries.size()), sub.entries.size()));
			sub = new Index(dbPath, catCode, sub.listId, sub.name, sub.alphabetical, rest);
		}
		return sub;
	}

	public int getSize() {
		return entries.size();
	}

	/** The entry at position (an IndexEntry), or null. The first two arguments are unused and may be null. */
	public Object getItem(Context c, String unused, int position) {
		return position >= 0 && position < entries.size() ? entries.get(position) : null;
	}

	/** Position of the first entry whose name starts with text, ignoring case; -1 if none. */
	public int findEntry(String text) {
		String t = text.toLowerCase(Locale.US);
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getName().toLowerCase(Locale.US).startsWith(t)) {
				return i;
			}
		}
		return -1;
	}

	public String getName() {
		return name;
	}

	public boolean isAlphabetical() {
		return alphabetical;
	}

	public int getListId() {
		return listId;
	}
}
