package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;

/**
 * Sync screen (issue 3) and its sign-in dialog (issue 8).
 */
public class SyncActivity extends UBActivity {

	/** The handler gets msg.obj = JSON text with customer_key and key_status. */
	public static void showSignInDialog(Activity activity, Dialog dialog, String url, Handler onSignedIn) {
		throw new UnsupportedOperationException("issue 8");
	}
}
