/*
 * Builds the splash layout in code and sets it as the activity's content: a centered vertical
 * LinearLayout holding the app label and a horizontal progress bar from 0 to 100. setProgress may
 * be called before setContent, because the value is kept in curProg and applied when the bar is
 * created. getDuration reports the fixed 1500 ms display time.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Start-up screen: the app name and a progress bar, built in code. */
public class SplashScreen {

    private static final int DURATION_MS = 1500;

    private ProgressBar progressBar;
    /**
     * Progress remembered while no bar exists yet, so a later setContent starts the bar at it.
     */
    private int curProg = 0;

    public void setContent(Activity activity) {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        TextView name = new TextView(activity);
        name.setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        name.setTextSize(24);
        name.setGravity(Gravity.CENTER);
        ll.addView(name);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(curProg);
        // 32 dp converted to pixels: at density 2.0 this gives 64 px on each side.
        int pad = (int) (32 * activity.getResources().getDisplayMetrics().density);
        ll.setPadding(pad, pad, pad, pad);
        ll.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(ll);
    }

    /** How long the splash shows before the app opens, in ms. */
    public int getDuration() {
        return DURATION_MS;
    }

    public void setProgress(int progress) {
        curProg = progress;
        // Before setContent the bar is null, so only curProg changes.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public int getCurProg() {
        return curProg;
    }
}
