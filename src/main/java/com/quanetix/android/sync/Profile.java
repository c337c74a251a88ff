package com.quanetix.android.sync;

import android.content.Context;

/** The customer's profile (their titles) that a sync fetches from the server. */
public class Profile {

    private final Context context;
    private final String customerKey;

    public Profile(Context context, String customerKey) {
        this.context = context;
        this.customerKey = customerKey;
    }

    public void saveProfileString(Context c) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void getProfileDataFromWeb(Context c, String server) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean longTimeSinceLastSync(Context c) {
        throw new UnsupportedOperationException("issue 3");
    }
}
