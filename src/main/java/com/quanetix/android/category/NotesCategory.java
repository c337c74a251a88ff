/*
 * Stands for the notes entry of the main screen as a category type that carries only the name
 * handed to Category.
 */
package com.quanetix.android.category;

import android.os.Parcel;

/** The notes pseudo-category of the main screen. */
public class NotesCategory extends Category {
	public NotesCategory(String name) {
		super(name);
	}

	protected NotesCategory(Parcel in) {
		super(in);
	}

	/**
	 * Rebuilds through the Parcel constructor; with no fields of its own, only Category's data is
	 * read.
	 */
	public static final Creator<NotesCategory> CREATOR = new Creator<NotesCategory>() {
		public NotesCategory createFromParcel(Parcel in) {
			return new NotesCategory(in);
		}

		public NotesCategory[] newArray(int size) {
			return new NotesCategory[size];
		}
	};
}
