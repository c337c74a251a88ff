package com.quanetix.android;

/**
 * Tablet screen with a title's index beside its records (issue 4).
 */
public class IndexAndRecActivity extends UBActivity {
}
