package com.quanetix.android.medline;

import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

/**
 * Shows one citation. Arguments "medlCat", "citation", "uiModeOrd" (UIMode ordinal).
 */
public class MedlCitationFrag extends Fragment {

	public enum UIMode {
		citation_view
	}

	private Handler resultsLinkHandler = null;
	private Handler interceptRequestHandler = null;

	public MedlCitationFrag() {
	}

	public void setResultsLinkHandler(Handler h) {
		this.resultsLinkHandler = h;
	}

	public void setInterceptRequestHandler(Handler h) {
		this.interceptRequestHandler = h;
	}

	public void updateNotes() {
		throw new UnsupportedOperationException("issue 7");
	}

	public void showOrHideHeaderTitle(boolean hide) {
		throw new UnsupportedOperationException("issue 7");
	}

	public void onContextualMenuItemClicked(MenuItem item) {
		throw new UnsupportedOperationException("issue 7");
	}
}
