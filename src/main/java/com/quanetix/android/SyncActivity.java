package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quanetix.android.sync.SignInWebView;

/**
 * Sync screen (issue 3) and its sign-in dialog (issue 8).
 */
public class SyncActivity extends UBActivity {

	static final String PREVIEW_SYNCING = "previewSyncing";
	static final String LOGIN_MODE = "loginMode";
	static final String SIGN_IN = "signIn";
	static final String RESTORE = "restore";

	private CentralsSignIn signIn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(LOGIN_MODE, false)) {
			startLogin();
		} else {
			startSync();
		}
	}

	/** Login mode: the sign-in view; once it has stored a key, the sync starts on this screen. */
	void startLogin() {
		signIn = new CentralsSignIn(this, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				UBActivity.openSyncActivity(SyncActivity.this);
				return false;
			}
		}), getIntent().getBooleanExtra(RESTORE, false));
		setContentView(signIn);
	}

	/** In login mode Back first closes the sign-in page or walks its history. */
	@Override
	public void onBackPressed() {
		if (signIn != null && (signIn.dismissDialog() || signIn.goBack())) {
			return;
		}
		super.onBackPressed();
	}

	/** Sync mode: fetches the profile, records the titles and returns the result (issue 3). */
	void startSync() {
		throw new UnsupportedOperationException("issue 3");
	}

	/**
	 * Shows the sign-in page at url in the dialog. The handler gets msg.obj = the page's reply,
	 * JSON text with customer_key and key_status (see AuthWebView).
	 */
	public static void showSignInDialog(Activity activity, Dialog dialog, String url, Handler onSignedIn) {
		dialog.setContentView(new SignInWebView((UBActivity) activity, url, onSignedIn, 0, false).getView());
		dialog.show();
	}
}
