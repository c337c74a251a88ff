/*
 * Stands for the MEDLINE search entry and is the base of ForuCategory, so both open through the
 * same MEDLINE path.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;

/** The MEDLINE search category. */
public class MedlineCategory extends Category {
	public static final String NAME = "MEDLINE";

	/**
	 * The context is not used; every instance made here is named NAME.
	 */
	public MedlineCategory(Context c) {
		super(NAME);
	}

	/**
	 * Lets subclasses such as ForuCategory set their own name.
	 */
	protected MedlineCategory(String name) {
		super(name);
	}

	protected MedlineCategory(Parcel in) {
		super(in);
	}

	public static final Creator<MedlineCategory> CREATOR = new Creator<MedlineCategory>() {
		public MedlineCategory createFromParcel(Parcel in) {
			return new MedlineCategory(in);
		}

		public MedlineCategory[] newArray(int size) {
			return new MedlineCategory[size];
		}
	};
}
