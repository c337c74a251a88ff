package com.quanetix.android.sync;

import android.os.Handler;

import com.quanetix.android.UBActivity;

/**
 * The onboarding web page of username/password apps. Besides the sign-in results of AuthWebView,
 * its ubapp://purchases link (the user has bought the app before) goes to the purchases handler.
 */
public class OnBoardingWebView extends AuthWebView {

    /** How the user got in; stored as an ordinal, so new constants go at the end. */
    public enum SignInFlag { none, sign_in, previewing }

    private final Handler purchasesHandler;

    public OnBoardingWebView(UBActivity activity, String url, boolean hasPurchases, Handler overrideUrlHandler, Handler purchasesHandler, int flags) {
        super(activity, url, overrideUrlHandler, flags);
        this.purchasesHandler = purchasesHandler;
    }

    @Override
    protected void onResult(String flow, String reply) {
        if ("purchases".equals(flow)) {
            purchasesHandler.sendEmptyMessage(0);
        } else {
            super.onResult(flow, reply);
        }
    }
}
