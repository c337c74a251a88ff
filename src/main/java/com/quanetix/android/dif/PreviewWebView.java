package com.quanetix.android.dif;

import android.view.View;

import com.quanetix.android.UBActivity;

/** The store's preview page (preview_url) in a web view. */
public class PreviewWebView {

    private final UBActivity activity;
    private final String url;

    public PreviewWebView(UBActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public View getView() {
        throw new UnsupportedOperationException("issue 8");
    }

    public boolean canGoBack() {
        throw new UnsupportedOperationException("issue 8");
    }

    public void goBack() {
        throw new UnsupportedOperationException("issue 8");
    }
}
