package com.quanetix.android.sync;

import android.view.View;

/** A web view that signs the user in (onboarding or an institution's sign-in page). */
public interface AuthWebView {

    View getView();

    /** Goes back in the web view's history; false when there is none. */
    boolean goBackInWebView();
}
