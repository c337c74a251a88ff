package com.quanetix.android.search;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;

/** Completions of the last word of a full-text query, from the records of titles. */
public class FTAutoComplete {
	public FTAutoComplete() {
	}

	public ArrayList<SuggestedWord> getSuggestions(Context c, ArrayList<ContentCategory> cats, String text) {
		throw new UnsupportedOperationException("issue 5");
	}
}
