package com.quanetix.android.view;

import android.app.Activity;
import android.os.Handler;

import java.util.HashMap;

/**
 * Base of the favorites/history/notes views. Callbacks go through the handler map:
 * rec_click obj = Record, view_all obj = ViewAllClickType, medline_click obj = MedlineDBSavable,
 * fav_popup_dialog and notes_popup_dialog obj = the saved item (a JSONObject, see SavedItems).
 */
public class FavsAndHistoryView {

	public enum CallbackType {
		rec_click,
		view_all,
		medline_click,
		fav_popup_dialog,
		notes_popup_dialog
	}

	public enum ViewAllClickType {
		history,
		notes,
		favorites
	}

	protected final Activity activity;
	/** Kept by reference: the caller adds entries after construction. */
	protected final HashMap<CallbackType, Handler> callbacks;

	public FavsAndHistoryView(Activity activity, HashMap<CallbackType, Handler> callbacks) {
		this.activity = activity;
		this.callbacks = callbacks;
	}

	public void initialize(Activity activity, Handler doneHandler) {
		initialize(activity, doneHandler, false);
	}

	/** Shows the saved items afresh; doneHandler (if any) hears when done. The views that show items override it. */
	public void initialize(Activity activity, Handler doneHandler, boolean refresh) {
	}

	protected void send(CallbackType type, Object obj) {
		Handler h = callbacks.get(type);
		if (h != null) {
			h.sendMessage(h.obtainMessage(0, obj));
		}
	}
}
