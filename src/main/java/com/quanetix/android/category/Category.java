package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Root of the category hierarchy: anything shown as a tile or row on the main screen (a downloaded
 * title, MEDLINE, favorites, history, notes, For You). Each subclass has its own CREATOR, so a
 * parceled category comes back as its own class.
 */
public class Category implements Parcelable {
	protected String name;
	protected boolean isClickable = true;

	public Category(String name) {
		this.name = name;
	}

	protected Category(Parcel in) {
		name = in.readString();
		isClickable = in.readInt() != 0;
	}

	public String getName() {
		return name;
	}

	public boolean getIsClickable() {
		return isClickable;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(isClickable ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return name;
	}

	public static final Creator<Category> CREATOR = new Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
