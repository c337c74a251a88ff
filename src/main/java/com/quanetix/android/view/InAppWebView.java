package com.quanetix.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.utility.PalmHelper;

/**
 * A WebView wrapper for pages shown inside the app. A link is fetched by the app and its reply shown
 * in place; once the reply is in, the link handler gets msg.obj = the link's url.
 */
public class InAppWebView {

	private Handler linkHandler = null;
	private final WebView wv;

	public InAppWebView(Context context, String url) {
		wv = new WebView(context);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String link) {
				PalmHelper.getWebDataInThread(link, new Handler(Looper.getMainLooper(), new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						if (msg.obj != null) {
							wv.loadDataWithBaseURL(link, (String) msg.obj, "text/html", "utf-8", null);
						}
						if (linkHandler != null) {
							linkHandler.sendMessage(linkHandler.obtainMessage(0, link));
						}
						return true;
					}
				}));
				return true;
			}
		});
		wv.loadUrl(url);
	}

	public void setLinkHandler(Handler h) {
		this.linkHandler = h;
	}

	public View getView() {
		return wv;
	}
}
