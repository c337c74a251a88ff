package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MEDLINE search: the terms and an author as typed; savable as a saved search.
 */
public class SearchData implements MedlineDBSavable, Parcelable {

	private static final Pattern TERM = Pattern.compile("\"[^\"]*\"|\\S+");

	private final String terms;
	private final String author;

	public SearchData(String terms, String author) {
		this.terms = terms == null ? "" : terms;
		this.author = author == null ? "" : author.trim();
	}

	protected SearchData(Parcel in) {
		terms = in.readString();
		author = in.readString();
	}

	/**
	 * The query the server takes: each word or quoted phrase of the terms, then "author[au]", joined
	 * by " AND " (an AND typed between terms is not repeated). "" when nothing was typed.
	 */
	public String getQuery() {
		ArrayList<String> parts = new ArrayList<String>();
		Matcher m = TERM.matcher(terms);
		while (m.find()) {
			String t = m.group();
			if (!t.equals("AND") && !t.equals("\"\"")) {
				parts.add(t);
			}
		}
		if (author.length() > 0) {
			parts.add(author + "[au]");
		}
		return TextUtils.join(" AND ", parts);
	}

	@Override
	public String toString() {
		return getQuery();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(terms);
		dest.writeString(author);
	}

	public static final Parcelable.Creator<SearchData> CREATOR = new Parcelable.Creator<SearchData>() {
		@Override
		public SearchData createFromParcel(Parcel in) {
			return new SearchData(in);
		}

		@Override
		public SearchData[] newArray(int size) {
			return new SearchData[size];
		}
	};
}
