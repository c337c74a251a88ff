package com.quanetix.android.medline;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A journal of the For You journals list.
 */
public class ForuJournal implements Parcelable {

	public ForuJournal() {
	}

	protected ForuJournal(Parcel in) {
		throw new UnsupportedOperationException("issue 7");
	}

	public String getFeedUrl(Context c) {
		throw new UnsupportedOperationException("issue 7");
	}

	public String getString(String key) {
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

	public static final Parcelable.Creator<ForuJournal> CREATOR = new Parcelable.Creator<ForuJournal>() {
		@Override
		public ForuJournal createFromParcel(Parcel in) {
			return new ForuJournal(in);
		}

		@Override
		public ForuJournal[] newArray(int size) {
			return new ForuJournal[size];
		}
	};
}
