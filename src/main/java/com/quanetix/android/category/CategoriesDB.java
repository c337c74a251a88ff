package com.quanetix.android.category;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The downloaded titles, in the order of the title list that the sync writes
 * (TitleDB.LIST_FILE in the data dir: a JSON array of {code, name, fulltext}). Singleton, read once;
 * resetInstance makes the next getCategoriesDB read the list again.
 */
public class CategoriesDB {
	private static final String TAG = "UB_CategoriesDB";
	private static CategoriesDB instance = null;

	private final String dataDir;
	private final ArrayList<ContentCategory> cats = new ArrayList<ContentCategory>();

	private CategoriesDB(Context c) {
		dataDir = UBActivity.getDataDir(c);
		JSONArray list = readCategoryList(dataDir);
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			if (o != null && TitleDB.getFile(dataDir, o.optInt("code")).exists()) {
				cats.add(new ContentCategory(o.optInt("code"), o.optString("name"), o.optBoolean("fulltext")));
			}
		}
	}

	public static synchronized CategoriesDB getCategoriesDB(Context c) {
		if (instance == null) {
			instance = new CategoriesDB(c);
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	public int getNumCats() {
		return cats.size();
	}

	/** The i-th title, or null. */
	public ContentCategory getCategoryByIndex(int i) {
		return i >= 0 && i < cats.size() ? cats.get(i) : null;
	}

	/** The title with this code, or null. */
	public ContentCategory getCategory(Context c, int catCode) {
		for (ContentCategory cat : cats) {
			if (cat.getCatCode() == catCode) {
				return cat;
			}
		}
		return null;
	}

	/**
	 * The title that holds record recCode, or null. pathOut (if not null) gets the record's index
	 * path, see ContentCategory.getRecordPath.
	 */
	public ContentCategory getCategoryByRecCode(Context c, int recCode, StringBuilder pathOut) {
		for (ContentCategory cat : cats) {
			String path = cat.getRecordPath(c, recCode);
			if (path != null) {
				if (pathOut != null) {
					pathOut.setLength(0);
					pathOut.append(path);
				}
				return cat;
			}
		}
		return null;
	}

	/** The title that holds record id (an app link's id), or null; same as getCategoryByRecCode. */
	public ContentCategory find(Context c, int id, StringBuilder pathOut) {
		return getCategoryByRecCode(c, id, pathOut);
	}

	/** Deletes a title's database and drops it from the title list. True if a database was deleted. */
	public boolean deleteCatDB(Context c, int catCode) {
		File f = TitleDB.getFile(dataDir, catCode);
		boolean deleted = f.exists() && f.delete();
		new File(f.getPath() + "-journal").delete();
		ContentCategory cat = getCategory(c, catCode);
		if (cat != null) {
			cats.remove(cat);
		}
		JSONArray list = readCategoryList(dataDir);
		JSONArray kept = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			if (o != null && o.optInt("code") != catCode) {
				kept.put(o);
			}
		}
		writeCategoryList(dataDir, kept);
		Log.i(TAG, "deleteCatDB " + catCode + ": " + deleted);
		return deleted;
	}

	/** One search item per title, keyed by the title code as a String. */
	public void collectCategorySearchItems(Context c, HashMap<String, CategorySearchItem> items, String creatorId) {
		for (ContentCategory cat : cats) {
			items.put(String.valueOf(cat.getCatCode()), new CategorySearchItem(cat, TitleDB.getFile(dataDir, cat.getCatCode()).getPath()));
		}
	}

	/** The titles that have full-text search. */
	public ArrayList<ContentCategory> getFTSCategories(Context c) {
		ArrayList<ContentCategory> fts = new ArrayList<ContentCategory>();
		for (ContentCategory cat : cats) {
			if (cat.hasFulltext()) {
				fts.add(cat);
			}
		}
		return fts;
	}

	/** The code of the title with this name, or -1. */
	public int getCatCode(String name) {
		for (ContentCategory cat : cats) {
			if (cat.getName().equals(name)) {
				return cat.getCatCode();
			}
		}
		return -1;
	}

	/** The title list in dataDir (empty if there is none). */
	public static JSONArray readCategoryList(String dataDir) {
		File f = new File(dataDir, TitleDB.LIST_FILE);
		if (!f.exists()) {
			return new JSONArray();
		}
		try (InputStream in = new FileInputStream(f)) {
			return new JSONArray(new String(PalmHelper.readAll(in), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Log.e(TAG, "readCategoryList: " + e);
			return new JSONArray();
		}
	}

	/** Writes the title list: a JSON array of {code, name, fulltext}, in display order. */
	public static void writeCategoryList(String dataDir, JSONArray list) {
		File dir = new File(dataDir);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, TitleDB.LIST_FILE))) {
			out.write(list.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e(TAG, "writeCategoryList: " + e);
		}
	}

	/** Adds a title to the list in dataDir, or updates its name and flag in place. */
	public static void putInCategoryList(String dataDir, int code, String name, boolean fulltext) {
		JSONArray list = readCategoryList(dataDir);
		JSONObject entry = new JSONObject();
		try {
			entry.put("code", code);
			entry.put("name", name);
			entry.put("fulltext", fulltext);
			int i = 0;
			while (i < list.length() && list.optJSONObject(i).optInt("code") != code) {
				i++;
			}
			list.put(i, entry);
		} catch (JSONException e) {
			Log.e(TAG, "putInCategoryList: " + e);
		}
		writeCategoryList(dataDir, list);
	}
}
