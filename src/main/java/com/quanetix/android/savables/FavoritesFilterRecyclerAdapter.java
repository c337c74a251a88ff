/*
 * Drives the favorites filter row: each position maps to the FilterType constant of that ordinal,
 * so the row count and order follow the enum. A tap records the new choice, rebinds every row so
 * the bold moves, and then posts the type to the pick handler.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;

/**
 * The favorites filter row: one entry per FilterType, the chosen one in bold. A tap sends the
 * FilterType to the handler. PropsLoader stores the chosen FilterType by name.
 */
public class FavoritesFilterRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public enum FilterType {
		ALL_DATE(R.string.saved_filter_date),
		ALL_ALPHA(R.string.saved_filter_alpha);

		/**
		 * A string resource id used as the row's text.
		 */
		final int label;

		FilterType(int label) {
			this.label = label;
		}
	}

	private final Context context;
	private final Handler onPick;
	private FilterType chosen;

	public FavoritesFilterRecyclerAdapter(Context context, FilterType chosen, Handler onPick) {
		this.context = context;
		this.chosen = chosen;
		this.onPick = onPick;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView tv = new TextView(context);
		// These padding values are in pixels.
		tv.setPadding(24, 16, 24, 16);
		// ViewHolder is abstract, hence the empty anonymous subclass.
		return new RecyclerView.ViewHolder(tv) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final FilterType type = FilterType.values()[position];
		TextView tv = (TextView) holder.itemView;
		tv.setText(type.label);
		tv.setTypeface(null, type == chosen ? Typeface.BOLD : Typeface.NORMAL);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chosen = type;
				// Rebinding all rows is what clears the bold from the previous choice.
				notifyDataSetChanged();
				onPick.sendMessage(onPick.obtainMessage(0, type));
			}
		});
	}

	@Override
	public int getItemCount() {
		return FilterType.values().length;
	}
}
