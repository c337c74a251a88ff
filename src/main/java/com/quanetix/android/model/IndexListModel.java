package com.quanetix.android.model;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;

import java.util.ArrayList;

/**
 * The entries of one index node of a title, with sub-index navigation: the lists entered are kept
 * in order, the last one shown.
 */
public class IndexListModel extends BaseAdapter {

	private final UBActivity activity;
	private final ContentCategory category;
	private final ArrayList<Index> lists = new ArrayList<Index>();
	private int curSelectedItem = -1;

	public IndexListModel(UBActivity activity, ContentCategory category) {
		this.activity = activity;
		this.category = category;
	}

	private Index cur() {
		return lists.isEmpty() ? null : lists.get(lists.size() - 1);
	}

	/** The entry of record code, for a node that opens it directly. */
	public IndexEntry getIEFromCode(int code) {
		return category.getEntryByRecId(activity, code);
	}

	public void setIndexNode(int indexNodeIndex) {
		lists.clear();
		Index index = category.getNodeIndex(activity, indexNodeIndex);
		if (index != null) {
			lists.add(index);
		}
		curSelectedItem = -1;
		notifyDataSetChanged();
	}

	public void setCurSelectedItem(int position) {
		curSelectedItem = position;
	}

	public void enterSubIndex(IndexEntry entry) {
		Index sub = cur() == null ? null : cur().getSubIndex(entry, 0);
		if (sub != null) {
			lists.add(sub);
			curSelectedItem = -1;
			notifyDataSetChanged();
		}
	}

	public void exitSubIndex() {
		if (lists.size() > 1) {
			lists.remove(lists.size() - 1);
			curSelectedItem = -1;
			notifyDataSetChanged();
		}
	}

	/** @return the position of the entry, or a negative value when there is none */
	public int findEntry(String text) {
		return cur() == null ? -1 : cur().findEntry(text);
	}

	public boolean isAlphabetical() {
		return cur() != null && cur().isAlphabetical();
	}

	public String getCurIndexName() {
		return cur() == null ? null : cur().getName();
	}

	public ContentCategory getCategory() {
		return category;
	}

	/** Reads the lists shown again from the title database. */
	public void reset() {
		for (int i = 0; i < lists.size(); i++) {
			Index index = category.getIndex(activity, lists.get(i).getListId());
			if (index != null) {
				lists.set(i, index);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cur() == null ? 0 : cur().getSize();
	}

	/** An IndexEntry, or null past the end. */
	@Override
	public Object getItem(int position) {
		return cur() == null ? null : cur().getItem(null, null, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) (convertView != null ? convertView : activity.getLayoutInflater()
				.inflate(android.R.layout.simple_list_item_1, parent, false));
		IndexEntry ie = (IndexEntry) getItem(position);
		tv.setText(ie.isSubindex() ? ie.getName() + " \u203A" : ie.getName());
		tv.setBackgroundColor(position == curSelectedItem ? Color.LTGRAY : Color.TRANSPARENT);
		return tv;
	}
}
