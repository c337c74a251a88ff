package com.quanetix.android.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;

/**
 * A WebView wrapper for pages shown inside the app; link clicks go to the link handler.
 */
public class InAppWebView {

	private Handler linkHandler = null;

	public InAppWebView(Context context, String url) {
		throw new UnsupportedOperationException("issue 7");
	}

	public void setLinkHandler(Handler h) {
		this.linkHandler = h;
	}

	public View getView() {
		throw new UnsupportedOperationException("issue 7");
	}
}
