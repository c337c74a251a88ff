package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.vending.billing.IInAppBillingService;
import com.quanetix.android.billing.Trials;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.utility.SplashScreen;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Base of the app's activities: flavor settings (the manifest's application meta-data, with the
 * settings file's partner_id, inventory_id, login_method and force_phone_mode overriding), app and
 * data folders, device and connection facts, common dialogs and the Play billing binding.
 */
public class UBActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	public enum IntentExtraField {
		bypass_splash_screen, cat_code, category, custom_uri, exam_link, go_home, go_index, iap_buy,
		index_node, index_path, initial_syncing_done, medl_cit_list_type, medl_journals, medl_url,
		medline_citation, mode, preview_syncing, record, reset_app, search_data, sync_check,
		sync_notification, sync_start, url
	}

	public enum DialogType { mem_card_unavailable, search }

	private static final String TAG = "ub";
	private static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLING_PACKAGE = "com.android.vending";

	// set in onCreate: the static getters have no context
	private static boolean tabMode = false;
	private static boolean sandbox = false;
	private static Context appContext = null;

	protected SplashScreen splashScreen = new SplashScreen();
	protected boolean comingBack = false;
	protected CatsView catsView = null;
	protected FavsAndHistoryMiniView favsAndHistoryMiniView = null;
	protected NavDrawer drawer = null;
	protected SwipeRefreshLayout swipeLayout = null;

	private IInAppBillingService billingService = null;
	private boolean billingBound = false;
	private final ServiceConnection billingConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			billingService = IInAppBillingService.Stub.asInterface(binder);
			Log.i(TAG, "billing service connected: " + (billingService != null));
		}

		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Configuration config = getResources().getConfiguration();
		boolean forcePhoneMode = PropsLoader.getProperties(this).getProperty(Property.force_phone_mode, "false").equals("true");
		tabMode = config.smallestScreenWidthDp >= 600 && !forcePhoneMode;
		sandbox = metaFlag(this, "sandbox");
		appContext = getApplicationContext();

		Intent billingIntent = new Intent(BILLING_BIND_ACTION).setPackage(BILLING_PACKAGE);
		billingBound = bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (billingBound) {
			unbindService(billingConnection);
			billingBound = false;
		}
		billingService = null;
		super.onDestroy();
	}

	/** May be null: not bound yet, or no billing service on this device. */
	public IInAppBillingService getBillingService() {
		return billingService;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DialogType.mem_card_unavailable.ordinal()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Storage unavailable");
			builder.setMessage("The storage card is read-only or unavailable. The app can't run until it is available again.");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
					finish();
				}
			});
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	// ---- flavor settings ----

	private static Object metaValue(Context ctx, String key) {
		Bundle md = ctx.getApplicationContext().getApplicationInfo().metaData;
		return md == null ? null : md.get(key);
	}

	private static boolean metaFlag(Context ctx, String key) {
		return "true".equals(String.valueOf(metaValue(ctx, key)));
	}

	/** The settings file's value when it is set, else the manifest's meta-data, else "". */
	private static String propOrMeta(Context ctx, Property prop) {
		String v = PropsLoader.getProperties(ctx).getProperty(prop, "");
		if (v.length() > 0) {
			return v;
		}
		Object m = metaValue(ctx, prop.name());
		return m == null ? "" : String.valueOf(m);
	}

	public static boolean appIsPreviewable(Context ctx) {
		return metaFlag(ctx, "previewable");
	}

	public static boolean appIsTrialEnabled(Context ctx) {
		return metaFlag(ctx, "trial_enabled");
	}

	public static boolean isMedlApp(Context ctx) {
		return metaFlag(ctx, "medl_app");
	}

	public static boolean isCentralsApp(Context ctx) {
		return metaFlag(ctx, "centrals_app");
	}

	public static boolean isUsernamePasswordWebViewApp(Context ctx) {
		return propOrMeta(ctx, Property.login_method).equals("username_password");
	}

	public static boolean isSingleChannel(Context ctx) {
		return metaFlag(ctx, "single_channel");
	}

	/** With checkCats, a single-channel app counts as one only while exactly one title is downloaded. */
	public static boolean isSingleChannel(Context ctx, boolean checkCats) {
		return isSingleChannel(ctx) && (!checkCats || CategoriesDB.getCategoriesDB(ctx).getNumCats() == 1);
	}

	public static boolean isSandbox() {
		return sandbox;
	}

	public static String getPartnerId(Context ctx) {
		return propOrMeta(ctx, Property.partner_id);
	}

	public static String getInventoryId(Context ctx) {
		return propOrMeta(ctx, Property.inventory_id);
	}

	/** The sw600dp configuration, unless force_phone_mode is set; fixed by the last onCreate. */
	public static boolean getTabMode() {
		return tabMode;
	}

	// ---- folders ----

	/** Holds the settings file, kpro and the saved profile. Ends with "/". */
	public static String getAppDir(Context ctx) {
		File dir = ctx.getFilesDir();
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/** Holds the downloaded titles; no trailing "/". */
	public static String getDataDir(Context ctx) {
		return ctx.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
	}

	/** Deletes the file or folder with its content. Returns "" on success, else an error text. */
	public static String deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return "";
		}
		StringBuilder err = new StringBuilder();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				err.append(deleteDir(child));
			}
		}
		if (!dir.delete()) {
			err.append("could not delete ").append(dir.getAbsolutePath()).append("\n");
		}
		return err.toString();
	}

	/** Removes the app folder's content and the data folder, then restarts the app. */
	public static void deleteContentAndRestart(Dialog dialogToDismiss, Activity activity) {
		if (dialogToDismiss != null) {
			dialogToDismiss.dismiss();
		}
		File[] appFiles = new File(getAppDir(activity)).listFiles();
		if (appFiles != null) {
			for (File f : appFiles) {
				String err = deleteDir(f);
				if (err.length() > 0) Log.e(TAG, err);
			}
		}
		String err = deleteDir(new File(getDataDir(activity)));
		if (err.length() > 0) Log.e(TAG, err);
		PropsLoader.resetInstance();
		restart(activity);
	}

	/** Starts the app anew in a new task and ends this activity. */
	private static void restart(Activity activity) {
		Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
		activity.finish();
	}

	// ---- device ----

	public static String getDeviceID(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getBuildString(Context ctx) {
		return BuildConfig.VERSION_NAME + "-" + BuildConfig.VERSION_CODE;
	}

	public static String getPlatform(Context ctx) {
		return "android";
	}

	public static boolean runningOnEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.PRODUCT.startsWith("sdk");
	}

	public static DisplayMetrics getDisplayMetrics(Context ctx) {
		return ctx.getResources().getDisplayMetrics();
	}

	public static boolean isLandscape(Context ctx) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The active network's type (ConnectivityManager.TYPE_*), or -1 when there is no connection. */
	public static int getConnectionType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return -1;
		}
		return ni.getType();
	}

	/** True when the keysum that the last sync stored belongs to this key and device. */
	public static boolean testDRM(Context ctx, String deviceId, String customerKey) {
		return PropsLoader.getProperties(ctx).getSyncKeysum().equals(Profile.keysum(customerKey, deviceId));
	}

	// ---- dialogs ----

	/** Not shown yet; onDismiss (may be null) gets an empty message when it closes. */
	public static Dialog getNoConnectionDialog(Activity activity, final Handler onDismiss, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("No connection");
		builder.setMessage("This needs an internet connection. Please connect and try again.");
		builder.setCancelable(cancelable);
		builder.setPositiveButton("OK", null);
		Dialog d = builder.create();
		d.setOnDismissListener(dismissListener(onDismiss));
		return d;
	}

	public static void showMessageDialog(Activity activity, String message, Handler onDismiss) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		Dialog d = builder.create();
		d.setOnDismissListener(dismissListener(onDismiss));
		d.show();
	}

	public static void showInAppErrorMessageDialog(Activity activity, String message, Handler onDismiss) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.notice);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		Dialog d = builder.create();
		d.setOnDismissListener(dismissListener(onDismiss));
		d.show();
	}

	private static DialogInterface.OnDismissListener dismissListener(final Handler h) {
		return new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (h != null) {
					h.sendEmptyMessage(0);
				}
			}
		};
	}

	/** On OK the expired trials' titles are deleted (Trials.deleteSubsIfExpired) and the app restarts. */
	public static void showTrialDeletionDialog(final Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.notice);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				Trials.getInstance(activity).deleteSubsIfExpired(activity, null, null);
				restart(activity);
			}
		});
		builder.create().show();
	}

	/** A For You category opens its feed or the journals list; a saved citation or search opens on it. */
	public static void openMedlineActivity(Activity activity, MedlineCategory mc, MedlineDBSavable savable) {
		boolean foru = mc instanceof ForuCategory;
		boolean journals = foru && ((ForuCategory) mc).getForuType() == ForuCategory.ForuCatType.foru_journals;
		openMedlineActivity(activity, mc, savable, journals, foru && !journals,
				savable instanceof Citation ? (Citation) savable : null, null, null);
	}

	/**
	 * Starts the MEDLINE screen for result 0: MedlineTabActivity on tablets (MedlineTabPrimeActivity
	 * in the MEDLINE app), MedlineActivity on phones. foru opens the For You feed and clears its
	 * timeline badge; a saved search's feed url opens that feed beside the search. The list type of
	 * a feed is foru_feed unless given.
	 */
	public static void openMedlineActivity(Activity activity, MedlineCategory mc, MedlineDBSavable savable,
			boolean journals, boolean foru, Citation citation, MedlResultsFrag.CitListType listType, String savedSearchUrl) {
		Class<?> screen = !getTabMode() ? MedlineActivity.class
				: isMedlApp(activity) ? MedlineTabPrimeActivity.class : MedlineTabActivity.class;
		Intent i = new Intent(activity, screen);
		i.putExtra(IntentExtraField.category.name(), mc);
		if (savable instanceof SearchData) {
			i.putExtra(IntentExtraField.search_data.name(), (SearchData) savable);
		}
		if (citation != null) {
			i.putExtra(IntentExtraField.medline_citation.name(), citation);
			i.putExtra(IntentExtraField.mode.name(), MedlCitationFrag.UIMode.citation_view.ordinal());
		}
		i.putExtra(IntentExtraField.medl_journals.name(), journals);
		String url = savedSearchUrl;
		if (foru) {
			ForuProfile fp = ForuProfile.getInstance(activity);
			fp.setTimelineUpdated(false);
			url = fp.getFeedUrl(activity);
		}
		if (url != null) {
			i.putExtra(IntentExtraField.medl_url.name(), url);
			i.putExtra(IntentExtraField.medl_cit_list_type.name(),
					(listType != null ? listType : MedlResultsFrag.CitListType.foru_feed).ordinal());
		}
		activity.startActivityForResult(i, 0);
	}

	/** Back to the main screen: the activity ends with the go_home result. */
	public static void goHome(Activity activity) {
		Intent i = new Intent();
		i.putExtra(IntentExtraField.go_home.name(), "true");
		activity.setResult(Activity.RESULT_OK, i);
		activity.finish();
	}

	/** Opens the For You feed when the settings ask for it (a notification did); nothing to do otherwise. */
	public void initForu(Handler onDone, Activity activity) {
		PropsLoader props = PropsLoader.getProperties(activity);
		if (!props.getOpenForuFeed()) {
			return;
		}
		props.setOpenForuFeed(false, activity);
		openMedlineActivity(activity, new MedlineCategory(activity), null, false, true, null, null, null);
	}

	public static void openSyncActivity(Activity activity, boolean previewSyncing, boolean loginMode, boolean signIn, boolean restore) {
		Intent intent = new Intent(activity, SyncActivity.class);
		intent.putExtra(SyncActivity.PREVIEW_SYNCING, previewSyncing);
		intent.putExtra(SyncActivity.LOGIN_MODE, loginMode);
		intent.putExtra(SyncActivity.RESTORE, restore);
		activity.startActivityForResult(intent, 0);
	}

	/** Called by the sign-in view once a key is stored: the sync starts on the same screen. */
	public static void openSyncActivity(UBActivity activity) {
		((SyncActivity) activity).startSync();
	}

	public static void openFavoritesActivity(Activity activity, boolean history, boolean notes) {
		Intent intent = new Intent(activity, SavedItemActivity.class);
		intent.putExtra(SavedItemActivity.HISTORY, history);
		intent.putExtra(SavedItemActivity.NOTES, notes);
		activity.startActivityForResult(intent, 0);
	}

	public static String getFavoritesString(Context ctx) {
		return ctx.getString(R.string.saved_favorites);
	}

	/** The customer's profile has notes. */
	public static boolean hasNotesResource(Context ctx) {
		return Profile.getSavedProfile(ctx).optBoolean("notes");
	}

	/** Whether a downloaded title has full-text data. */
	public static boolean hasFulltextSearch() {
		return appContext != null && CategoriesDB.getCategoriesDB(appContext).getFTSCategories(appContext).size() > 0;
	}

	/** Asks the server for this key's keysum on this device; h gets msg.obj = the keysum, or null. */
	public static void getSyncKeySum(Context ctx, final Handler h) {
		PropsLoader props = PropsLoader.getProperties(ctx);
		String url = props.getBaseUrl(ctx) + "apis/keysum?id=" + Uri.encode(props.getCustomerKey()) + "&hid=" + getDeviceID(ctx);
		PalmHelper.getWebDataInThread(url, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				String keysum = null;
				if (msg.obj != null) {
					try {
						keysum = new JSONObject((String) msg.obj).getString("keysum");
					} catch (JSONException e) {
						Log.e(TAG, "getSyncKeySum: " + e);
					}
				}
				h.sendMessage(h.obtainMessage(0, keysum));
				return false;
			}
		}));
	}

	/** Reads the downloaded titles' resources again. */
	public static void recheckResources(Context ctx) {
		ResourceDB.resetInstance();
		ResourceDB.getResourceDB(ctx);
	}

	/** Stores the saved profile's account e-mail in the settings; h (may be null) hears when done. */
	public static void updateAccountInfo(Context ctx, Handler h) {
		JSONObject profile = Profile.getSavedProfile(ctx);
		PropsLoader props = PropsLoader.getProperties(ctx);
		props.setProperty(Property.acct_info_email, profile.optString("email"));
		props.save(ctx);
		if (h != null) {
			h.sendEmptyMessage(0);
		}
	}

	/** Runs a sync of the main screen's titles (CatsView.sync), or says there is no connection. */
	public void callOpenSync() {
		if (getConnectionType(this) == -1) {
			getNoConnectionDialog(this, null, true).show();
		} else if (catsView != null) {
			catsView.sync(this);
		}
	}

	/** Makes the nav drawer of the shown main layout, with its toggle in the action bar. */
	public void setUpActionBar() {
		drawer = new NavDrawer();
		drawer.init(this, (DrawerLayout) findViewById(R.id.drawer_layout), (ListView) findViewById(R.id.left_drawer));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawer != null && drawer.getToggle() != null && drawer.getToggle().onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showYouShouldSyncDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sync_reminder_title);
		builder.setMessage(R.string.sync_reminder_message);
		builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				callOpenSync();
			}
		});
		builder.setNegativeButton(R.string.sync_later, null);
		builder.show();
	}

	/** Pull-to-refresh: runs a sync. */
	public void onRefresh() {
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
		}
		callOpenSync();
	}
}
