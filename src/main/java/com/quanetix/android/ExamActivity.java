package com.quanetix.android;

/**
 * Shows an exam record (issue 4).
 */
public class ExamActivity extends UBActivity {
}
