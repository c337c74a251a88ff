package com.quanetix.android;

import android.os.Bundle;

/**
 * MEDLINE tablet split view with the prime search (the search panel also lists the saved
 * searches, and the panels' own toolbars are hidden). Started in the MEDLINE app.
 */
public class MedlineTabPrimeActivity extends MedlineTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medl_tablet_split_view_ll);
		initMedlTabActivity(true);
	}
}
