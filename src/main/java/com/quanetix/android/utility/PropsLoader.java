/*
 * Keeps the app's persisted settings in a key/value file in the app directory and shares one
 * cached instance. getProperties builds that instance, loading the file or writing defaults when
 * it is absent. Typed getters and setters turn each setting into text under a Property key, and
 * most setters write the file at once through save. setCustomerKey, deletePropertiesFile and
 * resetInstance clear the cache, so the next getProperties call reads the disk again.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.sync.OnBoardingWebView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropsLoader extends Properties {
    private static final long serialVersionUID = 1712505737022212965L;
    public static final String PROPS_FILE_NAME = "unbound.properties";
    private static final String DEFAULT_BASE_URL = "https://www.medapp.example/";

	/**
	 * Public constant that nothing in this class reads.
	 */
	public static final String FAM_DRUG_CID = "CQfd";

	/**
	 * Each constant's name() is the literal key in the file, so renaming a constant leaves any
	 * value stored under the old name unreachable.
	 */
	public enum Property {
		customer_key, creator_id,
		preview_status,
		partner_id, inventory_id, login_method, force_phone_mode,

		du, dustats,
		rating_open_ctr,rating_done, first_sync_started, rating_remind_later, syncing,
		donesyncing, lastsync, lastsyncbuild, decksupdating, cats_updating,			

		PRE_KEY_ACTIVATE_URL,
		do_a_sync,
		notif_launched,
		sync_keysum, new_sync_keysum,
		super_user,
		acct_info_email, acct_info_username,

		interactionskey,
		favorites_sticky_filter,
		open_foru_feed,

		bypass_preview_dialog,
		start_update_in_foreground,
		naid_equals_true,

		showed_trial_expired_message,

		grasp_version,
		sign_in_flag,
	}
	/**
	 * Shared cache that getProperties returns; null means the next call builds a new instance from
	 * disk.
	 */
	private static PropsLoader inst;

	/**
	 * Declaration order matters: the constructor stores pre_initializing as its ordinal (0), and
	 * the other states are stored as codes 1 to 5 in the same order.
	 */
	public enum PreviewStatus {pre_initializing,post_initializing,inactive_key,active_key, sign_in_override, syncing_done, undef}

	public static PropsLoader getProperties(Context c) {
		String propsFile = UBActivity.getAppDir(c) + PropsLoader.PROPS_FILE_NAME;

		// A missing file, for example after deletePropertiesFile, drops the cache so a fresh
		// instance writes the defaults again.
		if(new File(propsFile).exists() == false) {
			Log.i("sync", "new props");
			inst = null;
		}
		if (inst == null) {
			inst = new PropsLoader(c);
		}
		return inst;
	}

	/**
	 * Exceptions from reading or writing are swallowed here, so a failed load gives an empty or
	 * partly filled table and not an error.
	 */
	private PropsLoader(Context c) {
		super();

		try {
			String propsFile = UBActivity.getAppDir(c) + PropsLoader.PROPS_FILE_NAME;
			if (new File(propsFile).exists()) {
				try (DataInputStream dataIn = new DataInputStream(new FileInputStream(propsFile))) {
					this.load(dataIn);
				}
			}
			else {
				// Defaults for a first run only; an existing file is loaded as is and never gets
				// these values merged in.
				this.setProperty(Property.du, "0");
				this.setProperty(Property.dustats, "0");
				this.setProperty(Property.rating_open_ctr, "1");
				this.setProperty(Property.preview_status, PreviewStatus.pre_initializing.ordinal() + "");
				this.setProperty(Property.naid_equals_true, "true");
				this.save(c);
			}
		}
		catch(Exception e) {
		}
	}

	public boolean fileInitiated(Context c) {
		String propsFile = UBActivity.getAppDir(c) + PropsLoader.PROPS_FILE_NAME;
		return new File(propsFile).exists();
	}

	/**
	 * Appends one slash only when it is missing, e.g. "base" becomes "base/" and "base/" is
	 * unchanged; the Context is unused.
	 */
	private String correctBaseUrl(Context c, String url) {
        if(!url.endsWith("/")) {
            url += "/";
        }
		return url;
	}

	public String getBaseUrl(Context c) {
		String baseUrl = getDefaultBaseUrl();

		return this.correctBaseUrl(c, baseUrl);
	}

	public void setCustomerKey(Context c, String customerKey) {
		Log.i("jjj", "setCustomerKey, new customerKey received");

		// first remove the old file contents and templates from disk if the customer key changes
		ResourceDB db = ResourceDB.getResourceDB(c);

		String oldKey = getCustomerKey();
		// getCustomerKey returns "" and never null, so this deletes the data unless the stored key
		// equals the new one exactly; the first key set on a fresh install also triggers a wipe.
		boolean delete = !(oldKey != null && oldKey.equals(customerKey));
		if (delete) {
			String dataDir = UBActivity.getDataDir(c);
			// A non-empty string returned here is treated as an error message, and an empty one as
			// success.
			String errDataDir = UBActivity.deleteDir(new File(dataDir));
			String appDir = UBActivity.getAppDir(c);
			// The properties file lives inside this directory, so the wipe also deletes it; the
			// in-memory table still holds every value and is written back by save below.
			String errAppDir = UBActivity.deleteDir(new File(appDir));
			if (errDataDir.length() > 0 || errAppDir.length() > 0) {
				Log.e("jjj", "could not remove encrypted resources due to change in customer key");
				Toast toast = Toast.makeText(c, errDataDir.length() > 0
                                                    ? "Could not remove the data directory. Please remove it manually. Path: " + dataDir
                                                    : "Could not remove the app data. Please reinstall the app and try again.", Toast.LENGTH_LONG);
				toast.show();
			}
			else {
				Log.i("jjj", "successfully removed previously downloaded data while storing customer key");
			}
		}

		this.setProperty(Property.customer_key, customerKey);

		save(c);
		// Clears the cache so the next getProperties call reloads from the file that was just
		// written.
		resetInstance();
	}

	public boolean containsCustomerKey() {
		// True even when the stored key is empty, unlike a check on getCustomerKey's length.
		return containsKey(Property.customer_key.name());
	}

	public String getCustomerKey() {
		return getProperty(Property.customer_key, "");
	}

	public void setCreatorId(String creatorId) {
		// Changes memory only; the value reaches the file on a later save.
		this.setProperty(Property.creator_id, creatorId);
	}

	public static String getCreatorId(Context a) {
		PropsLoader propsLoaderLoader = PropsLoader.getProperties(a);
		String creatorId = propsLoaderLoader.getCreatorId();

		// A stored empty value or a missing key both fall back to the app's string resource.
		if (creatorId.length() == 0) {
			creatorId = a.getString(R.string.creator_id);
		}
		return creatorId;
	}

	private String getCreatorId() {
		return getProperty(Property.creator_id, "");
	}

	public PreviewStatus getPreviewStatus() {
		PreviewStatus status = PreviewStatus.undef;
		// Without the key the result is undef; a stored code outside "0" to "5" also stays undef.
		if (containsKey(Property.preview_status)) {
			String ps = getProperty(Property.preview_status, " ");
			if (ps.equals("0")) status = PreviewStatus.pre_initializing;
			else if (ps.equals("1")) status = PreviewStatus.post_initializing;
			else if (ps.equals("2")) status = PreviewStatus.inactive_key;
			else if (ps.equals("3")) status = PreviewStatus.active_key;
			else if (ps.equals("4")) status = PreviewStatus.sign_in_override;
			else if (ps.equals("5")) status = PreviewStatus.syncing_done;
		}
		return status;
	}

	public String previewOrFullForAnalytics() {
		PreviewStatus status = getPreviewStatus();
		// active_key, sign_in_override, syncing_done and undef all report "FULL".
		if (status == PreviewStatus.pre_initializing || status == PreviewStatus.post_initializing || status == PreviewStatus.inactive_key) {
			return "PREVIEW";
		}
		else {
			return "FULL";
		}
	}

	public void setPreviewStatus(PreviewStatus preview) {
		// undef falls to default and writes nothing, leaving the old code in place; none of these
		// cases call save.
		switch (preview) {
		case pre_initializing:
			setProperty(Property.preview_status, "0");
			break;
		case post_initializing:
			setProperty(Property.preview_status, "1");
			break;
		case inactive_key:
			setProperty(Property.preview_status, "2");
			break;
		case active_key:
			setProperty(Property.preview_status, "3");
			break;
		case sign_in_override:
			setProperty(Property.preview_status, "4");
			break;
		case syncing_done:
			setProperty(Property.preview_status, "5");
			break;
		default:
			break;
		}
	}

	public boolean getDoSync() {
		// Only the exact text "true" gives true; a missing key or any other text gives false, and
		// the sibling flag getters follow the same rule.
		String sync = getProperty(Property.do_a_sync, "false");
		return sync.equals("true");
	}

	public void setDoSync(boolean doSync, Context c) {
		setProperty(Property.do_a_sync, doSync?"true":"false");
		save(c);
	}

	public boolean getOpenForuFeed() {
		String openForuFeed = getProperty(Property.open_foru_feed, "false");
		return openForuFeed.equals("true");
	}

	public void setOpenForuFeed(boolean openForuFeed, Context c) {
		setProperty(Property.open_foru_feed, openForuFeed?"true":"false");
		save(c);
	}

	public boolean getNotifLaunched() {
		String launched = getProperty(Property.notif_launched, "false");
		return launched.equals("true");
	}

	public void setNotifLaunched(boolean launched, Context c) {
		setProperty(Property.notif_launched, launched?"true":"false");
		save(c);
	}

	public String getNewSyncKeysum() {
		return getProperty(Property.new_sync_keysum, "");
	}

	public void setNewSyncKeysum(String keysum, Context c) {
		setProperty(Property.new_sync_keysum, keysum);
		save(c);
	}

	public String getSyncKeysum() {
		return getProperty(Property.sync_keysum, "");
	}

	public void setSyncKeysum(String keysum, Context c) {
		setProperty(Property.sync_keysum, keysum);
		save(c);
	}

	public void setSuperUser(String superUser, Context c) {
		setProperty(Property.super_user, superUser);
		save(c);
	}

	public String getSuperUser() {
		return getProperty(Property.super_user, "false");
	}

	public String getGraspVersion() {
		return getProperty(Property.grasp_version, "");
	}

	public void setGraspVersion(String version, Context c) {
		setProperty(Property.grasp_version, version);
		save(c);
	}

	public void setFavoritesStickyFilter(FavoritesFilterRecyclerAdapter.FilterType filterType, Context c) {
		setProperty(Property.favorites_sticky_filter, filterType.name());
		save(c);
	}

	public FavoritesFilterRecyclerAdapter.FilterType getFavoritesStickyFilter()
	{
		// A missing key yields ALL_DATE, and a stored name that no longer matches a FilterType
		// also ends as ALL_DATE after logging.
		String filterType = getProperty(Property.favorites_sticky_filter, FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE.name());
		FavoritesFilterRecyclerAdapter.FilterType type;
		try {
			type = FavoritesFilterRecyclerAdapter.FilterType.valueOf(filterType);
		}
		catch (IllegalArgumentException iae){
			type = FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE;
			Log.e("props","Invalid Filter Type", iae);
		}

		return type;
	}

	public OnBoardingWebView.SignInFlag getSignInFlag() {
		OnBoardingWebView.SignInFlag f = OnBoardingWebView.SignInFlag.none;
		try {
			// A missing key reads as 0 and selects the first SignInFlag; non-numeric text or an
			// index outside values() leaves the result at none.
			int signInOrdinal = Integer.parseInt(getProperty(Property.sign_in_flag, 0 + ""));
			if (signInOrdinal >= 0 && signInOrdinal < OnBoardingWebView.SignInFlag.values().length) {
				f = OnBoardingWebView.SignInFlag.values()[signInOrdinal];
			}
		}
		catch (NumberFormatException nfe) {

		}
		return f;
	}

	/**
	 * These overloads convert the enum to its name so callers cannot misspell a key.
	 */
	public Object setProperty(Property key, String val) {
		return setProperty(key.name(), val);
	}
	public String getProperty(Property key, String defaultVal) {
		return getProperty(key.name(), defaultVal);
	}
	public boolean containsKey(Property key) {
		return this.containsKey(key.name());
	}
	public void remove(Property key) {
		remove(key.name());
	}

	/**
	 * Rewrites the whole file from the in-memory table with an empty header comment; failures are
	 * only logged, so callers cannot tell that nothing was saved.
	 */
	public void save(Context c) {
		try {
			String propsFile = UBActivity.getAppDir(c) + PropsLoader.PROPS_FILE_NAME;

			File propsF = new File(propsFile);
			if (!propsF.exists()) {
				propsF.createNewFile();
			}
			if (propsF.exists()) {
				try (FileOutputStream out = new FileOutputStream(propsFile)) {
					store(out, "");
					out.flush();
				}
			} 
		} 
		catch (Exception ex) {
			Log.e("ub", ex.toString());
			Log.e("ub", "could not save Properties file [" + PROPS_FILE_NAME + "]");
		}

	}

	/**
	 * Also clears the cache, so the next getProperties call recreates the file with defaults.
	 */
	public void deletePropertiesFile(Context c) {
		try {
			String propsFile = UBActivity.getAppDir(c) + PropsLoader.PROPS_FILE_NAME;
  			File propsF = new File(propsFile);
              if (propsF.exists()) {

             	 propsF.delete();

               }

		}
		catch (Exception ex) {
			Log.e("ub", "could not delete Properties file: " + ex.toString());
		}
		resetInstance();
	}

	public static void resetInstance() {
		inst = null;
	}

	public static String getDefaultBaseUrl() {
		// A JVM system property named base_url overrides the built-in default.
		return System.getProperty("base_url", DEFAULT_BASE_URL);
	}
}
