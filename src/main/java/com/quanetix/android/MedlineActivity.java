package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;

/**
 * MEDLINE screen on phones: the tablet screen's two panels one at a time. The left panel (search,
 * journals or For You info) shows while no fragment is pushed; a pushed fragment fills the screen,
 * and back pops it as on the tablet.
 */
public class MedlineActivity extends MedlineTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				showPanels(fm.getBackStackEntryCount() > 0);
			}
		});
		showPanels(false);
	}

	private void showPanels(boolean pushed) {
		findViewById(R.id.left_view_fl).setVisibility(pushed ? View.GONE : View.VISIBLE);
		findViewById(R.id.right_view_rl).setVisibility(pushed ? View.VISIBLE : View.GONE);
	}

	/** On each start of a MEDLINE screen: the For You profile (saved searches, journals) is reloaded. */
	public static void startRoutine(Activity activity) {
		ForuProfile.getInstance(activity).load(activity);
	}

	/** The tips text is the string resource named key. */
	public static void showTipsDialog(Activity activity, MedlineCategory mc, String title, String key) {
		int res = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(res != 0 ? activity.getString(res) : "")
				.setPositiveButton("OK", null)
				.show();
	}
}
