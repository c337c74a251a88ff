package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * The app info panel of the tablet main screen: loads the messages page into the given WebView, or
 * shows the no-data TextView.
 */
public class AppInfoView {

	public AppInfoView(Activity activity, WebView wv, TextView noDataTV, Handler handler, String url) {
		throw new UnsupportedOperationException("issue 3");
	}

	/** The language code sent as the messages page's lg parameter. */
	public static String getLanguage(Context c) {
		throw new UnsupportedOperationException("issue 3");
	}
}
