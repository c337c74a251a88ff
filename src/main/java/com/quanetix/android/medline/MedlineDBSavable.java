package com.quanetix.android.medline;

/**
 * A MEDLINE item that can be saved (favorites/history): a saved search or a citation.
 */
public interface MedlineDBSavable {
}
