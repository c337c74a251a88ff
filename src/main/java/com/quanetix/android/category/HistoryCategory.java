/*
 * Stands for the history entry of the main screen as a category type that carries only the name
 * handed to Category.
 */
package com.quanetix.android.category;

import android.os.Parcel;

/** The history pseudo-category of the main screen. */
public class HistoryCategory extends Category {
	public HistoryCategory(String name) {
		super(name);
	}

	protected HistoryCategory(Parcel in) {
		super(in);
	}

	/**
	 * Rebuilds through the Parcel constructor; with no fields of its own, only Category's data is
	 * read.
	 */
	public static final Creator<HistoryCategory> CREATOR = new Creator<HistoryCategory>() {
		public HistoryCategory createFromParcel(Parcel in) {
			return new HistoryCategory(in);
		}

		public HistoryCategory[] newArray(int size) {
			return new HistoryCategory[size];
		}
	};
}
