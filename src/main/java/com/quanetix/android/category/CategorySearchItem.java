package com.quanetix.android.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;

import java.util.ArrayList;
import java.util.Locale;

/** One title as the index search sees it. */
public class CategorySearchItem {
	private final ContentCategory category;
	private final String dbPath;
	private Index index = null;

	/** dbPath: the title's database file (ContentCategory.getDBPath). */
	public CategorySearchItem(ContentCategory category, String dbPath) {
		this.category = category;
		this.dbPath = dbPath;
	}

	public int getCatCode() {
		return category.getCatCode();
	}

	/**
	 * The title's index as a whole: an Index bound to the title's database, with no entries of its
	 * own. Its getSubIndex opens any sub-index entry of the title.
	 */
	public Index getIndex() {
		if (index == null) {
			index = new Index(dbPath, category.getCatCode(), 0, category.getName(), false, new ArrayList<IndexEntry>());
		}
		return index;
	}

	/**
	 * Searches the title's index nodes and the entries of all its lists for text, ignoring case, into
	 * three buckets, best first: names that start with text, names with a word that starts with it,
	 * names that hold it elsewhere. A node that opens a list comes as a sub-index entry; an entry that
	 * sits in several lists counts once. Empty text finds nothing. Returns the number of hits, or -1
	 * (stop) when a one-shot search found an entry named text.
	 */
	public int search(Context c, ArrayList<ArrayList<IndexEntry>> bucketsOut, String text, boolean oneShot) {
		for (int i = 0; i < 3; i++) {
			bucketsOut.add(new ArrayList<IndexEntry>());
		}
		String t = text.trim().toLowerCase(Locale.US);
		SQLiteDatabase db = t.length() == 0 ? null : TitleDB.openReadOnly(dbPath);
		if (db == null) {
			return 0;
		}
		int hits = 0;
		boolean exact = false;
		try {
			// with MIN, the other columns come from the entry's first list
			Cursor cur = db.rawQuery("SELECT e.name, e.rec_id, e.catind_type, e.sub_list, l.name, MIN(e.list_id) FROM entries e"
					+ " JOIN lists l ON l.id = e.list_id WHERE instr(lower(e.name), ?1) > 0 GROUP BY e.name, e.rec_id, e.sub_list"
					+ " UNION SELECT n.name, n.code, coalesce(r.type, 0), n.list_id, NULL, 0 FROM nodes n"
					+ " LEFT JOIN records r ON r.id = n.code WHERE instr(lower(n.name), ?1) > 0",
					new String[] { t });
			while (cur.moveToNext()) {
				String name = cur.getString(0);
				String lower = name.toLowerCase(Locale.US);
				int bucket = lower.startsWith(t) ? 0 : lower.contains(" " + t) ? 1 : 2;
				IndexEntry ie = new IndexEntry(name, cur.getInt(1), cur.getInt(2), category.getCatCode(),
						false, false, null, null, cur.getString(4), 1);
				ie.setSubIndexId(cur.getInt(3));
				bucketsOut.get(bucket).add(ie);
				exact |= lower.equals(t);
				hits++;
			}
			cur.close();
		} finally {
			db.close();
		}
		return oneShot && exact ? -1 : hits;
	}
}
