package com.quanetix.android.index;

/**
 * A top-level item of a title's index. code &gt; 0 is a record id that the node opens directly;
 * otherwise the node opens the index list listId.
 */
public class IndexNode {
	private final String name;
	private final int code;
	private final int listId;

	public IndexNode(String name, int code, int listId) {
		this.name = name;
		this.code = code;
		this.listId = listId;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	public int getListId() {
		return listId;
	}
}
