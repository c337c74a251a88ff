package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.savables.SavedItems;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryMiniView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The favorites, history or notes list (extras HISTORY, NOTES; neither = favorites). A tap opens
 * the record; a long press on a favorite or note opens its popup. The favorites list is ordered
 * by the filter row's FilterType, kept as PropsLoader's sticky filter.
 */
public class SavedItemActivity extends UBActivity {

	public static final String HISTORY = "history";
	public static final String NOTES = "notes";

	private boolean history;
	private boolean notes;
	private FilterType filter = FilterType.ALL_DATE;
	private ArrayList<JSONObject> items;
	private ListView lv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saved_item_activity);
		history = getIntent().getBooleanExtra(HISTORY, false);
		notes = getIntent().getBooleanExtra(NOTES, false);
		setTitle(history ? R.string.history : notes ? R.string.notes_category_title : R.string.saved_favorites);
		lv = (ListView) findViewById(R.id.saved_lv);
		lv.setEmptyView(findViewById(R.id.saved_empty_tv));
		if (!history && !notes) {
			filter = PropsLoader.getProperties(this).getFavoritesStickyFilter();
			RecyclerView rv = (RecyclerView) findViewById(R.id.saved_filter_rv);
			rv.setVisibility(View.VISIBLE);
			rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			rv.setAdapter(new FavoritesFilterRecyclerAdapter(this, filter, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					filter = (FilterType) msg.obj;
					PropsLoader.getProperties(SavedItemActivity.this).setFavoritesStickyFilter(filter, SavedItemActivity.this);
					show();
					return true;
				}
			})));
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openRecord(SavedItemActivity.this, SavedItems.record(SavedItemActivity.this, items.get(position)));
			}
		});
		Handler refresh = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				show();
				return true;
			}
		});
		final Handler popup = history ? null : notes ? NotesActivity.getNotesPopupDialogHandler(this, null, refresh)
				: getFavPopupDialogHandler(this, null, refresh);
		if (popup != null) {
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					popup.sendMessage(popup.obtainMessage(0, items.get(position)));
					return true;
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		show();
	}

	private void show() {
		SyncFavorites sf = SyncFavorites.getSyncFavorites(this);
		items = history ? sf.getHistory() : notes ? NotesDB.getInstance(this).getNotes() : sf.getFavorites();
		if (filter == FilterType.ALL_ALPHA) {
			Collections.sort(items, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return a.optString("title").compareToIgnoreCase(b.optString("title"));
				}
			});
		}
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (JSONObject o : items) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("t", o.optString("title"));
			row.put("s", o.optString("note"));
			rows.add(row);
		}
		lv.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[] { "t", "s" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	/** Opens a saved record: an exam in ExamActivity, else the record screen of this mode. */
	public static void openRecord(Activity activity, Record r) {
		Class<?> c = r.getType(activity) == 2 ? ExamActivity.class : getTabMode() ? IndexAndRecActivity.class : RecordActivity.class;
		Intent i = new Intent(activity, c);
		i.putExtra(IntentExtraField.record.name(), r);
		activity.startActivityForResult(i, 0);
	}

	/** A result of the record screen (a buy link, a tablet's full-text search) goes on to this screen's caller. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			setResult(resultCode, data);
			finish();
		}
	}

	/** The handler the favorites views call with a favorite (msg.obj) to show its popup: remove it. */
	public static Handler getFavPopupDialogHandler(final Activity activity, final FavsAndHistoryMiniView miniView, final Handler onDone) {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				final JSONObject item = (JSONObject) msg.obj;
				new AlertDialog.Builder(activity).setTitle(item.optString("title"))
						.setItems(new String[] { activity.getString(R.string.saved_remove_favorite) }, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								SyncFavorites.getSyncFavorites(activity).removeFavorite(item);
								changed(activity, miniView, onDone);
							}
						}).show();
				return true;
			}
		});
	}

	/** After a popup's change: the panel (if any) shows the items again and onDone (if any) hears of it. */
	public static void changed(Activity activity, FavsAndHistoryMiniView miniView, Handler onDone) {
		if (miniView != null) {
			miniView.initialize(activity, null, true);
		}
		if (onDone != null) {
			onDone.sendEmptyMessage(0);
		}
	}
}
