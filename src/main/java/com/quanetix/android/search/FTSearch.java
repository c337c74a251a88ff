package com.quanetix.android.search;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;

/** Full-text search over the records of titles (records.text in each title database). */
public class FTSearch {
	public FTSearch() {
	}

	/** Records of the given titles that contain the words of text. Runs on a worker thread. */
	public ArrayList<SearchResult> multiSearch(Context c, ArrayList<ContentCategory> cats, String text) {
		throw new UnsupportedOperationException("issue 5");
	}
}
