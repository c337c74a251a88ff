package com.quanetix.android.medline;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.category.MedlineCategory;

/**
 * The MEDLINE search panel inside an inflated search layout. The search button posts
 * msg.obj = SearchData.
 */
public class MedlSearchContainer {

	/** Set when the search field was long-clicked, so the activity skips its own action mode once. */
	public static boolean etLongClicked = false;

	private final ViewGroup container;
	private Handler searchButtonHandler = null;

	public MedlSearchContainer(ViewGroup container) {
		this.container = container;
	}

	public void setup(AppCompatActivity activity, FragmentManager fm, MedlineCategory mc, boolean primeFts) {
		throw new UnsupportedOperationException("issue 7");
	}

	public void setSearchButtonHandler(Handler h) {
		this.searchButtonHandler = h;
	}

	public void updatePrimeViews() {
		throw new UnsupportedOperationException("issue 7");
	}
}
