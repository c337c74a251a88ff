/*
 * Feeds a horizontal RecyclerView of category tiles, reusing the loading, progress and row-binding
 * helpers of CategoryNonTabletMainListModel in its tablet mode. refresh fills cats,
 * initCatDownloadStates marks titles missing from the device as downloading, and setUpdateProgress
 * moves their percent until 100 drops them. Taps go to catClickHandler, except on titles still
 * downloading, which show a toast instead.
 */
package com.quanetix.android.model;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tablet main screen's title strip: the titles, then MEDLINE when the profile has it.
 * catClick gets msg.obj = Category; catDoneDownloading hears when a title's download ends.
 */
public class CatsHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int TILE_WIDTH_DP = 220;

	private final UBActivity activity;
	private final Handler catClickHandler;
	private final Handler catDoneDownloadingHandler;
	private final ArrayList<Category> cats = new ArrayList<Category>();
	/** The titles still downloading: code to percent. */
	private final HashMap<Integer, Integer> progress = new HashMap<Integer, Integer>();

	public CatsHorizontalAdapter(UBActivity activity, Handler catClickHandler, Handler catDoneDownloadingHandler) {
		this.activity = activity;
		this.catClickHandler = catClickHandler;
		this.catDoneDownloadingHandler = catDoneDownloadingHandler;
	}

	public void setUpdateProgress(int catCode, int percent) {
		// setProgress returns true only when a tracked title reaches 100, so the done handler
		// fires once per finished download and never for untracked codes.
		if (CategoryNonTabletMainListModel.setProgress(progress, catCode, percent) && catDoneDownloadingHandler != null) {
			catDoneDownloadingHandler.sendEmptyMessage(0);
		}
		// Every tile is rebound, since the position of the changed code is not looked up.
		notifyDataSetChanged();
	}

	public void refresh() {
		CategoryNonTabletMainListModel.loadCategories(activity, cats, true);
		notifyDataSetChanged();
	}

	/** @return true when a category is still downloading */
	public boolean initCatDownloadStates(UBActivity activity) {
		// Only the categories already in cats are checked, so call this after refresh.
		return CategoryNonTabletMainListModel.initDownloadStates(activity, cats, progress);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View tile = LayoutInflater.from(activity).inflate(R.layout.sync_cat_row, parent, false);
		// Converts dp to pixels: at density 2.0 each tile is 440 pixels wide.
		tile.getLayoutParams().width = (int) (TILE_WIDTH_DP * activity.getResources().getDisplayMetrics().density);
		return new RecyclerView.ViewHolder(tile) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The category is captured when the tile is bound; notifyDataSetChanged rebinds every
		// tile, so after refresh the listener holds the new item.
		final Category cat = cats.get(position);
		CategoryNonTabletMainListModel.bindRow(activity, holder.itemView, cat, progress);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View tile) {
				if (cat instanceof ContentCategory) {
					int code = ((ContentCategory) cat).getCatCode();
					// A title still downloading cannot be opened yet.
					if (progress.containsKey(code)) {
						Toast.makeText(activity, R.string.sync_wait_download, Toast.LENGTH_SHORT).show();
						return;
					}
					// Opening a title clears its new-content badge in the stored properties and
					// also on this tile at once, without waiting for a rebind.
					BadgePropsLoader.getProperties(activity).removeProperty("" + code, activity);
					tile.findViewById(R.id.badge).setVisibility(View.GONE);
				}
				// Unlike the done handler, catClickHandler is used with no null check, so the
				// constructor must be given one.
				Message msg = new Message();
				msg.obj = cat;
				catClickHandler.sendMessage(msg);
			}
		});
	}

	@Override
	public int getItemCount() {
		return cats.size();
	}
}
