package com.quanetix.android.category;

import android.os.Parcel;

/**
 * A "For You" category: the personal MEDLINE feed or the followed journals. It is a MEDLINE
 * category, so a click opens it through UBActivity.openMedlineActivity.
 */
public class ForuCategory extends MedlineCategory {
	public enum ForuCatType { foru_feed, foru_journals }

	private ForuCatType foruType;

	public ForuCategory(String name, ForuCatType foruType) {
		super(name);
		this.foruType = foruType;
	}

	protected ForuCategory(Parcel in) {
		super(in);
		foruType = ForuCatType.values()[in.readInt()];
	}

	public ForuCatType getForuType() {
		return foruType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(foruType.ordinal());
	}

	public static final Creator<ForuCategory> CREATOR = new Creator<ForuCategory>() {
		public ForuCategory createFromParcel(Parcel in) {
			return new ForuCategory(in);
		}

		public ForuCategory[] newArray(int size) {
			return new ForuCategory[size];
		}
	};
}
