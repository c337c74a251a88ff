package com.quanetix.android;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.quanetix.android.record.Record;
import com.quanetix.android.view.RecordView;

/**
 * Tablet screen with a title's index beside the record pane. A tapped entry shows its record in the
 * pane (an exam opens ExamActivity). Extra record shows that record and opens the index where the
 * record sits (its path), unless index_node says where.
 */
public class IndexAndRecActivity extends IndexActivity {

	private RecordView recordView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Record record = getIntent().getParcelableExtra(IntentExtraField.record.name());
		if (record != null) {
			String path = record.getPath();
			if (path != null && path.contains(".") && !getIntent().hasExtra(IntentExtraField.index_node.name())) {
				int dot = path.indexOf('.');
				indexView.setIndexNode(category, Integer.parseInt(path.substring(0, dot)), path.substring(dot + 1));
			}
			indexView.setCurURL(record.getUrl().getUrl());
			recordView.show(record);
		}
	}

	@Override
	protected View createContentView() {
		LinearLayout ll = new LinearLayout(this);
		ll.addView(indexView, new LinearLayout.LayoutParams((int) (310 * getDisplayMetrics(this).density),
				LinearLayout.LayoutParams.MATCH_PARENT));
		WebView wv = new WebView(this);
		ll.addView(wv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		recordView = new RecordView(this, wv);
		return ll;
	}

	@Override
	protected void openEntry(String url) {
		recordView.show(Record.createRecord(this, url, category, null));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		recordView.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return recordView.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		recordView.onActionModeStarted(mode);
		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		recordView.onActionModeFinished(mode);
		super.onActionModeFinished(mode);
	}

	public void onContextualMenuItemClicked(MenuItem item) {
		recordView.onContextualMenuItemClicked(item);
	}
}
