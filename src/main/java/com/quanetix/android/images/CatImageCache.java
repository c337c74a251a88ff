/*
 * Holds one process-wide map of category bitmaps keyed by string; getCatImageCache creates it on
 * first use and clear empties it.
 */
package com.quanetix.android.images;

import android.graphics.Bitmap;

import java.util.HashMap;

/** In-memory cache of the category images (singleton). */
public class CatImageCache {

    private static CatImageCache inst;
    private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CatImageCache getCatImageCache() {
        if (inst == null) {
            inst = new CatImageCache();
        }
        return inst;
    }

    public synchronized void clear() {
        images.clear();
    }
}
