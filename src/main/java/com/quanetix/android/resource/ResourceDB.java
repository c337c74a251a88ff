package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;

/**
 * The resources of all downloaded titles (the resources table of each title database), read once.
 * Singleton; resetInstance makes the next getResourceDB read them again.
 */
public class ResourceDB {
	private static ResourceDB instance = null;

	private final ArrayList<Resource> resources = new ArrayList<Resource>();

	private ResourceDB(Context c) {
		CategoriesDB cats = CategoriesDB.getCategoriesDB(c);
		for (int i = 0; i < cats.getNumCats(); i++) {
			ContentCategory cat = cats.getCategoryByIndex(i);
			SQLiteDatabase db = cat.openDB(c);
			if (db != null) {
				try {
					Cursor cur = db.rawQuery("SELECT id, type, extra FROM resources ORDER BY id", null);
					while (cur.moveToNext()) {
						resources.add(new Resource(cur.getInt(0), cur.getString(1), cur.getString(2)));
					}
					cur.close();
				} finally {
					db.close();
				}
			}
		}
	}

	/** Never null here; callers still check, as a null means "no resources". */
	public static synchronized ResourceDB getResourceDB(Context c) {
		if (instance == null) {
			instance = new ResourceDB(c);
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/** Adds to out the ids of the resources of this type (and, if extra is not null, this extra). */
	public void getResIdsByTypeExtra(String type, String extra, ArrayList<Integer> out) {
		for (Resource r : resources) {
			if (r.getType().equals(type) && (extra == null || extra.equals(r.getExtra()))) {
				out.add(r.getId());
			}
		}
	}

	/** The resource with this id, or null. */
	public Resource getResourceByID(Context c, int id) {
		for (Resource r : resources) {
			if (r.getId() == id) {
				return r;
			}
		}
		return null;
	}
}
