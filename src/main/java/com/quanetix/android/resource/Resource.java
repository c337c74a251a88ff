package com.quanetix.android.resource;

/** A title resource, e.g. type "IWL" whose extra is a host that opens in the internal browser. */
public class Resource {
	private final int id;
	private final int catCode;
	private final String type;
	private final String extra;
	private final String name;

	public Resource(int id, int catCode, String type, String extra, String name) {
		this.id = id;
		this.catCode = catCode;
		this.type = type;
		this.extra = extra;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getCatCode() {
		return catCode;
	}

	public String getType() {
		return type;
	}

	public String getExtra() {
		return extra;
	}

	public String getName() {
		return name;
	}
}
