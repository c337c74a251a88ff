/*
 * Runs one background download pass over the title list, fetching each title that has no database
 * file yet and installing it through writeTitleDB, which can also install a title from JSON on its
 * own. The handler thread and the worker share the client and running fields, which are volatile
 * for that reason.
 */
package com.quanetix.android.sync;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.TitleDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Downloads the titles of the title list that are not on the device yet, one after the other. A
 * client sends what=1 with the key, creator id, data folder and server in its data Bundle and its
 * Messenger in replyTo; the service reports what=3 per title (data int CAT_CODE_BACK, arg1 =
 * percent) and what=2 when done, then stops. A request during a run only moves the reports to the
 * new client.
 */
public class UpdateService extends Service {

    static final String KEY = "key";
    static final String CREATOR_ID = "cid";
    static final String DATA_DIR = "dataDir";
    static final String SERVER = "server";
    private static final String TAG = "UB_UpdateService";

    /**
     * Read by the worker on each report, so a new client gets every report from the next one on.
     */
    private volatile Messenger client;
    private volatile boolean running = false;

    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            client = msg.replyTo;
            // Messages to this Handler are handled one at a time, so the check and the set cannot
            // interleave and two requests cannot both start a pass.
            if (!running) {
                running = true;
                // Only the first request's Bundle is used; the key, server and folder of later
                // requests are ignored until this pass ends.
                final Bundle b = msg.getData();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        update(b);
                    }
                }).start();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void update(Bundle b) {
        String dataDir = b.getString(DATA_DIR);
        JSONArray list = CategoriesDB.readCategoryList(dataDir);
        for (int i = 0; i < list.length(); i++) {
            int code = list.optJSONObject(i).optInt("code");
            // An existing file counts as installed, so a title whose download or install failed,
            // and whose file was therefore never renamed in, is tried again on the next pass.
            if (TitleDB.getFile(dataDir, code).exists()) {
                continue;
            }
            // Progress goes 0, then 50 after the download, then 100 after the install; a failed
            // title stops at 0 or 50 and the loop moves on.
            report(3, code, 0);
            try {
                String json = PalmHelper.readUrl(this, b.getString(SERVER) + "apis/title?id=" + Uri.encode(b.getString(KEY))
                        + "&cid=" + b.getString(CREATOR_ID) + "&code=" + code);
                report(3, code, 50);
                writeTitleDB(dataDir, json);
                CategoriesDB.resetInstance();
                ResourceDB.resetInstance();
                report(3, code, 100);
            } catch (IOException | JSONException e) {
                Log.e(TAG, "title " + code + ": " + e);
            }
        }
        // Cleared before the done report, so a request sent in answer to it starts a new pass
        // instead of being absorbed.
        running = false;
        report(2, 0, 0);
        stopSelf();
    }

    private void report(int what, int catCode, int percent) {
        // arg1 is the percent, arg2 stays 0 and the title code goes in the data Bundle; the done
        // report carries code 0 and percent 0.
        Message msg = Message.obtain(null, what, percent, 0);
        msg.getData().putInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name(), catCode);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "report: " + e);
        }
    }

    /**
     * Turns a title's JSON (format in README) into the title's database dataDir/&lt;code&gt;.db,
     * replacing an older one, and puts the title in the title list (CategoriesDB.putInCategoryList).
     * Returns the title code. On a JSONException nothing is replaced.
     */
    public static int writeTitleDB(String dataDir, String titleJson) throws JSONException {
        // code and name are required and fulltext defaults to false; a missing code or name throws
        // before any file is touched.
        JSONObject title = new JSONObject(titleJson);
        int code = title.getInt("code");
        String name = title.getString("name");
        boolean fulltext = title.optBoolean("fulltext", false);
        new File(dataDir).mkdirs();
        File dbFile = TitleDB.getFile(dataDir, code);
        // Building into <code>.db.new leaves the installed database usable until the swap; any
        // leftover .new file and its journal are removed first.
        File tmp = new File(dbFile.getPath() + ".new");
        tmp.delete();
        new File(tmp.getPath() + "-journal").delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
        boolean ok = false;
        try {
            // All inserts share one transaction; on failure the temp file is deleted and the
            // exception propagates, so a half-built database is never renamed in.
            db.beginTransaction();
            for (String sql : TitleDB.CREATE) {
                db.execSQL(sql);
            }
            // Record id to record type, filled as records are inserted; list entries without their
            // own type take their record's type, which works because records are written before
            // lists.
            HashMap<Integer, Integer> recTypes = new HashMap<Integer, Integer>();
            JSONArray records = title.optJSONArray("records");
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject r = records.getJSONObject(i);
                String html = r.optString("html", "");
                ContentValues cv = new ContentValues();
                cv.put("id", r.getInt("id"));
                cv.put("title", r.getString("title"));
                cv.put("type", r.optInt("type", 0));
                cv.put("html", html);
                // Search text: tags become spaces, six entities are decoded with &amp; last so
                // that &amp;lt; stays the literal &lt;, and whitespace runs collapse. Example:
                // <p>A&amp;B</p>  x gives A&B x.
                cv.put("text", html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<")
                        .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                        .replaceAll("\\s+", " ").trim());
                db.insertOrThrow("records", null, cv);
                recTypes.put(r.getInt("id"), r.optInt("type", 0));
            }
            JSONArray nodes = title.optJSONArray("nodes");
            for (int i = 0; nodes != null && i < nodes.length(); i++) {
                JSONObject n = nodes.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("pos", i);
                cv.put("name", n.getString("name"));
                cv.put("code", n.optInt("code", 0));
                cv.put("list_id", n.optInt("list", 0));
                db.insertOrThrow("nodes", null, cv);
            }
            JSONArray lists = title.optJSONArray("lists");
            for (int i = 0; lists != null && i < lists.length(); i++) {
                JSONObject l = lists.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", l.getInt("id"));
                cv.put("name", l.getString("name"));
                cv.put("alphabetical", l.optBoolean("alphabetical", false) ? 1 : 0);
                db.insertOrThrow("lists", null, cv);
                JSONArray entries = l.optJSONArray("entries");
                for (int j = 0; entries != null && j < entries.length(); j++) {
                    JSONObject e = entries.getJSONObject(j);
                    int rec = e.optInt("rec", 0);
                    Integer recType = recTypes.get(rec);
                    ContentValues ecv = new ContentValues();
                    ecv.put("list_id", l.getInt("id"));
                    ecv.put("pos", j);
                    ecv.put("name", e.getString("name"));
                    ecv.put("rec_id", rec);
                    // An entry's own type wins, otherwise its record's type, or 0 when rec matches
                    // no record (rec itself defaults to 0).
                    ecv.put("catind_type", e.optInt("type", recType == null ? 0 : recType));
                    ecv.put("sub_list", e.optInt("sub", 0));
                    db.insertOrThrow("entries", null, ecv);
                }
            }
            JSONArray resources = title.optJSONArray("resources");
            for (int i = 0; resources != null && i < resources.length(); i++) {
                JSONObject r = resources.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", r.getInt("id"));
                cv.put("type", r.getString("type"));
                cv.put("extra", r.optString("extra", null));
                cv.put("name", r.optString("name", null));
                db.insertOrThrow("resources", null, cv);
            }
            db.setTransactionSuccessful();
            ok = true;
        } finally {
            db.endTransaction();
            db.close();
            if (!ok) {
                tmp.delete();
            }
        }
        // The old journal goes too, since SQLite would treat a leftover -journal beside the new
        // file as belonging to it.
        dbFile.delete();
        new File(dbFile.getPath() + "-journal").delete();
        tmp.renameTo(dbFile);
        CategoriesDB.putInCategoryList(dataDir, code, name, fulltext);
        return code;
    }
}
