package com.quanetix.android.medline;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's For You profile (followed journals, saved searches, date of the newest feed item) as
 * the server sends it for the customer key; one per process. It is kept in the app folder with the
 * date of the newest item when the feed was last opened, which makes the timeline badge.
 */
public class ForuProfile {

	public interface ForuProfileChangedListener {
		void onForuProfileChanged(int type, int id);
	}

	/** onForuProfileChanged types: the profile was loaded; the timeline's updated flag changed. */
	public static final int CHANGE_PROFILE = 0;
	public static final int CHANGE_TIMELINE = 1;

	private static final String TAG = "UB_ForuProfile";
	private static ForuProfile instance = null;

	private final HashMap<String, ForuProfileChangedListener> listeners = new HashMap<String, ForuProfileChangedListener>();
	private final File file;
	private JSONObject profile = new JSONObject();
	private String seen = "";

	private ForuProfile(Context c) {
		file = new File(UBActivity.getAppDir(c) + "foru_profile.json");
		try (FileInputStream in = new FileInputStream(file)) {
			JSONObject saved = new JSONObject(new String(PalmHelper.readAll(in), StandardCharsets.UTF_8));
			profile = saved.getJSONObject("profile");
			seen = saved.optString("seen");
		} catch (IOException | JSONException e) {
			Log.i(TAG, "no saved profile");
		}
	}

	/** The first call loads the profile from the server (see load). */
	public static synchronized ForuProfile getInstance(Context c) {
		if (instance == null) {
			instance = new ForuProfile(c);
			instance.load(c);
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/** "base/apis/medline/endpoint?key=customerKey". */
	public static String apiUrl(Context c, String endpoint) {
		PropsLoader props = PropsLoader.getProperties(c);
		return props.getBaseUrl(c) + "apis/medline/" + endpoint + "?key=" + Uri.encode(props.getCustomerKey());
	}

	/** Fetches the key's profile in the background; once saved, the listeners hear CHANGE_PROFILE. */
	public void load(Context c) {
		if (!PropsLoader.getProperties(c).containsCustomerKey()) {
			return;
		}
		PalmHelper.getWebDataInThread(apiUrl(c, "profile"), new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				try {
					if (msg.obj != null) {
						profile = new JSONObject((String) msg.obj);
						save();
						changed(CHANGE_PROFILE);
					}
				} catch (JSONException e) {
					Log.e(TAG, "profile: " + e);
				}
				return true;
			}
		}));
	}

	/** Registers a listener under a key; a second registration under the same key replaces the first. */
	public void addListener(String key, ForuProfileChangedListener listener) {
		synchronized (listeners) {
			listeners.put(key, listener);
		}
	}

	private void changed(int type) {
		ArrayList<ForuProfileChangedListener> ls;
		synchronized (listeners) {
			ls = new ArrayList<ForuProfileChangedListener>(listeners.values());
		}
		for (ForuProfileChangedListener l : ls) {
			l.onForuProfileChanged(type, 0);
		}
	}

	private void save() {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new JSONObject().put("profile", profile).put("seen", seen).toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Log.e(TAG, "save: " + e);
		}
	}

	/** The For You feed: the followed journals' articles and the saved searches' matches. */
	public String getFeedUrl(Context c) {
		return apiUrl(c, "foru");
	}

	/** The saved searches, each as a search of its query. */
	public ArrayList<SearchData> getSavedSearches() {
		ArrayList<SearchData> out = new ArrayList<SearchData>();
		JSONArray s = profile.optJSONArray("searches");
		for (int i = 0; s != null && i < s.length(); i++) {
			out.add(new SearchData(s.optJSONObject(i).optString("query"), null));
		}
		return out;
	}

	/** The feed of the saved search with the same query, or null when sd is not a saved search. */
	public String getSavedSearchFeedUrl(Context c, SearchData sd) {
		for (SearchData saved : getSavedSearches()) {
			if (saved.getQuery().equalsIgnoreCase(sd.getQuery())) {
				return apiUrl(c, "feed") + "&q=" + Uri.encode(saved.getQuery());
			}
		}
		return null;
	}

	/** True when the feed has an item newer than the newest one when it was last opened. */
	public boolean isTimelineUpdated() {
		return profile.optString("latest").compareTo(seen) > 0;
	}

	/** false marks the feed as seen up to its newest item; the listeners hear CHANGE_TIMELINE. */
	public void setTimelineUpdated(boolean updated) {
		seen = updated ? "" : profile.optString("latest");
		save();
		changed(CHANGE_TIMELINE);
	}
}
