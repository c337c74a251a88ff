package com.quanetix.android.sync;

import android.os.Handler;
import android.view.View;

import com.quanetix.android.UBActivity;

/** An institution's sign-in web page. */
public class SignInWebView implements AuthWebView {

    private final UBActivity activity;
    private final String url;
    private final Handler overrideUrlHandler;
    private final int flags;
    private final boolean showClose;

    public SignInWebView(UBActivity activity, String url, Handler overrideUrlHandler, int flags, boolean showClose) {
        this.activity = activity;
        this.url = url;
        this.overrideUrlHandler = overrideUrlHandler;
        this.flags = flags;
        this.showClose = showClose;
    }

    @Override
    public View getView() {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public boolean goBackInWebView() {
        throw new UnsupportedOperationException("issue 8");
    }
}
