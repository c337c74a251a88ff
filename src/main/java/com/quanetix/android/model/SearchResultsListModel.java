package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanetix.android.UBActivity;
import com.quanetix.android.search.SearchResult;

import java.util.ArrayList;

/**
 * Full-text search results; items are SearchResult.
 */
public class SearchResultsListModel extends BaseAdapter {

	private final UBActivity activity;

	public SearchResultsListModel(UBActivity activity) {
		this.activity = activity;
	}

	public void setResults(ArrayList<SearchResult> results) {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new UnsupportedOperationException("issue 5");
	}
}
