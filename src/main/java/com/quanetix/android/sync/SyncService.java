package com.quanetix.android.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.TitleDB;
import com.quanetix.android.utility.BadgePropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashSet;

/**
 * Applies a fetched profile to the downloaded titles (recordTitles); UpdateService then downloads
 * the titles still missing. A client sends what=1 with the profile text and data folder in its data
 * Bundle and its Messenger in replyTo; the service replies what=2 with arg1 = SyncResult ordinal
 * and stops.
 */
public class SyncService extends Service {

    public enum SyncResult { success, no_connection, error }

    static final String PROFILE = "profile";
    static final String DATA_DIR = "dataDir";
    private static final String TAG = "UB_SyncService";

    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Messenger client = msg.replyTo;
            final Bundle b = msg.getData();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SyncResult r = recordTitles(SyncService.this, b.getString(DATA_DIR), b.getString(PROFILE));
                    try {
                        client.send(Message.obtain(null, 2, r.ordinal(), 0));
                    } catch (RemoteException e) {
                        Log.e(TAG, "reply: " + e);
                    }
                    stopSelf();
                }
            }).start();
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Writes the profile's titles as the title list of dataDir, in its order, and deletes the
     * databases of the titles it no longer lists. A title that joins a list which had titles gets
     * a badge. no_connection (nothing changes) when the profile could not be fetched.
     */
    public static SyncResult recordTitles(Context c, String dataDir, String profileString) {
        if (profileString == null) {
            return SyncResult.no_connection;
        }
        try {
            JSONArray titles = new JSONObject(profileString).getJSONArray("titles");
            JSONArray old = CategoriesDB.readCategoryList(dataDir);
            HashSet<Integer> oldCodes = new HashSet<Integer>();
            for (int i = 0; i < old.length(); i++) {
                oldCodes.add(old.getJSONObject(i).getInt("code"));
            }
            HashSet<Integer> kept = new HashSet<Integer>();
            for (int i = 0; i < titles.length(); i++) {
                int code = titles.getJSONObject(i).getInt("code");
                kept.add(code);
                if (!oldCodes.isEmpty() && !oldCodes.contains(code)) {
                    BadgePropsLoader.getProperties(c).addProperty("" + code, c);
                }
            }
            for (int code : oldCodes) {
                if (!kept.contains(code)) {
                    File f = TitleDB.getFile(dataDir, code);
                    f.delete();
                    new File(f.getPath() + "-journal").delete();
                }
            }
            CategoriesDB.writeCategoryList(dataDir, titles);
            CategoriesDB.resetInstance();
            return SyncResult.success;
        } catch (JSONException e) {
            Log.e(TAG, "recordTitles: " + e);
            return SyncResult.error;
        }
    }
}
