package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;

import java.util.ArrayList;

/**
 * The phone main screen's title list: categories, then in-app actions. Rows hold R.id.badge.
 */
public class CategoryNonTabletMainListModel extends BaseAdapter {

	private final UBActivity activity;

	public CategoryNonTabletMainListModel(UBActivity activity) {
		this.activity = activity;
	}

	public int getNumCats() {
		throw new UnsupportedOperationException("issue 3");
	}

	public boolean getCatIsClickable(int catCode) {
		throw new UnsupportedOperationException("issue 3");
	}

	public void setUpdateProgress(int catCode, int percent) {
		throw new UnsupportedOperationException("issue 3");
	}

	public void refresh() {
		throw new UnsupportedOperationException("issue 3");
	}

	/** @return true when a category is still downloading */
	public boolean initCatDownloadStates() {
		throw new UnsupportedOperationException("issue 3");
	}

	/** The only category when there is just one, else null. */
	public Object getSingleCategory() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void setInAppActions(ArrayList<InAppAction> actions) {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public int getCount() {
		return 0;
	}

	/** A Category or an InAppAction. */
	@Override
	public Object getItem(int position) {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new UnsupportedOperationException("issue 3");
	}
}
