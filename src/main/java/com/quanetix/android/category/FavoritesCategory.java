/*
 * Stands for the favorites entry of the main screen as a category type that carries only the name
 * handed to Category.
 */
package com.quanetix.android.category;

import android.os.Parcel;

/** The favorites pseudo-category of the main screen. */
public class FavoritesCategory extends Category {
	public FavoritesCategory(String name) {
		super(name);
	}

	protected FavoritesCategory(Parcel in) {
		super(in);
	}

	/**
	 * Rebuilds through the Parcel constructor, which reads only what Category wrote, since this
	 * class adds no fields.
	 */
	public static final Creator<FavoritesCategory> CREATOR = new Creator<FavoritesCategory>() {
		public FavoritesCategory createFromParcel(Parcel in) {
			return new FavoritesCategory(in);
		}

		public FavoritesCategory[] newArray(int size) {
			return new FavoritesCategory[size];
		}
	};
}
