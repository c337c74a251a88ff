package com.quanetix.android;

/**
 * Shows a web page given in the url extra (issue 4).
 */
public class WebActivity extends UBActivity {
}
