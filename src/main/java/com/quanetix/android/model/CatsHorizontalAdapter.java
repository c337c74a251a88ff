package com.quanetix.android.model;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.UBActivity;

/**
 * The tablet main screen's title strip. catClick gets msg.obj = Category or InAppAction.
 */
public class CatsHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final UBActivity activity;
	private final Handler catClickHandler;
	private final Handler catDoneDownloadingHandler;

	public CatsHorizontalAdapter(UBActivity activity, Handler catClickHandler, Handler catDoneDownloadingHandler) {
		this.activity = activity;
		this.catClickHandler = catClickHandler;
		this.catDoneDownloadingHandler = catDoneDownloadingHandler;
	}

	public void setUpdateProgress(int catCode, int percent) {
		throw new UnsupportedOperationException("issue 3");
	}

	public void refresh() {
		throw new UnsupportedOperationException("issue 3");
	}

	/** @return true when a category is still downloading */
	public boolean initCatDownloadStates(UBActivity activity) {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public int getItemCount() {
		return 0;
	}
}
