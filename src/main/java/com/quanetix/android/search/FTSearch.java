package com.quanetix.android.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Full-text search over the records of titles (records.text in each title database). */
public class FTSearch {
	public FTSearch() {
	}

	/**
	 * Records of the given titles whose text has every word of text as a whole word, in any order,
	 * ignoring case; by record title within each title. Runs on a worker thread.
	 */
	public ArrayList<SearchResult> multiSearch(Context c, ArrayList<ContentCategory> cats, String text) {
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		String[] terms = text.trim().toLowerCase(Locale.US).split("\\s+");
		if (terms[0].length() == 0) {
			return results;
		}
		StringBuilder sql = new StringBuilder("SELECT id, title, text FROM records WHERE 1");
		for (int i = 0; i < terms.length; i++) {
			sql.append(" AND instr(lower(text), ?) > 0");
		}
		sql.append(" ORDER BY title");
		for (ContentCategory cat : cats) {
			SQLiteDatabase db = cat.openDB(c);
			if (db == null) {
				continue;
			}
			try {
				Cursor cur = db.rawQuery(sql.toString(), terms);
				while (cur.moveToNext()) {
					String body = cur.getString(2);
					int first = body.length();
					for (String w : terms) {
						Matcher m = words(w, "(?![\\p{L}\\p{N}])").matcher(body);
						first = m.find() ? Math.min(first, m.start()) : -1;
						if (first < 0) {
							break;
						}
					}
					if (first >= 0) {
						results.add(new SearchResult(cur.getString(1), cur.getInt(0), cat.getCatCode(), snippet(body, first)));
					}
				}
				cur.close();
			} finally {
				db.close();
			}
		}
		return results;
	}

	/** Matches start (ignoring case) at the start of a word, followed by the regex tail. */
	static Pattern words(String start, String tail) {
		return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(start) + tail, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/** About a line of body around position pos. */
	private static String snippet(String body, int pos) {
		int start = Math.max(0, body.lastIndexOf(' ', Math.max(0, pos - 40)) + 1);
		int end = Math.min(body.length(), pos + 100);
		return (start > 0 ? "..." : "") + body.substring(start, end) + (end < body.length() ? "..." : "");
	}
}
