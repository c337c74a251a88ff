package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;

/**
 * The entries of one index node of a title, with sub-index navigation.
 */
public class IndexListModel extends BaseAdapter {

	private final UBActivity activity;
	private final ContentCategory category;

	public IndexListModel(UBActivity activity, ContentCategory category) {
		this.activity = activity;
		this.category = category;
	}

	public IndexEntry getIEFromCode(int code) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void setIndexNode(int indexNodeIndex) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void setCurSelectedItem(int position) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void enterSubIndex(IndexEntry entry) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void exitSubIndex() {
		throw new UnsupportedOperationException("issue 4");
	}

	/** @return the position of the entry, or a negative value when there is none */
	public int findEntry(String text) {
		throw new UnsupportedOperationException("issue 4");
	}

	public boolean isAlphabetical() {
		throw new UnsupportedOperationException("issue 4");
	}

	public String getCurIndexName() {
		throw new UnsupportedOperationException("issue 4");
	}

	public ContentCategory getCategory() {
		return category;
	}

	public void reset() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public int getCount() {
		return 0;
	}

	/** An IndexEntry. */
	@Override
	public Object getItem(int position) {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new UnsupportedOperationException("issue 4");
	}
}
