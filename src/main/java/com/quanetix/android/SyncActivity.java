package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

/**
 * Sync screen: the sync of the key's profile and titles, or the sign-in (login mode), and the sign-in dialog.
 */
public class SyncActivity extends UBActivity {

	static final String PREVIEW_SYNCING = "previewSyncing";
	static final String LOGIN_MODE = "loginMode";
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

	/**
	 * Sync mode: fetches the profile, records its titles (the main screen then downloads them),
	 * saves it and the keysum, and returns initial_syncing_done (preview_syncing when opened so).
	 * While it runs the syncing flag is set; a failed fetch leaves it set, shows why and closes, so
	 * the next launch comes back here.
	 */
	void startSync() {
		final PropsLoader props = PropsLoader.getProperties(this);
		props.setProperty(Property.syncing, "true");
		props.setProperty(Property.first_sync_started, "true");
		props.save(this);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		TextView tv = new TextView(this);
		tv.setText(R.string.sync_syncing);
		ll.addView(tv);
		ll.addView(new ProgressBar(this));
		setContentView(ll);

		final Profile profile = new Profile(this, props.getCustomerKey());
		final String server = props.getBaseUrl(this);
		final Handler fetched = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (SyncService.recordTitles(SyncActivity.this, getDataDir(SyncActivity.this), profile.getProfileString()) != SyncService.SyncResult.success) {
					showMessageDialog(SyncActivity.this, getString(R.string.sync_failed), new Handler(new Handler.Callback() {
						public boolean handleMessage(Message m) {
							finish();
							return false;
						}
					}));
					return false;
				}
				profile.saveProfileString(SyncActivity.this);
				getSyncKeySum(SyncActivity.this, new Handler(new Handler.Callback() {
					public boolean handleMessage(Message m) {
						PropsLoader p = PropsLoader.getProperties(SyncActivity.this);
						if (m.obj != null) {
							p.setSyncKeysum((String) m.obj, SyncActivity.this);
						}
						p.remove(Property.syncing);
						p.save(SyncActivity.this);
						Intent data = new Intent();
						if (getIntent().getBooleanExtra(PREVIEW_SYNCING, false)) {
							data.putExtra(IntentExtraField.preview_syncing.name(), "true");
						} else {
							data.putExtra(IntentExtraField.initial_syncing_done.name(), true);
						}
						setResult(RESULT_OK, data);
						finish();
						return false;
					}
				}));
				return false;
			}
		});
		new Thread(new Runnable() {
			public void run() {
				profile.getProfileDataFromWeb(SyncActivity.this, server);
				fetched.sendEmptyMessage(0);
			}
		}).start();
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
