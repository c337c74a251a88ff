package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One MEDLINE citation (article record) as the server sends it: id, title, authors, journal, date,
 * abstract.
 */
public class Citation implements MedlineDBSavable, Parcelable {

	private final JSONObject json;

	public Citation(JSONObject json) {
		this.json = json;
	}

	protected Citation(Parcel in) {
		JSONObject j;
		try {
			j = new JSONObject(in.readString());
		} catch (JSONException e) {
			j = new JSONObject();
		}
		json = j;
	}

	/** The field's text, "" when missing. */
	public String getString(String key) {
		return json.optString(key);
	}

	/** The list row: title, then authors, journal and date. */
	@Override
	public String toString() {
		return getString("title") + "\n" + getString("authors") + " · " + getString("journal") + ", " + getString("date");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json.toString());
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
