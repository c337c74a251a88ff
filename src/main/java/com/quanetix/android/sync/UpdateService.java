package com.quanetix.android.sync;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.TitleDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/** Updates downloaded titles; reports what=3 progress (CAT_CODE_BACK, arg1 = percent) and what=2 when done. */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("issue 3");
    }

    /**
     * Turns a title's JSON (format in DATA.md) into the title's database dataDir/&lt;code&gt;.db,
     * replacing an older one, and puts the title in the title list (CategoriesDB.putInCategoryList).
     * Returns the title code. On a JSONException nothing is replaced.
     */
    public static int writeTitleDB(String dataDir, String titleJson) throws JSONException {
        JSONObject title = new JSONObject(titleJson);
        int code = title.getInt("code");
        String name = title.getString("name");
        boolean fulltext = title.optBoolean("fulltext", false);
        new File(dataDir).mkdirs();
        File dbFile = TitleDB.getFile(dataDir, code);
        File tmp = new File(dbFile.getPath() + ".new");
        tmp.delete();
        new File(tmp.getPath() + "-journal").delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
        boolean ok = false;
        try {
            db.beginTransaction();
            for (String sql : TitleDB.CREATE) {
                db.execSQL(sql);
            }
            String[][] info = { { "code", "" + code }, { "name", name }, { "fulltext", "" + fulltext } };
            for (String[] kv : info) {
                ContentValues cv = new ContentValues();
                cv.put("key", kv[0]);
                cv.put("value", kv[1]);
                db.insertOrThrow("info", null, cv);
            }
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
        dbFile.delete();
        new File(dbFile.getPath() + "-journal").delete();
        tmp.renameTo(dbFile);
        CategoriesDB.putInCategoryList(dataDir, code, name, fulltext);
        return code;
    }
}
