package com.quanetix.android.index;

import com.quanetix.android.record.IndexRecord;

/**
 * A row of an index list: a record (id = record id) or a sub-index (isSubindex, subIndexId = the
 * list it opens). id -1 marks a "back" row. catindType is the record's type (2 = exam).
 */
public class IndexEntry {
	private String name;
	private int id;
	private int catindType;
	private int catCode;
	private boolean isSubindex;
	private String searchString;
	private String indexName;
	private int subIndexId = 0;

	public IndexEntry(String name, int id, int catindType, int catCode, String path) {
		this(name, id, catindType, catCode, false, false, path, null, null, 1);
	}

	public IndexEntry(String name, int id, int catindType, int catCode, boolean isSubindex, boolean isSelected,
			String path, String searchString, String indexName, int level) {
		this.name = name;
		this.id = id;
		this.catindType = catindType;
		this.catCode = catCode;
		this.isSubindex = isSubindex;
		this.searchString = searchString;
		this.indexName = indexName;
	}

	/** The record url (IndexRecord.getUrl(id, "0")). */
	public String getUrl() {
		return IndexRecord.getUrl(id, "0");
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public int getCatindType() {
		return catindType;
	}

	public int getCatCode() {
		return catCode;
	}

	public boolean isSubindex() {
		return isSubindex;
	}

	public int getSubIndexId() {
		return subIndexId;
	}

	/** Makes this entry a sub-index entry that opens list subIndexId. */
	public void setSubIndexId(int subIndexId) {
		this.subIndexId = subIndexId;
		this.isSubindex = subIndexId > 0;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String getIndexName() {
		return indexName;
	}

	@Override
	public String toString() {
		return name;
	}
}
