package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NotifActivity extends UBActivity {
    private static final String TAG = "UB_Notif";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("jjj", "NotifActivity onCreate");

        // The launch flag is saved before the action is examined, so it is set for every action,
        // including none.
        PropsLoader props = PropsLoader.getProperties(NotifActivity.this);
        props.setNotifLaunched(true, this);
        Intent act_intent = getIntent();
        String action = act_intent.getAction();
        if (action != null) {
            if (action.equals(MyFirebaseMessagingService.NotificationAction.SYNC.name())) {
                props.setDoSync(true, this);
            } else if (action.equals(MyFirebaseMessagingService.NotificationAction.FORU.name())) {
                props.setOpenForuFeed(true, this);
            }
        }

        boolean should_finish = false;

        if (action != null) {
            // A CUSTOM_URI that yields no intent falls through to the plain finish or relaunch
            // below.
            if (action.equals(MyFirebaseMessagingService.NotificationAction.CUSTOM_URI.name())) {
                String custom_uri = act_intent.getStringExtra(IntentExtraField.custom_uri.name());
                Intent custom_intent = handleCustomUri(custom_uri, getApplicationContext());
                if (custom_intent != null) {
                    should_finish = true;
                    // finish() does not stop this method, so the custom activity still starts
                    // after it.
                    finish();
                    startActivity(custom_intent);
                }
            }
        }

        if (! should_finish) {
            // when this is the task root, launch the app's main entry point before closing
            if (isTaskRoot()) {
                Log.i("jjj", "NotifActivity is task root");
                finish();
                Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(main);
            } else {
                finish();
            }
        }
    }

    /**
     * Returns null unless a usable intent can be built. Three query forms are tried in order: id
     * opens a record, idx with cc opens an index node, and cc alone opens the category index.
     */
    public static Intent handleCustomUri(String custom_uri, Context context) {
        Intent ret_intent = null;
        if (custom_uri != null && ! custom_uri.isEmpty()) {
            String catcode_domain = "viewdb://catcode";
            // Plain prefix test; the scheme and host are not parsed separately.
            if (custom_uri.startsWith(catcode_domain)) {
                Uri ctvalues_uri = Uri.parse(custom_uri);
                String cc = ctvalues_uri.getQueryParameter("cc");
                String record_id = ctvalues_uri.getQueryParameter("id");
                String index_path = ctvalues_uri.getQueryParameter("idx");
                // A non-empty id wins even when cc or idx are present; the category comes from the
                // record code, not from cc.
                if (record_id != null && ! record_id.isEmpty()) { // viewdb record view intent
                    try {
                        int reccode = Integer.parseInt(record_id.trim());
                        StringBuilder record_path = new StringBuilder();
                        CategoriesDB catsdb = CategoriesDB.getCategoriesDB(context);
                        // record_path is passed to the lookup, and its text becomes the record
                        // path.
                        ContentCategory category = catsdb.getCategoryByRecCode(context, reccode, record_path);
                        if (category != null) {
                            // The lookup also fills record_path, which is stored in the record
                            // with the current time.
                            Record record = Record.createRecord(Record.getRecordType(context, reccode, -1), new RecordUrl(reccode), category, record_path.toString(), new Date().getTime());
                            ret_intent = new Intent();
                            // Tablet mode uses the combined index-and-record screen; otherwise the
                            // record screen is used.
                            Class<?> rec_act_class = UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class;
                            ret_intent.setClass(context, rec_act_class);
                            ret_intent.putExtra(IntentExtraField.record.name(), record);
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "NumberFormatException: " + e.toString());
                    } catch (ParseException e) {
                        Log.e(TAG, "NumberFormatException: " + e.toString());
                    }
                } else if (index_path != null && ! index_path.isEmpty()
                        && index_path.matches("^(\\d+\\.?)*\\d+$")) {
                    if (cc == null || cc.isEmpty()) {
                        return ret_intent;
                    }
                    List<String> path = Arrays.asList(index_path.trim().split("\\."));
                    if (path.size() == 0) {
                        return ret_intent;
                    }
                    try {
                        List<String> updated_idx_path = new ArrayList<>();
                        for (String step_str : path) {
                            int step = Integer.parseInt(step_str);
                            // Steps are 1-based in the URI and 0-based afterwards; any step of 0
                            // makes the method return null.
                            step--;
                            if (step >= 0) {
                                updated_idx_path.add("" + step);
                            } else {
                                return ret_intent;
                            }
                        }
                        // Example: idx "3.1.2" becomes ["2","0","1"], so index_node is 2 and
                        // index_path is "0.1"; idx "3" gives node 2 and no index_path extra.
                        int cat_code = Integer.parseInt(cc.trim());
                        int root_first_child = Integer.parseInt(updated_idx_path.get(0));
                        StringBuilder toc_path_sb = new StringBuilder();
                        if (updated_idx_path.size() > 1) {
                            List<String> toc_path = updated_idx_path.subList(1, updated_idx_path.size());
                            for (int i = 0; i < toc_path.size(); i++) {
                                toc_path_sb.append(toc_path.get(i));
                                if (i < toc_path.size() - 1) {
                                    toc_path_sb.append(".");
                                }
                            }
                        }
                        CategoriesDB catsdb = CategoriesDB.getCategoriesDB(context);
                        ContentCategory category = catsdb.getCategory(context, cat_code);
                        if (category != null) {
                            ret_intent = new Intent();
                            Class<?> tab_act_class = UBActivity.getTabMode() ? IndexAndRecActivity.class : IndexActivity.class;
                            ret_intent.setClass(context, tab_act_class);
                            ret_intent.putExtra(IntentExtraField.category.name(), category);
                            ret_intent.putExtra(IntentExtraField.index_node.name(), root_first_child);
                            if (! toc_path_sb.toString().isEmpty()) {
                                ret_intent.putExtra(IntentExtraField.index_path.name(), toc_path_sb.toString());
                            }
                        }
                    } catch (NumberFormatException e) {
                        // Numbers too large for int also end up here and the method returns null.
                        Log.e(TAG, "NumberFormatException: " + e.toString());
                    } catch (ParseException e) {
                        Log.e(TAG, "NumberFormatException: " + e.toString());
                    }
                } else if (cc != null && ! cc.isEmpty()) {
                    try {
                        // Unlike the idx branch, cc is not trimmed here, so " 12" fails to parse
                        // and yields null.
                        int cat_code = Integer.parseInt(cc);
                        CategoriesDB catsdb = CategoriesDB.getCategoriesDB(context);
                        ContentCategory category = catsdb.getCategory(context, cat_code);
                        if (category != null) {
                            ret_intent = new Intent();
                            Class<?> tab_act_class = UBActivity.getTabMode() ? IndexAndRecActivity.class : IndexActivity.class;
                            ret_intent.setClass(context, tab_act_class);
                            ret_intent.putExtra(IntentExtraField.category.name(), category);
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "NumberFormatException: " + e.toString());
                    } catch (ParseException e) {
                        Log.e(TAG, "NumberFormatException: " + e.toString());
                    }
                }
            }
        }
        return ret_intent;
    }
}
