/*
 * Feeds a list view with index search hits, one two-line row per entry. setResults swaps in the
 * list and a normalized copy of the query. getView then bolds the first match of that query in
 * each entry's name. Its second line shows the entry's category name, plus its index name when
 * present.
 */
package com.quanetix.android.model;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Index search results; items are IndexEntry. A row shows the entry's name, the searched text in
 * it in bold, over its title and list (none for an index node).
 */
public class IndexSearchResultsListModel extends BaseAdapter {

	private final UBActivity activity;
	private ArrayList<IndexEntry> results = new ArrayList<IndexEntry>();
	private String searchText = "";

	public IndexSearchResultsListModel(UBActivity activity) {
		this.activity = activity;
	}

	public void setResults(ArrayList<IndexEntry> results, String searchText) {
		this.results = results;
		// Trimmed and lowercased once here so getView can match it against a lowercased name;
		// searchText must not be null.
		this.searchText = searchText.trim().toLowerCase(Locale.US);
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		IndexEntry ie = results.get(position);
		SpannableString name = new SpannableString(ie.getName());
		// Example: query "aspirin" in "Low-dose Aspirin" gives at 9, so characters 9 to 16 turn
		// bold.
		int at = ie.getName().toLowerCase(Locale.US).indexOf(searchText);
		// indexOf of an empty query returns 0, so the length test keeps an empty search from
		// adding a zero-width span.
		if (at >= 0 && searchText.length() > 0) {
			name.setSpan(new StyleSpan(Typeface.BOLD), at, at + searchText.length(), 0);
		}
		((TextView) v.findViewById(android.R.id.text1)).setText(name);
		ContentCategory cat = CategoriesDB.getCategoriesDB(activity).getCategory(activity, ie.getCatCode());
		// With no category found, the line starts with ": " when an index name exists.
		String where = cat != null ? cat.getName() : "";
		if (ie.getIndexName() != null) {
			where += ": " + ie.getIndexName();
		}
		((TextView) v.findViewById(android.R.id.text2)).setText(where);
		return v;
	}
}
