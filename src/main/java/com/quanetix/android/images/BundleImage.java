package com.quanetix.android.images;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;

/** Images of the downloaded titles, kept in the images folder of the data folder. */
public class BundleImage {

    public static void deleteImagesDir(Context c) {
        File dir = new File(UBActivity.getDataDir(c), "images");
        if (dir.exists()) {
            UBActivity.deleteDir(dir);
        }
    }
}
