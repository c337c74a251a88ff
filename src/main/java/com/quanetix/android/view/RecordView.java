package com.quanetix.android.view;

/**
 * Shows a record. BundleKey names the keys of the navigation Message data that RecordViewClient
 * sends: BUY_ACTION (Parcelable InAppAction), WEB_LINK and INTERNAL_WEB_LINK (String).
 */
public class RecordView {

	public enum BundleKey {
		BUY_ACTION,
		WEB_LINK,
		INTERNAL_WEB_LINK
	}
}
