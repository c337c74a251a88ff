package com.quanetix.android.view;

import android.app.Activity;
import android.os.Handler;

import java.util.HashMap;

/**
 * The full favorites/history panel shown beside an index.
 */
public class FavsAndHistoryFullView extends FavsAndHistoryView {

	public FavsAndHistoryFullView(Activity activity, HashMap<CallbackType, Handler> callbacks) {
		super(activity, callbacks);
	}
}
