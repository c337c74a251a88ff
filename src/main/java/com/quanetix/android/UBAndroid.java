package com.quanetix.android;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The application class. Analytics events go to the log; there is no analytics SDK.
 */
public class UBAndroid extends Application {

	public enum AnalyticsView {
		iap_view, in_app_billing, iap_trial, search_index, search_fulltext, index_view, category_view
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The flavor settings are the manifest's application meta-data, which UBActivity reads from
		// this ApplicationInfo. Where the platform leaves its metaData empty, fill it in once here.
		ApplicationInfo ai = getApplicationInfo();
		if (ai.metaData == null) {
			try {
				ai.metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("ub", "no application info for " + getPackageName());
			}
		}
	}

	public void logFirebaseAnalyticsEvent(AnalyticsView view, String name, String className, String detail) {
		Log.i("analytics", "event: " + view.name() + ", name: " + name + ", class: " + className + ", detail: " + detail);
	}
}
