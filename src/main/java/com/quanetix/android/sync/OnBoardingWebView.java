package com.quanetix.android.sync;

import android.os.Handler;
import android.view.View;

import com.quanetix.android.UBActivity;

/** The onboarding web page of username/password apps. */
public class OnBoardingWebView implements AuthWebView {

    /** How the user got in; stored as an ordinal, so new constants go at the end. */
    public enum SignInFlag { none, sign_in, previewing }

    private final UBActivity activity;
    private final String url;
    private final boolean hasPurchases;
    private final Handler overrideUrlHandler;
    private final Handler purchasesHandler;
    private final int flags;

    public OnBoardingWebView(UBActivity activity, String url, boolean hasPurchases, Handler overrideUrlHandler, Handler purchasesHandler, int flags) {
        this.activity = activity;
        this.url = url;
        this.hasPurchases = hasPurchases;
        this.overrideUrlHandler = overrideUrlHandler;
        this.purchasesHandler = purchasesHandler;
        this.flags = flags;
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
