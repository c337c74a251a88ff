package com.quanetix.android.savables;

/**
 * The favorites filter list. PropsLoader stores the chosen FilterType by name.
 */
public class FavoritesFilterRecyclerAdapter {

	public enum FilterType {
		ALL_DATE
	}
}
