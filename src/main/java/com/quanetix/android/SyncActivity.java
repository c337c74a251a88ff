package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

/**
 * Sync screen (issue 3) and its sign-in dialog (issue 8).
 */
public class SyncActivity extends UBActivity {

	static final String PREVIEW_SYNCING = "previewSyncing";
	static final String LOGIN_MODE = "loginMode";
	static final String SIGN_IN = "signIn";
	static final String RESTORE = "restore";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(LOGIN_MODE, false)) {
			startLogin();
		} else {
			startSync();
		}
	}

	/** Login mode: the sign-in view (issue 8). */
	void startLogin() {
		throw new UnsupportedOperationException("issue 8");
	}

	/** Sync mode: fetches the profile, records the titles and returns the result (issue 3). */
	void startSync() {
		throw new UnsupportedOperationException("issue 3");
	}

	/** The handler gets msg.obj = JSON text with customer_key and key_status. */
	public static void showSignInDialog(Activity activity, Dialog dialog, String url, Handler onSignedIn) {
		throw new UnsupportedOperationException("issue 8");
	}
}
