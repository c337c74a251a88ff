package com.quanetix.android;

/**
 * Phone search screen (issue 5).
 */
public class SearchActivity extends UBActivity {
}
