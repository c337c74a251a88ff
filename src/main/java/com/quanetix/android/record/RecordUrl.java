package com.quanetix.android.record;

/**
 * A record url, "rec://&lt;recId&gt;/&lt;anchor&gt;" (IndexRecord.getUrl). A bare number is taken
 * as a record id. A url that names no record id gives getRecId() == -1.
 */
public class RecordUrl {
	private final String url;
	private final int recId;

	public RecordUrl(int recCode) {
		this(IndexRecord.getUrl(recCode, "0"));
	}

	public RecordUrl(String url) {
		this.url = url;
		String rest = url == null ? "" : url.trim();
		if (rest.startsWith(IndexRecord.SCHEME)) {
			rest = rest.substring(IndexRecord.SCHEME.length());
		}
		String idPart = rest;
		int slash = rest.indexOf('/');
		if (slash >= 0) {
			idPart = rest.substring(0, slash);
		}
		int id = -1;
		if (idPart.matches("^\\d+$")) {
			try {
				id = Integer.parseInt(idPart);
			} catch (NumberFormatException e) {
				id = -1;
			}
		}
		this.recId = id;
	}

	public String getUrl() {
		return url;
	}

	public int getRecId() {
		return recId;
	}

	public static boolean isRecordUrl(String url) {
		return url != null && url.startsWith(IndexRecord.SCHEME);
	}
}
