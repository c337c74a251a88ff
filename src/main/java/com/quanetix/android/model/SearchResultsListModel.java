/*
 * Feeds a list view with full-text search results, showing each result's title on the first line
 * of a two-line row and its snippet on the second.
 */
package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.search.SearchResult;

import java.util.ArrayList;

/**
 * Full-text search results; items are SearchResult. A row shows the record's title over its
 * snippet.
 */
public class SearchResultsListModel extends BaseAdapter {

	private final UBActivity activity;
	private ArrayList<SearchResult> results = new ArrayList<SearchResult>();

	public SearchResultsListModel(UBActivity activity) {
		this.activity = activity;
	}

	public void setResults(ArrayList<SearchResult> results) {
		// Keeps the caller's list itself rather than a copy; nothing here notifies the view, so
		// rows change only once the adapter is notified.
		this.results = results;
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
		// Ids are positions, so they do not stay stable across result sets.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		SearchResult sr = results.get(position);
		((TextView) v.findViewById(android.R.id.text1)).setText(sr.getTitle());
		((TextView) v.findViewById(android.R.id.text2)).setText(sr.getSnippet());
		return v;
	}
}
