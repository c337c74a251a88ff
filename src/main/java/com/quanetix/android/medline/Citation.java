package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One MEDLINE citation (article record).
 */
public class Citation implements Parcelable {

	public Citation() {
	}

	protected Citation(Parcel in) {
		throw new UnsupportedOperationException("issue 7");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		throw new UnsupportedOperationException("issue 7");
	}

	public static final Parcelable.Creator<Citation> CREATOR = new Parcelable.Creator<Citation>() {
		@Override
		public Citation createFromParcel(Parcel in) {
			return new Citation(in);
		}

		@Override
		public Citation[] newArray(int size) {
			return new Citation[size];
		}
	};
}
