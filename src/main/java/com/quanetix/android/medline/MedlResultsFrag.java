package com.quanetix.android.medline;

import android.os.Handler;

import androidx.fragment.app.Fragment;

/**
 * A list of MEDLINE results (search results, For You feed or a journal's articles). Arguments
 * "medlCat", "searchData", "feedUrl", "listTopText", "listType" (CitListType ordinal). An item click
 * posts msg.obj = SearchData, or Citation with arg1 = MedlCitationFrag.UIMode ordinal.
 */
public class MedlResultsFrag extends Fragment {

	public enum CitListType {
		foru_feed,
		journal_article_list
	}

	private Handler listItemClickHandler = null;

	public MedlResultsFrag() {
	}

	public void setListItemClickHandler(Handler h) {
		this.listItemClickHandler = h;
	}

	public void notifyDataSetChanged() {
		throw new UnsupportedOperationException("issue 7");
	}
}
