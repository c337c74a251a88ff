package com.quanetix.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.quanetix.android.cqhlil";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "harriet_lane";
    public static final int VERSION_CODE = 2790;
    public static final String VERSION_NAME = "2.7.90";
}
