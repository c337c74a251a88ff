package com.quanetix.android;

import android.app.Activity;
import android.os.Handler;

/**
 * A title's index (issue 4).
 */
public class IndexActivity extends UBActivity {

	public static void openIndexIfNew(Activity activity, Handler onOpened, int catCode, int indexNode, boolean forceNew) {
		throw new UnsupportedOperationException("issue 4");
	}
}
