package com.quanetix.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.UBUrl;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.HashMap;

/**
 * Shows records in a WebView (RecordActivity, the record pane of IndexAndRecActivity, ExamActivity)
 * and serves the record's options menu (favorite, note) and text-selection menu (note, full-text
 * search). Links go through RecordViewClient: a record link shows that record, a buy link hands its
 * InAppAction back as the iap_buy result (code 1), a web link goes to UBUrl.webLaunch. A record
 * with a search string has that text found once its page has loaded.
 * BundleKey names the keys of the navigation Message data that RecordViewClient sends:
 * BUY_ACTION (Parcelable InAppAction), WEB_LINK and INTERNAL_WEB_LINK (String).
 */
public class RecordView {

	public enum BundleKey {
		BUY_ACTION,
		WEB_LINK,
		INTERNAL_WEB_LINK
	}

	private static final String TAG = "UB_RecordView";

	private final UBActivity activity;
	private final WebView wv;
	private Record record = null;
	private ActionMode actionMode = null;

	public RecordView(final UBActivity activity, WebView wv) {
		this.activity = activity;
		this.wv = wv;
		wv.getSettings().setJavaScriptEnabled(true);
		HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		handlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				String url = (String) msg.obj;
				StringBuilder path = new StringBuilder();
				ContentCategory cat = CategoriesDB.getCategoriesDB(activity)
						.getCategoryByRecCode(activity, new RecordUrl(url).getRecId(), path);
				if (cat != null) {
					show(Record.createRecord(activity, url, cat, path.toString()));
				} else {
					Log.i(TAG, "no title holds " + url);
				}
				return true;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bundle data = msg.getData();
				InAppAction iaa = data.getParcelable(BundleKey.BUY_ACTION.name());
				if (iaa != null) {
					Intent intent = new Intent();
					intent.putExtra(UBActivity.IntentExtraField.iap_buy.name(), iaa);
					activity.setResult(1, intent);
					activity.finish();
				} else {
					String link = data.getString(BundleKey.WEB_LINK.name());
					UBUrl.webLaunch(link != null ? link : data.getString(BundleKey.INTERNAL_WEB_LINK.name()), activity);
				}
				return true;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// a record found by a search marks the searched text
				if (record != null && record.getSearchString() != null) {
					wv.findAllAsync(record.getSearchString());
				}
				return true;
			}
		}));
		wv.setWebViewClient(new RecordViewClient(activity, handlers));
	}

	/** Shows the record here, or opens ExamActivity for an exam (type 2) outside an ExamActivity. */
	public void show(Record r) {
		if (r.getType(activity) == 2 && !(activity instanceof ExamActivity)) {
			Intent i = new Intent(activity, ExamActivity.class);
			i.putExtra(UBActivity.IntentExtraField.record.name(), r);
			activity.startActivityForResult(i, 0);
			return;
		}
		record = r;
		if (activity instanceof RecordActivity) {
			activity.setTitle(r.getTitle(activity));
		}
		SyncFavorites.getSyncFavorites(activity).addHistory(r);
		String html = r.getHtml(activity);
		// the record url as history url too: the page's getUrl, which RecordViewClient reads
		wv.loadDataWithBaseURL(r.getUrl().getUrl(), html == null ? "" : html, "text/html", "utf-8", r.getUrl().getUrl());
		activity.invalidateOptionsMenu();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		if (record != null) {
			activity.getMenuInflater().inflate(R.menu.record_options, menu);
			menu.findItem(R.id.action_favorite).setChecked(SyncFavorites.getSyncFavorites(activity).isFavorite(record));
		}
		return true;
	}

	/** True if the item was the favorite toggle or the note item. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (record == null) {
			return false;
		}
		if (item.getItemId() == R.id.action_favorite) {
			SyncFavorites.getSyncFavorites(activity).setFavorite(record, !item.isChecked());
			item.setChecked(!item.isChecked());
			return true;
		} else if (item.getItemId() == R.id.action_note) {
			NotesActivity.editNote(activity, record, null);
			return true;
		}
		return false;
	}

	/** Puts the record's items (note, full-text search) into a text-selection action mode. */
	public void onActionModeStarted(ActionMode mode) {
		Menu menu = mode.getMenu();
		// a selection in an edit box (the jump-to box) keeps its own menu
		if (record == null || menu == null || activity.getCurrentFocus() instanceof EditText) {
			return;
		}
		actionMode = mode;
		menu.clear();
		new MenuInflater(activity).inflate(R.menu.rec_view_action, menu);
		menu.findItem(R.id.action_fts).setVisible(record.getCategory().hasFulltext());
		menu.findItem(R.id.action_glimpse).setVisible(false);
		menu.findItem(R.id.action_medlsearch).setVisible(false);
	}

	public void onActionModeFinished(ActionMode mode) {
		actionMode = null;
	}

	/** An item of the text-selection menu: reads the selected text, then acts on it. */
	public void onContextualMenuItemClicked(final MenuItem item) {
		wv.evaluateJavascript("window.getSelection().toString()", new ValueCallback<String>() {
			public void onReceiveValue(String value) {
				String text = null;
				try {
					Object v = value == null ? null : new JSONTokener(value).nextValue();
					text = v instanceof String ? (String) v : null;
				} catch (JSONException e) {
					Log.e(TAG, "selection: " + e);
				}
				if (item.getItemId() == R.id.action_note) {
					NotesActivity.editNote(activity, record, text);
				} else if (item.getItemId() == R.id.action_fts) {
					SearchActivity.startFulltextSearch(activity, text);
				}
				if (actionMode != null) {
					actionMode.finish();
				}
			}
		});
	}
}
