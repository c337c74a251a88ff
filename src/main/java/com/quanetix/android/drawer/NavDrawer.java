package com.quanetix.android.drawer;

import android.app.Activity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.view.BadgeDrawerToggle;

/** The navigation drawer of the main screen. */
public class NavDrawer {

    private InAppAction inAppAction;
    private boolean showUpdateApp;
    private BadgeDrawerToggle toggle;

    public InAppAction getInAppAction() {
        return inAppAction;
    }

    public void setInAppAction(InAppAction inAppAction) {
        this.inAppAction = inAppAction;
    }

    public void setShowUpdateApp(boolean showUpdateApp) {
        this.showUpdateApp = showUpdateApp;
    }

    /** The drawer toggle, null until init. */
    public BadgeDrawerToggle getToggle() {
        return toggle;
    }

    public void init(Activity activity, DrawerLayout drawerLayout, ListView drawerList) {
        throw new UnsupportedOperationException("issue 3");
    }
}
