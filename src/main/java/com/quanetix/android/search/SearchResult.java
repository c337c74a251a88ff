package com.quanetix.android.search;

/** A full-text hit: a record (docid) of a title, with its title and a text snippet. */
public class SearchResult {
	private final String title;
	private final int docid;
	private final int catCode;
	private final String snippet;

	public SearchResult(String title, int docid, int catCode, String snippet) {
		this.title = title;
		this.docid = docid;
		this.catCode = catCode;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public int getDocid() {
		return docid;
	}

	public int getCatCode() {
		return catCode;
	}

	public String getSnippet() {
		return snippet;
	}
}
