package com.quanetix.android.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Completions of the last word of a full-text query, from the records of titles. */
public class FTAutoComplete {
	private static final int MAX_SUGGESTIONS = 20;

	public FTAutoComplete() {
	}

	/**
	 * The words of the titles' record text that start with the last word of text (what follows its
	 * last space), ignoring case, in alphabetical order; each suggestion is text with its last word
	 * completed, so that choosing it searches that.
	 */
	public ArrayList<SuggestedWord> getSuggestions(Context c, ArrayList<ContentCategory> cats, String text) {
		String head = text.substring(0, text.lastIndexOf(' ') + 1);
		String last = text.substring(head.length()).toLowerCase(Locale.US);
		TreeSet<String> words = new TreeSet<String>();
		Pattern p = FTSearch.words(last, "[\\p{L}\\p{N}]*");
		for (ContentCategory cat : cats) {
			SQLiteDatabase db = cat.openDB(c);
			if (db == null) {
				continue;
			}
			try {
				Cursor cur = db.rawQuery("SELECT text FROM records WHERE instr(lower(text), ?) > 0", new String[] { last });
				while (cur.moveToNext()) {
					Matcher m = p.matcher(cur.getString(0));
					while (m.find()) {
						words.add(m.group().toLowerCase(Locale.US));
					}
				}
				cur.close();
			} finally {
				db.close();
			}
		}
		ArrayList<SuggestedWord> suggestions = new ArrayList<SuggestedWord>();
		for (String w : words) {
			if (suggestions.size() == MAX_SUGGESTIONS) {
				break;
			}
			suggestions.add(new SuggestedWord(head + w));
		}
		return suggestions;
	}
}
