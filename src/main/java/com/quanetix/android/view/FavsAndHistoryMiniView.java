package com.quanetix.android.view;

import android.app.Activity;
import android.os.Handler;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * The compact favorites/history panel of the tablet main screen, shown inside the given container.
 */
public class FavsAndHistoryMiniView extends FavsAndHistoryView {

	private final RelativeLayout container;

	public FavsAndHistoryMiniView(Activity activity, RelativeLayout container, HashMap<CallbackType, Handler> callbacks) {
		super(activity, callbacks);
		this.container = container;
	}
}
