package com.quanetix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.SearchView;

/**
 * Phone search screen: SearchView on its own screen. A hit opens its record as MainActivity's
 * search dialog does; a result that the record screen returns is passed on to this screen's caller.
 */
public class SearchActivity extends UBActivity {

	/** Extra: text to search on the full-text tab (startFulltextSearch). */
	public static final String FTS_TEXT = "fts_text";

	private SearchView searchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.search_view_ll, null);
		LinearLayout filterView = (LinearLayout) getLayoutInflater().inflate(R.layout.search_filter_ll_tab, null);
		searchView = new SearchView(this, v, filterView, null, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.obj != null) {
					openRecord(SearchActivity.this, (IndexEntry) msg.obj);
				}
				return false;
			}
		}));
		setContentView(searchView);
		String text = getIntent().getStringExtra(FTS_TEXT);
		if (text != null) {
			searchView.setCurTabIndex(this, 1, text);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			setResult(resultCode, data);
			finish();
		}
	}

	/** Opens an index or full-text hit as MainActivity's search dialog does. */
	private static void openRecord(UBActivity act, IndexEntry ie) {
		Record rec = Record.createRecord(act, ie.getUrl(), CategoriesDB.getCategoriesDB(act).getCategory(act, ie.getCatCode()), null);
		if (ie.getSearchString() != null) {
			rec.setSearchString(ie.getSearchString());
		}
		SavedItemActivity.openRecord(act, rec);
	}

	/**
	 * Opens the search on its full-text tab with the given text (a record's selected text): on
	 * phones this screen; on tablets the record screen closes and MainActivity opens its search
	 * dialog with the text.
	 */
	public static void startFulltextSearch(Activity activity, String text) {
		Intent i = new Intent();
		i.putExtra(FTS_TEXT, text);
		if (UBActivity.getTabMode()) {
			activity.setResult(Activity.RESULT_OK, i);
			activity.finish();
		} else {
			i.setClass(activity, SearchActivity.class);
			activity.startActivityForResult(i, 0);
		}
	}
}
