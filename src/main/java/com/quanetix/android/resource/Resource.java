package com.quanetix.android.resource;

/** A title resource, e.g. type "IWL" whose extra is a host that opens in the internal browser. */
public class Resource {
	private final int id;
	private final String type;
	private final String extra;

	public Resource(int id, String type, String extra) {
		this.id = id;
		this.type = type;
		this.extra = extra;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getExtra() {
		return extra;
	}
}
