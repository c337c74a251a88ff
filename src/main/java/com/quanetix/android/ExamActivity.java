package com.quanetix.android;

/**
 * Shows an exam record (type 2; extra record): the exam's page, as RecordActivity shows a record.
 */
public class ExamActivity extends RecordActivity {
}
