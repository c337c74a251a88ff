package com.quanetix.android.resource;

import android.graphics.Bitmap;

import java.util.HashMap;

/** Images of title resources kept in memory; a sync clears them. */
public class ResourceBundle {
	private static final HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

	public static synchronized void clearImageCache() {
		imageCache.clear();
	}
}
