/*
 * Keeps category badges as a Properties map that is loaded once from a file in the app folder and
 * written back after each change. getProperties creates the single instance lazily under the class
 * lock. resetInstance drops it, so the next call rereads the file. addProperty always saves, and
 * removeProperty saves only when the key was present.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/** Singleton store of the category badges, keyed by category code, in a properties file of the app folder. */
public class BadgePropsLoader extends Properties {
    private static final long serialVersionUID = 1L;
    private static final String FILE_NAME = "badges.properties";
    private static BadgePropsLoader inst;

    /**
     * A missing file leaves the map empty. The path is plain string concatenation, so getAppDir's
     * result has to end with a separator.
     */
    private BadgePropsLoader(Context c) {
        File f = new File(UBActivity.getAppDir(c) + FILE_NAME);
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                load(in);
            } catch (IOException e) {
                // A read error is only logged, and any entries loaded before it stay.
                Log.e("UB_BadgeProps", "load: " + e);
            }
        }
    }

    public static synchronized BadgePropsLoader getProperties(Context c) {
        if (inst == null) {
            inst = new BadgePropsLoader(c);
        }
        return inst;
    }

    public static synchronized void resetInstance() {
        inst = null;
    }

    /** Marks the category with this code as having new content. */
    public void addProperty(String key, Context c) {
        setProperty(key, "new");
        save(c);
    }

    public void removeProperty(String key, Context c) {
        // Properties.remove returns null for an absent key, which skips the write.
        if (remove(key) != null) {
            save(c);
        }
    }

    private void save(Context c) {
        // Each save rewrites the whole file from the map. A write failure is logged and the
        // in-memory change stays.
        try (FileOutputStream out = new FileOutputStream(UBActivity.getAppDir(c) + FILE_NAME)) {
            store(out, null);
        } catch (IOException e) {
            Log.e("UB_BadgeProps", "save: " + e);
        }
    }
}
