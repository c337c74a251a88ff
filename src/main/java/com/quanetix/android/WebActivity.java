package com.quanetix.android;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page given in the url extra; its links stay in this view. Back goes back in the
 * page's history first.
 */
public class WebActivity extends UBActivity {

	private WebView wv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		setContentView(wv);
		wv.loadUrl(getIntent().getStringExtra(IntentExtraField.url.name()));
	}

	@Override
	public void onBackPressed() {
		if (wv.canGoBack()) {
			wv.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
