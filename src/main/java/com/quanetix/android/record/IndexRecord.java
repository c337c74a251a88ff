package com.quanetix.android.record;

/** Record urls: "rec://&lt;recId&gt;/&lt;anchor&gt;" (anchor "0" = the top of the record). See README. */
public class IndexRecord {
	public static final String SCHEME = "rec://";

	public static String getUrl(int code, String anchor) {
		return SCHEME + code + "/" + anchor;
	}
}
