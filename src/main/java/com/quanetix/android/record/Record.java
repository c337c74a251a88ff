package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

/**
 * A record of a title to be shown: its url (RecordUrl), title, index path and the search text to
 * find in it. The record's content (title, type, html) is read from the title database.
 */
public class Record implements Parcelable {
	/** How a record is shown: exam for type-2 records, index for all others. */
	public enum RecordType { index, exam }

	private RecordUrl url;
	private ContentCategory category;
	private String path;
	private String searchString = null;
	private int type = -2; // -2: not read yet

	protected Record(RecordUrl url, ContentCategory category, String path) {
		this.url = url;
		this.category = category;
		this.path = path;
	}

	protected Record(Parcel in) {
		String u = in.readString();
		url = u == null ? null : new RecordUrl(u);
		category = in.readParcelable(ContentCategory.class.getClassLoader());
		path = in.readString();
		searchString = in.readString();
		type = in.readInt();
	}

	/** A record from a url; the record's type is read from its title when asked (getType). */
	public static Record createRecord(Context c, String url, ContentCategory category, String path) {
		return new Record(new RecordUrl(url), category, path);
	}

	/** The record type and time that callers give are not kept: getType reads the type. */
	public static Record createRecord(RecordType recordType, RecordUrl url, ContentCategory category, String path, long timeMs) {
		return new Record(url, category, path);
	}

	/** exam if record recCode has type 2, else index. catCode -1: look the record up in every title. */
	public static RecordType getRecordType(Context c, int recCode, int catCode) {
		ContentCategory cat = catCode == -1 ? CategoriesDB.getCategoriesDB(c).getCategoryByRecCode(c, recCode, null)
				: CategoriesDB.getCategoriesDB(c).getCategory(c, catCode);
		return cat != null && readType(c, cat, recCode) == 2 ? RecordType.exam : RecordType.index;
	}

	private static int readType(Context c, ContentCategory cat, int recId) {
		String s = readField(c, cat, recId, "type");
		return s == null ? -1 : Integer.parseInt(s);
	}

	/** One column (title, type or html) of a record; null if the title or record is missing. */
	private static String readField(Context c, ContentCategory cat, int recId, String column) {
		if (cat == null) {
			return null;
		}
		SQLiteDatabase db = cat.openDB(c);
		if (db == null) {
			return null;
		}
		try {
			Cursor cur = db.rawQuery("SELECT " + column + " FROM records WHERE id = ?", new String[] { String.valueOf(recId) });
			String v = cur.moveToFirst() ? cur.getString(0) : null;
			cur.close();
			return v;
		} finally {
			db.close();
		}
	}

	/** The record's type from the title database: 2 = exam, 0 = plain page, -1 = record not found. */
	public int getType(Context c) {
		if (type == -2) {
			type = readType(c, category, getRecId());
		}
		return type;
	}

	/** The record's title, or null if it is not found. */
	public String getTitle(Context c) {
		return readField(c, category, getRecId(), "title");
	}

	/** The record's HTML body, or null if it is not found. */
	public String getHtml(Context c) {
		return readField(c, category, getRecId(), "html");
	}

	public int getRecId() {
		return url == null ? -1 : url.getRecId();
	}

	public RecordUrl getUrl() {
		return url;
	}

	public ContentCategory getCategory() {
		return category;
	}

	public String getPath() {
		return path;
	}

	/** The search text that found this record, or null. */
	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url == null ? null : url.getUrl());
		dest.writeParcelable(category, flags);
		dest.writeString(path);
		dest.writeString(searchString);
		dest.writeInt(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Record> CREATOR = new Creator<Record>() {
		public Record createFromParcel(Parcel in) {
			return new Record(in);
		}

		public Record[] newArray(int size) {
			return new Record[size];
		}
	};
}
