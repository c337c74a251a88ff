package com.quanetix.android.search;

/** A word suggested for full-text search; an unclickable one is a message row ("no results"). */
public class SuggestedWord {
	private final String word;
	private boolean clickable = true;

	public SuggestedWord(String word) {
		this.word = word;
	}

	public String getWord() {
		return word;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	@Override
	public String toString() {
		return word;
	}
}
