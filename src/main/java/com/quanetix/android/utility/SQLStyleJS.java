package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;

/** The style scripts that records use, kept in the js folder of the data folder. */
public class SQLStyleJS {

    public static void deleteJSDir(Context c) {
        File dir = new File(UBActivity.getDataDir(c), "js");
        if (dir.exists()) {
            UBActivity.deleteDir(dir);
        }
    }
}
