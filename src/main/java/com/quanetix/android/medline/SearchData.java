package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A MEDLINE search (terms and filters); savable as a saved search.
 */
public class SearchData implements MedlineDBSavable, Parcelable {

	public SearchData() {
	}

	protected SearchData(Parcel in) {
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
