package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.quanetix.android.UBActivity;
import com.quanetix.android.search.SuggestedWord;

import java.util.ArrayList;

/**
 * Full-text search suggestions; items are SuggestedWord.
 */
public class SuggestionsListModel extends BaseAdapter {

	private final UBActivity activity;
	private EditText editText = null;

	public SuggestionsListModel(UBActivity activity) {
		this.activity = activity;
	}

	public void setEditText(EditText et) {
		this.editText = et;
	}

	public void setResults(ArrayList<SuggestedWord> results) {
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
