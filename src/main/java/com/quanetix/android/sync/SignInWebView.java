/*
 * Wraps the base web view, when asked, in a frame with a Close button at its top end corner, and
 * hands out that frame as the view to show.
 */
package com.quanetix.android.sync;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

/** An institution's sign-in web page; with showClose, a Close button ends it without a reply. */
public class SignInWebView extends AuthWebView {

    private final View view;

    public SignInWebView(UBActivity activity, String url, Handler overrideUrlHandler, int flags, boolean showClose) {
        super(activity, url, overrideUrlHandler, flags);
        // Without the button the bare web view is the view, so getView gives what the base class
        // would.
        if (!showClose) {
            view = wv;
            return;
        }
        FrameLayout fl = new FrameLayout(activity);
        fl.addView(wv);
        Button close = new Button(activity);
        close.setText(R.string.store_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null flow falls to sign_in in the base handler, and the null reply tells the
                // result handler to close without signing in.
                onResult(null, null);
            }
        });
        fl.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view = fl;
    }

    @Override
    public View getView() {
        return view;
    }
}
