package com.quanetix.android.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A downloaded title. Its content sits in the title's SQLite database (TitleDB, README); the
 * methods below read it. Each opens the database for the call and closes it again.
 */
public class ContentCategory extends Category {
	private int catCode;
	private boolean fulltext;

	public ContentCategory(int catCode, String name, boolean fulltext) {
		super(name);
		this.catCode = catCode;
		this.fulltext = fulltext;
	}

	protected ContentCategory(Parcel in) {
		super(in);
		catCode = in.readInt();
		fulltext = in.readInt() != 0;
	}

	public int getCatCode() {
		return catCode;
	}

	public boolean hasFulltext() {
		return fulltext;
	}

	public String getDBPath(Context c) {
		return TitleDB.getFile(c, catCode).getPath();
	}

	/** The title database, read-only, or null if it is not on the device. The caller closes it. */
	public SQLiteDatabase openDB(Context c) {
		return TitleDB.openReadOnly(getDBPath(c));
	}

	/** The top level of the title's index, in order. Empty if the title is missing. */
	public ArrayList<IndexNode> getIndexNodes(Context c) {
		ArrayList<IndexNode> nodes = new ArrayList<IndexNode>();
		SQLiteDatabase db = openDB(c);
		if (db == null) {
			return nodes;
		}
		try {
			Cursor cur = db.rawQuery("SELECT pos, name, code, list_id FROM nodes ORDER BY pos", null);
			while (cur.moveToNext()) {
				nodes.add(new IndexNode(cur.getString(1), cur.getInt(2), cur.getInt(3)));
			}
			cur.close();
		} finally {
			db.close();
		}
		return nodes;
	}

	/** The index list with the given id, or null. */
	public Index getIndex(Context c, int listId) {
		return Index.load(getDBPath(c), catCode, listId);
	}

	/** The index list that node nodePos opens, or null for a direct node (code > 0) or a bad position. */
	public Index getNodeIndex(Context c, int nodePos) {
		ArrayList<IndexNode> nodes = getIndexNodes(c);
		if (nodePos < 0 || nodePos >= nodes.size() || nodes.get(nodePos).getListId() <= 0) {
			return null;
		}
		return getIndex(c, nodes.get(nodePos).getListId());
	}

	/**
	 * An entry for a record: the first index entry that points at it, else one named after the
	 * record's title. Null if the title has no such record.
	 */
	public IndexEntry getEntryByRecId(Context c, int recId) {
		SQLiteDatabase db = openDB(c);
		if (db == null) {
			return null;
		}
		try {
			String[] args = { String.valueOf(recId) };
			Cursor cur = db.rawQuery("SELECT name, catind_type FROM entries WHERE rec_id = ? ORDER BY list_id, pos LIMIT 1", args);
			IndexEntry ie = null;
			if (cur.moveToFirst()) {
				ie = new IndexEntry(cur.getString(0), recId, cur.getInt(1), catCode, (String) null);
			}
			cur.close();
			if (ie == null) {
				cur = db.rawQuery("SELECT title, type FROM records WHERE id = ?", args);
				if (cur.moveToFirst()) {
					ie = new IndexEntry(cur.getString(0), recId, cur.getInt(1), catCode, (String) null);
				}
				cur.close();
			}
			return ie;
		} finally {
			db.close();
		}
	}

	/**
	 * Where a record sits in the index: "nodePos" for a direct node, else "nodePos.entryPos[.entryPos...]"
	 * (0-based positions, descending through sub-indexes). "" if the record exists but no index entry
	 * leads to it; null if this title has no such record.
	 */
	public String getRecordPath(Context c, int recId) {
		SQLiteDatabase db = openDB(c);
		if (db == null) {
			return null;
		}
		try {
			Cursor cur = db.rawQuery("SELECT id FROM records WHERE id = ?", new String[] { String.valueOf(recId) });
			boolean found = cur.moveToFirst();
			cur.close();
			if (!found) {
				return null;
			}
			cur = db.rawQuery("SELECT pos, code, list_id FROM nodes ORDER BY pos", null);
			String path = null;
			while (path == null && cur.moveToNext()) {
				int pos = cur.getInt(0);
				if (cur.getInt(1) == recId) {
					path = String.valueOf(pos);
				} else if (cur.getInt(2) > 0) {
					path = findInList(db, cur.getInt(2), recId, String.valueOf(pos), new HashSet<Integer>());
				}
			}
			cur.close();
			return path == null ? "" : path;
		} finally {
			db.close();
		}
	}

	private static String findInList(SQLiteDatabase db, int listId, int recId, String prefix, HashSet<Integer> seen) {
		if (!seen.add(listId)) {
			return null;
		}
		Cursor cur = db.rawQuery("SELECT pos, rec_id, sub_list FROM entries WHERE list_id = ? ORDER BY pos",
				new String[] { String.valueOf(listId) });
		String path = null;
		while (path == null && cur.moveToNext()) {
			String here = prefix + "." + cur.getInt(0);
			if (cur.getInt(2) > 0) {
				path = findInList(db, cur.getInt(2), recId, here, seen);
			} else if (cur.getInt(1) == recId) {
				path = here;
			}
		}
		cur.close();
		return path;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(catCode);
		dest.writeInt(fulltext ? 1 : 0);
	}

	public static final Creator<ContentCategory> CREATOR = new Creator<ContentCategory>() {
		public ContentCategory createFromParcel(Parcel in) {
			return new ContentCategory(in);
		}

		public ContentCategory[] newArray(int size) {
			return new ContentCategory[size];
		}
	};
}
