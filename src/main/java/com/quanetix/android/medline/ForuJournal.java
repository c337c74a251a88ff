package com.quanetix.android.medline;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A journal of the For You journals list as the server sends it: id, name, about, followed.
 */
public class ForuJournal implements Parcelable {

	private final JSONObject json;

	public ForuJournal(JSONObject json) {
		this.json = json;
	}

	protected ForuJournal(Parcel in) {
		JSONObject j;
		try {
			j = new JSONObject(in.readString());
		} catch (JSONException e) {
			j = new JSONObject();
		}
		json = j;
	}

	/** The feed of the journal's articles. */
	public String getFeedUrl(Context c) {
		return ForuProfile.apiUrl(c, "feed") + "&journal=" + Uri.encode(getString("id"));
	}

	/** The field's text, "" when missing. */
	public String getString(String key) {
		return json.optString(key);
	}

	@Override
	public String toString() {
		return getString("name") + (json.optBoolean("followed") ? "  (following)" : "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json.toString());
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
