/*
 * Builds the compact saved-items panel in code and swaps it into the given container. initialize
 * stacks three sections (favorites, history, notes) of at most five rows each, then a heading and
 * one row per saved MEDLINE search. It wraps the list in a ScrollView, replaces whatever the
 * container held, and then signals doneHandler. Taps and long presses go through send, which posts
 * to the handler registered for that callback type, if one is registered.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.savables.SavedItems;
import com.quanetix.android.sync.SyncFavorites;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The compact favorites/history panel of the tablet main screen, shown inside the given container:
 * the latest favorites, history and notes, each section with a "view all" link, then the saved
 * MEDLINE searches (a tap sends medline_click with the SearchData).
 */
public class FavsAndHistoryMiniView extends FavsAndHistoryView {

	private static final int MAX_ITEMS = 5;

	private final RelativeLayout container;

	public FavsAndHistoryMiniView(Activity activity, RelativeLayout container, HashMap<CallbackType, Handler> callbacks) {
		super(activity, callbacks);
		this.container = container;
	}

	/**
	 * The whole panel is rebuilt on every call, and refresh is not read here, so each call reloads
	 * from SyncFavorites, NotesDB and ForuProfile.
	 */
	@Override
	public void initialize(Activity activity, Handler doneHandler, boolean refresh) {
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		SyncFavorites sf = SyncFavorites.getSyncFavorites(activity);
		addSection(ll, R.string.saved_favorites, sf.getFavorites(), ViewAllClickType.favorites, CallbackType.fav_popup_dialog);
		// History gets no popup type, so its rows get no long-press listener.
		addSection(ll, R.string.history, sf.getHistory(), ViewAllClickType.history, null);
		addSection(ll, R.string.notes_category_title, NotesDB.getInstance(activity).getNotes(), ViewAllClickType.notes, CallbackType.notes_popup_dialog);
		ArrayList<SearchData> searches = ForuProfile.getInstance(activity).getSavedSearches();
		// The searches heading appears only when at least one search is saved.
		if (!searches.isEmpty()) {
			row(ll, activity.getString(R.string.medl_saved_searches)).setTypeface(null, Typeface.BOLD);
		}
		for (final SearchData sd : searches) {
			row(ll, sd.toString()).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					send(CallbackType.medline_click, sd);
				}
			});
		}
		ScrollView sv = new ScrollView(activity);
		sv.addView(ll);
		// Old views are removed first, so repeated initialize calls replace the panel instead of
		// stacking copies.
		container.removeAllViews();
		container.addView(sv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (doneHandler != null) {
			doneHandler.sendEmptyMessage(0);
		}
	}

	/** A header, up to MAX_ITEMS rows (tap: rec_click; long press: popup, if any) and "view all". */
	private void addSection(LinearLayout ll, int title, ArrayList<JSONObject> items, final ViewAllClickType all, final CallbackType popup) {
		TextView header = row(ll, activity.getString(title));
		header.setTypeface(null, Typeface.BOLD);
		// Only the first five entries of a longer list show. An empty list still shows the header
		// and the view-all row.
		for (int i = 0; i < items.size() && i < MAX_ITEMS; i++) {
			final JSONObject item = items.get(i);
			String note = item.optString("note");
			// A non-empty note follows the title: title "Aspirin" with note "check dose" shows
			// "Aspirin: check dose". optString gives "" for a missing key, so an item with no
			// title shows no title text.
			TextView tv = row(ll, item.optString("title") + (note.length() > 0 ? ": " + note : ""));
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The Record is built from the item when the row is tapped, not when the row
					// is made.
					send(CallbackType.rec_click, SavedItems.record(activity, item));
				}
			});
			if (popup != null) {
				tv.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						send(popup, item);
						// Returning true consumes the long press, so no click follows it.
						return true;
					}
				});
			}
		}
		row(ll, activity.getString(R.string.saved_view_all)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send(CallbackType.view_all, all);
			}
		});
	}

	private TextView row(LinearLayout ll, String text) {
		TextView tv = new TextView(activity);
		tv.setText(text);
		// The padding is in raw pixels, not scaled by density.
		tv.setPadding(16, 12, 16, 12);
		ll.addView(tv);
		return tv;
	}
}
