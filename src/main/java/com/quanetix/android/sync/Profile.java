package com.quanetix.android.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The customer's profile that a sync fetches from the server: JSON with status, titles (each
 * {code, name, fulltext}, in display order) and the flags medline, foru, favorites, history and
 * notes for the main screen's other entries. Saved as profile.json in the app folder.
 */
public class Profile {

    private static final String TAG = "UB_Profile";
    private static final String FILE_NAME = "profile.json";
    /** A sync reminder shows when the last sync is older than this. */
    static final long SYNC_REMINDER_MS = 30L * 24 * 60 * 60 * 1000;

    private final String customerKey;
    private String profileString = null;

    public Profile(Context context, String customerKey) {
        this.customerKey = customerKey;
    }

    /** The fetched profile's JSON text, or null when the fetch failed. */
    public String getProfileString() {
        return profileString;
    }

    public void saveProfileString(Context c) {
        if (profileString == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(UBActivity.getAppDir(c) + FILE_NAME)) {
            out.write(profileString.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "saveProfileString: " + e);
        }
    }

    /** Fetches the profile (blocking); on a failure or a refusal getProfileString stays null. */
    public void getProfileDataFromWeb(Context c, String server) {
        String url = server + "apis/profile?id=" + Uri.encode(customerKey) + "&hid=" + UBActivity.getDeviceID(c)
                + "&cid=" + PropsLoader.getCreatorId(c) + "&v=" + UBActivity.getBuildString(c);
        try {
            String body = PalmHelper.readUrl(c, url);
            if (new JSONObject(body).optInt("status") == 1) {
                profileString = body;
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "getProfileDataFromWeb: " + e);
        }
    }

    /** The saved profile, or an empty object when there is none. */
    public static JSONObject getSavedProfile(Context c) {
        File f = new File(UBActivity.getAppDir(c) + FILE_NAME);
        try (FileInputStream in = new FileInputStream(f)) {
            return new JSONObject(new String(PalmHelper.readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /** The keysum of a key on a device, as the server computes it: sha-1 of key + ":" + device id, in hex. */
    public static String keysum(String customerKey, String deviceId) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest((customerKey + ":" + deviceId).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the last completed sync (lastsync) is older than SYNC_REMINDER_MS. */
    public static boolean longTimeSinceLastSync(Context c) {
        String last = PropsLoader.getProperties(c).getProperty(PropsLoader.Property.lastsync, "");
        try {
            return System.currentTimeMillis() - Long.parseLong(last) > SYNC_REMINDER_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
