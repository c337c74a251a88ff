package com.quanetix.android;

import android.app.Activity;

import com.quanetix.android.category.MedlineCategory;

/**
 * MEDLINE search screen (issue 7).
 */
public class MedlineActivity extends UBActivity {

	public static void startRoutine(Activity activity) {
		throw new UnsupportedOperationException("issue 7");
	}

	public static void showTipsDialog(Activity activity, MedlineCategory mc, String title, String key) {
		throw new UnsupportedOperationException("issue 7");
	}
}
