package com.quanetix.android;

/**
 * Shows one record (issue 4).
 */
public class RecordActivity extends UBActivity {
}
