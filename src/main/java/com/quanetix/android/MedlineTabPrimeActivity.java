package com.quanetix.android;

/**
 * MEDLINE tablet split view with the prime full-text search; sets its own content view and calls initMedlTabActivity(true) (issue 7).
 */
public class MedlineTabPrimeActivity extends MedlineTabActivity {
}
