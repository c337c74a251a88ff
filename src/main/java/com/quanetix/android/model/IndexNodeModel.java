package com.quanetix.android.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexNode;

import java.util.ArrayList;

/**
 * A title's top index nodes, one row each. In a previewable app that is not single-channel it
 * fetches the in-app actions, like the main screen, and posts the first to the handler: a Message
 * whose data Bundle holds Parcelable "IAA" (InAppAction), or no "IAA" when there is none.
 */
public class IndexNodeModel extends BaseAdapter {

	private final UBActivity activity;
	private final ArrayList<IndexNode> nodes;

	public IndexNodeModel(UBActivity activity, ContentCategory category, final Handler handler) {
		this.activity = activity;
		nodes = category.getIndexNodes(activity);
		if (UBActivity.appIsPreviewable(activity) && !UBActivity.isSingleChannel(activity)) {
			Billing.getInAppActions(activity, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					ArrayList<InAppAction> actions = msg.getData().getParcelableArrayList("ACTION_LIST");
					Message m = new Message();
					if (actions != null && actions.size() > 0) {
						Bundle b = new Bundle();
						b.putParcelable("IAA", actions.get(0));
						m.setData(b);
					}
					handler.sendMessage(m);
					return false;
				}
			}));
		}
	}

	/** The node number of a list position: the rows are the nodes, in order. */
	public int getRealIndexNodePosition(int position) {
		return position;
	}

	public IndexNode getIthIndexNode(int i) {
		return nodes.get(i);
	}

	@Override
	public int getCount() {
		return nodes.size();
	}

	/** An IndexNode. */
	@Override
	public Object getItem(int position) {
		return nodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) (convertView != null ? convertView : activity.getLayoutInflater()
				.inflate(android.R.layout.simple_list_item_1, parent, false));
		tv.setText(nodes.get(position).getName());
		return tv;
	}
}
