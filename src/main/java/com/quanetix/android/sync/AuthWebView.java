package com.quanetix.android.sync;

import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.CentralsSignIn;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;

/**
 * A web view that signs the user in (onboarding or an institution's sign-in page). The page ends
 * its flow by going to ubapp://<flow>?reply=<the server's JSON reply>, flow being sign_in,
 * create_account or previewing. The result handler then gets arg1 = HANDLER_FLAG_CREATE_ACCT for
 * create_account, else the view's flags; arg2 = the SignInFlag ordinal (previewing for previewing,
 * else sign_in); obj = the reply.
 */
public abstract class AuthWebView {

    static final String RESULT_SCHEME = "ubapp";

    protected final WebView wv;
    private final Handler resultHandler;
    private final int flags;

    AuthWebView(UBActivity activity, String url, Handler resultHandler, int flags) {
        this.resultHandler = resultHandler;
        this.flags = flags;
        wv = new WebView(activity);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                Uri u = Uri.parse(link);
                if (!RESULT_SCHEME.equals(u.getScheme())) {
                    return false;
                }
                onResult(u.getHost(), u.getQueryParameter("reply"));
                return true;
            }
        });
        wv.loadUrl(url);
    }

    public View getView() {
        return wv;
    }

    /** Goes back in the web view's history; false when there is none. */
    public boolean goBackInWebView() {
        if (!wv.canGoBack()) {
            return false;
        }
        wv.goBack();
        return true;
    }

    /** A result of the page; a null reply closes the view without signing in. */
    protected void onResult(String flow, String reply) {
        SignInFlag flag = "previewing".equals(flow) ? SignInFlag.previewing : SignInFlag.sign_in;
        int arg1 = "create_account".equals(flow) ? CentralsSignIn.HANDLER_FLAG_CREATE_ACCT : flags;
        resultHandler.sendMessage(resultHandler.obtainMessage(0, arg1, flag.ordinal(), reply));
    }
}
