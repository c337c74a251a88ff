package com.quanetix.android.dif;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.UBActivity;

/** The store's preview page (preview_url) in a web view; its links open in the same view. */
public class PreviewWebView {

    private final WebView wv;

    public PreviewWebView(UBActivity activity, String url) {
        wv = new WebView(activity);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(url);
    }

    public View getView() {
        return wv;
    }

    public boolean canGoBack() {
        return wv.canGoBack();
    }

    public void goBack() {
        wv.goBack();
    }
}
