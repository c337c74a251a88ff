package com.quanetix.android.model;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexNode;

/**
 * A title's top index nodes, with in-app action rows. The handler gets a Message whose data Bundle
 * may hold Parcelable "IAA" (InAppAction).
 */
public class IndexNodeModel extends BaseAdapter {

	private final UBActivity activity;
	private final ContentCategory category;
	private final Handler handler;

	public IndexNodeModel(UBActivity activity, ContentCategory category, Handler handler) {
		this.activity = activity;
		this.category = category;
		this.handler = handler;
	}

	public int getRealIndexNodePosition(int position) {
		throw new UnsupportedOperationException("issue 4");
	}

	public IndexNode getIthIndexNode(int i) {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public int getCount() {
		return 0;
	}

	/** An InAppAction or an IndexNode. */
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
