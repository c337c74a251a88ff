package com.quanetix.android.category;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;

import java.io.File;

/**
 * Where a downloaded title lives on the device and what its SQLite database holds
 * (see README): one file "&lt;catCode&gt;.db" per title in UBActivity.getDataDir, plus the title
 * list "categories.json" beside them.
 */
public final class TitleDB {
	public static final String LIST_FILE = "categories.json";

	/** Tables of a title database. 0 in nodes.list_id / entries.sub_list means "none". */
	public static final String[] CREATE = {
		"CREATE TABLE nodes (pos INTEGER PRIMARY KEY, name TEXT NOT NULL, code INTEGER NOT NULL, list_id INTEGER NOT NULL)",
		"CREATE TABLE lists (id INTEGER PRIMARY KEY, name TEXT NOT NULL, alphabetical INTEGER NOT NULL)",
		"CREATE TABLE entries (list_id INTEGER NOT NULL, pos INTEGER NOT NULL, name TEXT NOT NULL, rec_id INTEGER NOT NULL,"
				+ " catind_type INTEGER NOT NULL, sub_list INTEGER NOT NULL, PRIMARY KEY (list_id, pos))",
		"CREATE INDEX entries_rec ON entries (rec_id)",
		"CREATE TABLE records (id INTEGER PRIMARY KEY, title TEXT NOT NULL, type INTEGER NOT NULL, html TEXT NOT NULL, text TEXT NOT NULL)",
		"CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT NOT NULL, extra TEXT, name TEXT)"
	};

	public static File getFile(String dataDir, int catCode) {
		return new File(dataDir, catCode + ".db");
	}

	public static File getFile(Context c, int catCode) {
		return getFile(UBActivity.getDataDir(c), catCode);
	}

	/** Opens a title database read-only; null if the file is missing. The caller closes it. */
	public static SQLiteDatabase openReadOnly(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
	}
}
