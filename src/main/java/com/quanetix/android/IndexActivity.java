package com.quanetix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.IndexView;

/**
 * A title's index (extra category, or the title of extra record), browsed in an IndexView; the
 * action bar title follows the page shown. index_node (and index_path) open it at a place. A tapped
 * entry opens RecordActivity. Results of the screens opened from here go back to the caller, except
 * go_index, which opens that title's index unless it is this one.
 */
public class IndexActivity extends UBActivity {

	private static int shownCatCode = -1;

	protected ContentCategory category;
	protected IndexView indexView;

	/** Opens the index of title catCode (at node indexNode if >= 0) unless it is the one shown, or forceNew. */
	public static void openIndexIfNew(Activity activity, Handler onOpened, int catCode, int indexNode, boolean forceNew) {
		ContentCategory cat = CategoriesDB.getCategoriesDB(activity).getCategory(activity, catCode);
		if (cat == null || (catCode == shownCatCode && !forceNew)) {
			return;
		}
		Intent i = new Intent(activity, getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
		i.putExtra(IntentExtraField.category.name(), cat);
		if (indexNode >= 0) {
			i.putExtra(IntentExtraField.index_node.name(), indexNode);
		}
		activity.startActivityForResult(i, 0);
		if (onOpened != null) {
			onOpened.sendEmptyMessage(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Record record = intent.getParcelableExtra(IntentExtraField.record.name());
		category = record != null ? record.getCategory()
				: (ContentCategory) intent.getParcelableExtra(IntentExtraField.category.name());
		setTitle(category.getName());
		indexView = new IndexView(this, category, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// an empty message only tells of a page change
				if (msg.obj != null) {
					openEntry((String) msg.obj);
				}
				return true;
			}
		}), new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				setTitle(msg.obj != null ? (String) msg.obj : category.getName());
				return true;
			}
		}));
		setContentView(createContentView());
		if (intent.hasExtra(IntentExtraField.index_node.name())) {
			indexView.setIndexNode(category, intent.getIntExtra(IntentExtraField.index_node.name(), 0),
					intent.getStringExtra(IntentExtraField.index_path.name()));
		}
	}

	protected View createContentView() {
		return indexView;
	}

	/** An entry was tapped: its record opens in RecordActivity. */
	protected void openEntry(String url) {
		Intent i = new Intent(this, RecordActivity.class);
		i.putExtra(IntentExtraField.record.name(), Record.createRecord(this, url, category, null));
		startActivityForResult(i, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		shownCatCode = category.getCatCode();
	}

	@Override
	protected void onDestroy() {
		if (shownCatCode == category.getCatCode()) {
			shownCatCode = -1;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (indexView.canGoBack()) {
			indexView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras = data == null ? null : data.getExtras();
		if (extras == null) {
			return;
		}
		if (extras.getString(IntentExtraField.go_index.name()) != null) {
			openIndexIfNew(this, null, extras.getInt(IntentExtraField.cat_code.name(), -1), -1, false);
		} else {
			setResult(resultCode, data);
			finish();
		}
	}
}
