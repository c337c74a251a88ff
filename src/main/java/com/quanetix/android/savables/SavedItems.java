package com.quanetix.android.savables;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Favorites, history and notes are each a JSON array file in UBActivity.getAppDir, newest first.
 * An item is {rec, cat, title, path, time[, note][, deleted]}; a removed favorite or note stays as
 * a "deleted" item so that a sync carries the removal. A sync fetches the key's list from the
 * server, merges it with the local one (per record, the later time wins) and sends the result.
 */
public class SavedItems {

	private static final String TAG = "UB_SavedItems";
	private static final Object LOCK = new Object();

	public static JSONArray read(Context c, String file) {
		synchronized (LOCK) {
			File f = new File(UBActivity.getAppDir(c) + file);
			if (!f.isFile()) {
				return new JSONArray();
			}
			try (FileInputStream in = new FileInputStream(f)) {
				return new JSONArray(new String(PalmHelper.readAll(in), StandardCharsets.UTF_8));
			} catch (IOException | JSONException e) {
				Log.e(TAG, "read " + file + ": " + e);
				return new JSONArray();
			}
		}
	}

	private static void write(Context c, String file, JSONArray items) {
		try (FileOutputStream out = new FileOutputStream(UBActivity.getAppDir(c) + file)) {
			out.write(items.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e(TAG, "write " + file + ": " + e);
		}
	}

	/** A new item for the record, timed now. */
	public static JSONObject item(Context c, Record r) {
		JSONObject o = new JSONObject();
		try {
			o.put("rec", r.getRecId());
			o.put("cat", r.getCategory() == null ? -1 : r.getCategory().getCatCode());
			o.put("title", r.getTitle(c));
			o.put("path", r.getPath());
			o.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			Log.e(TAG, "item: " + e);
		}
		return o;
	}

	/** The record an item names, to be opened. */
	public static Record record(Context c, JSONObject item) {
		return Record.createRecord(c, new RecordUrl(item.optInt("rec")).getUrl(),
				CategoriesDB.getCategoriesDB(c).getCategory(c, item.optInt("cat")), item.optString("path", null));
	}

	/** The item of record recId (deleted or not), or null. */
	public static JSONObject find(JSONArray items, int recId) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.optJSONObject(i);
			if (o.optInt("rec") == recId) {
				return o;
			}
		}
		return null;
	}

	/** Puts the item first in the file, in place of the record's earlier item. */
	public static void putFirst(Context c, String file, JSONObject item) {
		synchronized (LOCK) {
			JSONArray items = read(c, file);
			JSONArray out = new JSONArray().put(item);
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.optJSONObject(i);
				if (o.optInt("rec") != item.optInt("rec")) {
					out.put(o);
				}
			}
			write(c, file, out);
		}
	}

	/** Marks the item's record as removed, timed now. */
	public static void delete(Context c, String file, JSONObject item) {
		try {
			JSONObject o = new JSONObject(item.toString());
			o.put("deleted", true);
			o.put("time", System.currentTimeMillis());
			putFirst(c, file, o);
		} catch (JSONException e) {
			Log.e(TAG, "delete: " + e);
		}
	}

	/** The items not removed, newest first. */
	public static ArrayList<JSONObject> list(Context c, String file) {
		JSONArray items = read(c, file);
		ArrayList<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < items.length(); i++) {
			if (!items.optJSONObject(i).optBoolean("deleted")) {
				out.add(items.optJSONObject(i));
			}
		}
		return out;
	}

	/** Per record, the item with the later time; local wins a tie. Newest first. */
	static JSONArray merge(JSONArray local, JSONArray server) {
		ArrayList<JSONObject> all = new ArrayList<JSONObject>();
		HashMap<Integer, Integer> at = new HashMap<Integer, Integer>();
		for (JSONArray a : new JSONArray[] { local, server }) {
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				Integer j = at.get(o.optInt("rec"));
				if (j == null) {
					at.put(o.optInt("rec"), all.size());
					all.add(o);
				} else if (o.optLong("time") > all.get(j).optLong("time")) {
					all.set(j, o);
				}
			}
		}
		Collections.sort(all, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("time"), a.optLong("time"));
			}
		});
		return new JSONArray(all);
	}

	/** Syncs the file with the server's endpoint on a new thread; done (if any) hears when it ends. */
	public static void sync(final Context c, final String endpoint, final String file, final Handler done) {
		new Thread(new Runnable() {
			public void run() {
				PropsLoader props = PropsLoader.getProperties(c);
				String key = props.getCustomerKey();
				String url = props.getBaseUrl(c) + endpoint;
				try {
					if (key.length() > 0) {
						JSONArray server = new JSONArray(PalmHelper.readUrl(c, url + "?key=" + URLEncoder.encode(key, "UTF-8")));
						JSONArray merged;
						synchronized (LOCK) {
							merged = merge(read(c, file), server);
							write(c, file, merged);
						}
						HashMap<String, String> pairs = new HashMap<String, String>();
						pairs.put("key", key);
						pairs.put("items", merged.toString());
						HttpConnectivity.httpPost(url, pairs);
					}
				} catch (Exception e) {
					Log.e(TAG, "sync " + endpoint + ": " + e);
				}
				if (done != null) {
					done.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
