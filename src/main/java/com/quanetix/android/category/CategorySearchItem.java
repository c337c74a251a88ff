package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;

import java.util.ArrayList;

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

	public ContentCategory getCategory() {
		return category;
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
	 * Searches the title's index entries for text: at most 3 buckets go into bucketsOut; -1 means
	 * stop (one-shot search found its entry).
	 */
	public int search(Context c, ArrayList<ArrayList<IndexEntry>> bucketsOut, String text, boolean oneShot) {
		throw new UnsupportedOperationException("issue 5");
	}
}
