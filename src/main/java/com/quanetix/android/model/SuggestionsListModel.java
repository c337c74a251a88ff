/*
 * Feeds a list view with suggested words, one single-line row per suggestion showing the word's
 * text.
 */
package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.search.SuggestedWord;

import java.util.ArrayList;

/**
 * Full-text search suggestions; items are SuggestedWord.
 */
public class SuggestionsListModel extends BaseAdapter {

	private final UBActivity activity;
	private ArrayList<SuggestedWord> results = new ArrayList<SuggestedWord>();

	public SuggestionsListModel(UBActivity activity) {
		this.activity = activity;
	}

	/** The suggestions need no edit text. */
	public void setEditText(EditText et) {
	}

	public void setResults(ArrayList<SuggestedWord> results) {
		// Keeps a reference to the caller's list, so getCount and getView see that list's current
		// contents.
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
		// The position doubles as the id, so ids do not follow a word across result sets.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(results.get(position).getWord());
		return v;
	}
}
