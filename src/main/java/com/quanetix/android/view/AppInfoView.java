package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanetix.android.utility.PalmHelper;

import java.util.Locale;

/**
 * The app info panel of the tablet main screen: loads the messages page into the given WebView, or
 * shows the no-data TextView when the server has no messages.
 */
public class AppInfoView {

	public AppInfoView(Activity activity, final WebView wv, final TextView noDataTV, Handler handler, String url) {
		PalmHelper.getWebDataInThread(url, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String html = (String) msg.obj;
				boolean none = html == null || html.trim().length() == 0;
				wv.setVisibility(none ? View.GONE : View.VISIBLE);
				noDataTV.setVisibility(none ? View.VISIBLE : View.GONE);
				if (!none) {
					wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				}
				return false;
			}
		}));
	}

	/** The language code sent as the messages page's lg parameter. */
	public static String getLanguage(Context c) {
		return Locale.getDefault().getLanguage();
	}
}
