package com.quanetix.android.drawer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.BadgeDrawerToggle;

import java.util.ArrayList;

/**
 * The navigation drawer of the main screen: Sync, the store's first in-app action when there is
 * one, and Update app when a newer version is out.
 */
public class NavDrawer {

    private InAppAction inAppAction;
    private boolean showUpdateApp;
    private BadgeDrawerToggle toggle;
    /** init again with what it was last given; null until init. */
    private Runnable rebuild;

    public InAppAction getInAppAction() {
        return inAppAction;
    }

    public void setInAppAction(InAppAction inAppAction) {
        this.inAppAction = inAppAction;
    }

    /** A built drawer loses its update entry at once; init adds one. */
    public void setShowUpdateApp(boolean showUpdateApp) {
        this.showUpdateApp = showUpdateApp;
        if (!showUpdateApp && rebuild != null) {
            rebuild.run();
        }
    }

    /** The drawer toggle, null until init. */
    public BadgeDrawerToggle getToggle() {
        return toggle;
    }

    /** (Re)builds the entries; the toggle is made on the first call. The activity is a UBActivity. */
    public void init(final Activity activity, final DrawerLayout drawerLayout, final ListView drawerList) {
        rebuild = new Runnable() {
            public void run() {
                init(activity, drawerLayout, drawerList);
            }
        };
        ArrayList<String> entries = new ArrayList<String>();
        entries.add(activity.getString(R.string.sync_drawer_sync));
        if (inAppAction != null) {
            entries.add(inAppAction.getDisplayText());
        }
        if (showUpdateApp) {
            entries.add(activity.getString(R.string.sync_drawer_update));
        }
        drawerList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, entries));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                if (position == 0) {
                    ((UBActivity) activity).callOpenSync();
                } else if (position == 1 && inAppAction != null) {
                    UBUrl.webLaunch(inAppAction.getUrl(), activity);
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                }
            }
        });
        if (toggle == null) {
            toggle = new BadgeDrawerToggle(activity, drawerLayout, R.string.sync_drawer_open, R.string.sync_drawer_close);
            drawerLayout.addDrawerListener(toggle);
        }
        toggle.syncState();
    }
}
