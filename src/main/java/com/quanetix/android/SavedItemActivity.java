package com.quanetix.android;

import android.app.Activity;
import android.os.Handler;

import com.quanetix.android.view.FavsAndHistoryMiniView;

/**
 * Favorites and history (issue 6).
 */
public class SavedItemActivity extends UBActivity {

	/** The handler the favorites/history mini view calls to show a favorite's popup dialog. */
	public static Handler getFavPopupDialogHandler(Activity activity, FavsAndHistoryMiniView miniView, Handler onDone) {
		throw new UnsupportedOperationException("issue 6");
	}
}
