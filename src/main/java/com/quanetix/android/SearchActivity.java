package com.quanetix.android;

/**
 * Phone search screen (issue 5).
 */
public class SearchActivity extends UBActivity {

    /** Opens the search on its full-text tab with the given text (a record's selected text). */
    public static void startFulltextSearch(android.app.Activity activity, String text) {
        throw new UnsupportedOperationException("issue 5");
    }
}
