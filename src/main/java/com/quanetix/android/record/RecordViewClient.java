package com.quanetix.android.record;

import android.os.Handler;
import android.webkit.WebViewClient;

import com.quanetix.android.UBActivity;

import java.util.HashMap;

/**
 * WebViewClient of the record and catalog web views. It reports to the handlers in the map:
 * new_rec (a link to another record), new_section (a link within the record), navigation (any
 * other link; the Message data carries RecordView.BundleKey keys), loading_finished.
 * Link handling is issue 4's; until then WebViewClient's defaults apply.
 */
public class RecordViewClient extends WebViewClient {
	public enum CallbackType { new_rec, new_section, navigation, loading_finished }

	protected final UBActivity activity;
	protected final HashMap<CallbackType, Handler> callbackHandlerMap;

	public RecordViewClient(UBActivity activity, HashMap<CallbackType, Handler> callbackHandlerMap) {
		this.activity = activity;
		this.callbackHandlerMap = callbackHandlerMap;
	}

	protected Handler getHandler(CallbackType type) {
		return callbackHandlerMap == null ? null : callbackHandlerMap.get(type);
	}
}
