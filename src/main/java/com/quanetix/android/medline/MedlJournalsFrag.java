package com.quanetix.android.medline;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

/**
 * The For You journals list. Argument "medlCat" (MedlineCategory). A journal click posts a Message
 * whose data Bundle holds Parcelable "foruJournal"; a subscription change posts msg.obj = String url.
 */
public class MedlJournalsFrag extends Fragment {

	private Handler journalClickHandler = null;
	private Handler journalSubsHandler = null;

	public MedlJournalsFrag() {
	}

	public void setJournalClickHandler(Handler h) {
		this.journalClickHandler = h;
	}

	public void setJournalSubsHandler(Handler h) {
		this.journalSubsHandler = h;
	}

	public void initView(Activity activity) {
		throw new UnsupportedOperationException("issue 7");
	}
}
