/*
 * Turns an incoming VIEW link into a category record and opens it, or hands the link to a browser
 * app when it can't be resolved. onCreate asks handleIncomingAppLink for a Record; a non-null
 * result goes to the record screen for the current tab mode, launched with this activity's parent
 * stack, and the activity finishes in every case, so it never shows a screen of its own.
 */
package com.quanetix.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;

import java.util.Date;
import java.util.List;

public class AppLinkHandlerActivity extends UBActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Null covers intents that are not VIEW, intents with no data, and links already passed to
        // the browser.
        Record record = handleIncomingAppLink();
        if (record != null) {
            Intent intent = new Intent();
            intent.putExtra(UBActivity.IntentExtraField.record.name(), record);
            intent.setClass(this, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
            TaskStackBuilder builder = TaskStackBuilder.create(this);
            // The parent stack is added before the target intent, so the launched task holds this
            // activity's declared parents below the record screen.
            builder.addParentStack(AppLinkHandlerActivity.class);
            builder.addNextIntent(intent);
            builder.startActivities();
        }
        finish();
    }

    private Record handleIncomingAppLink() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        if ("android.intent.action.VIEW".equals(action) && data != null) {
            int categoryId = -1;
            List<String> pathSegments = data.getPathSegments();
            // the category id is the second segment after "view"
            int idIndex = -1;
            // The loop stops at the first segment that is exactly "view". For the path /view/x/42
            // the segments are [view, x, 42], idIndex becomes 2 and "42" is parsed. If view is
            // among the last two segments, idIndex still gets set but the bounds check below
            // rejects it.
            for (int segmentIndex = 0; segmentIndex < pathSegments.size() && idIndex == -1; segmentIndex++) {
                if (pathSegments.get(segmentIndex).matches("^view$")) {
                    idIndex = segmentIndex + 2;
                }
            }
            if (idIndex != -1 && idIndex < pathSegments.size()) {
                String segment = pathSegments.get(idIndex);
                // A non-digit segment, or one too long for an int, leaves categoryId at -1, which
                // leads to the browser fallback below.
                if (segment.matches("^\\d+$")) {
                    try {
                        categoryId = Integer.parseInt(segment);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            if (categoryId != -1) {
                ContentCategory category = CategoriesDB.getCategoriesDB(this).find(this, categoryId, null);
                if (category != null) {
                    // A throwaway index entry built from the id and the category's code supplies
                    // the URL the record points at.
                    IndexEntry indexEntry = new IndexEntry("", categoryId, 0, category.getCatCode(), null);
                    return Record.createRecord(Record.RecordType.index, new RecordUrl(indexEntry.getUrl()), category, null, new Date().getTime());
                }
            }
            // Reached when no record could be built, whether from a bad path, an unknown id or a
            // missing category; the same URI is offered to an app in the browser category.
            Intent browserIntent = Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_BROWSER");
            browserIntent.setData(data);
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Browser could not be found.", Toast.LENGTH_SHORT).show();
            } catch (SecurityException e) {
                Log.e("UB_", e.toString());
            }
            finish();
        }
        return null;
    }
}
