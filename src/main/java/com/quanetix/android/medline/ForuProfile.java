package com.quanetix.android.medline;

import android.content.Context;

import java.util.HashMap;

/**
 * The user's For You profile (followed journals, saved searches); one per process.
 */
public class ForuProfile {

	public interface ForuProfileChangedListener {
		void onForuProfileChanged(int type, int id);
	}

	private static ForuProfile instance = null;

	private final HashMap<String, ForuProfileChangedListener> listeners = new HashMap<String, ForuProfileChangedListener>();

	private ForuProfile(Context c) {
	}

	public static synchronized ForuProfile getInstance(Context c) {
		if (instance == null) {
			instance = new ForuProfile(c);
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/** Registers a listener under a key; a second registration under the same key replaces the first. */
	public void addListener(String key, ForuProfileChangedListener listener) {
		synchronized (listeners) {
			listeners.put(key, listener);
		}
	}

	public String getSavedSearchFeedUrl(Context c, SearchData sd) {
		throw new UnsupportedOperationException("issue 7");
	}

	public void setTimelineUpdated(boolean updated) {
		throw new UnsupportedOperationException("issue 7");
	}
}
