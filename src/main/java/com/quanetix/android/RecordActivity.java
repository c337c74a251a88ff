package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quanetix.android.record.Record;
import com.quanetix.android.view.RecordView;

/**
 * Shows one record (extra record) in a RecordView. A record of type 2 opens ExamActivity instead,
 * which answers this screen's caller.
 */
public class RecordActivity extends UBActivity {

	private RecordView recordView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Record record = getIntent().getParcelableExtra(IntentExtraField.record.name());
		if (record.getType(this) == 2 && !(this instanceof ExamActivity)) {
			Intent i = new Intent(this, ExamActivity.class);
			i.putExtra(IntentExtraField.record.name(), record);
			i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(i);
			finish();
			return;
		}
		WebView wv = new WebView(this);
		setContentView(wv);
		recordView = new RecordView(this, wv);
		recordView.show(record);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (recordView != null) {
			recordView.onCreateOptionsMenu(menu);
		}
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
