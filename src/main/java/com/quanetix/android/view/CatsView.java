/*
 * Holds the main screen's category list, choosing at construction between a horizontal
 * RecyclerView adapter in tablet mode and a ListView model on phones, and sending taps to the
 * caller's catClickHandler. After construction, initCatDownloadStates asks the model whether
 * categories still need downloading and, if so, starts and binds UpdateService, whose progress
 * messages update the model and whose final message runs the shared completion steps. sync fetches
 * profile data on a background thread, then starts and binds SyncService; when that ends, local
 * content and singletons are reset and the download check runs again. Both paths finish through
 * callPostServiceHandler, which stores sync properties, refreshes in-app actions and signals
 * updateDoneHandler.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.model.CatsHorizontalAdapter;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.sync.UpdateServiceConnection;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SQLStyleJS;

import java.util.ArrayList;

public class CatsView extends SwipeRefreshLayout {

    /**
     * Set false by init when there are no categories or no customer key; read through
     * getHasContent.
     */
    private boolean hasContent = true;

    /**
     * The constructor creates only one of clm and cha, depending on tab mode; the other stays
     * null, so uses are guarded by tab mode or a null check.
     */
    private CategoryNonTabletMainListModel clm = null;
    private CatsHorizontalAdapter cha = null;
    /**
     * Connection to UpdateService, created in startUpdateService and released by unbind.
     */
    private UpdateServiceConnection usc = null;
    /**
     * Connection to SyncService, created just before binding in sync.
     */
    private SyncServiceConnection ssc = null;
    private Handler updateDoneHandler;
    /**
     * isSyncing and isUpdating make each service's final message run its cleanup only while that
     * service is marked as running.
     */
    private boolean isSyncing = false;
    private boolean isUpdating = false;
    private Handler catClickHandler;
    private NavDrawer navDrawer;
    /**
     * Bound to the looper of the thread that builds this view; progress updates are posted through
     * it.
     */
    private Handler uiHandler = new Handler();
    /**
     * True when the last download check started UpdateService; sync then leaves postServiceRefresh
     * to the update's final message.
     */
    private boolean catsStillUpdating = false;
    private Handler catDoneDownloadingHandler = null;

    public static final String TAG = "UB_CatsView";

    public CatsView(final UBActivity activity, Handler catClickHandler,
            Handler catDoneDownloadingHandler, Handler updateDoneHandler) {
        super(activity);
        // The tablet adapter receives both handlers; the phone model receives none, and its clicks
        // are wired later in initPhone.
        if (UBActivity.getTabMode()) {
            cha = new CatsHorizontalAdapter(activity, catClickHandler, catDoneDownloadingHandler);
        } else {
            clm = new CategoryNonTabletMainListModel(activity);
        }
        this.catClickHandler = catClickHandler;
        this.catDoneDownloadingHandler = catDoneDownloadingHandler;
        this.updateDoneHandler = updateDoneHandler;

        // The download check here can already start and bind UpdateService before init is called.
        initCatDownloadStates(activity);
    }

    /**
     * Must run after the activity's layout is set, since both paths look up views by id in the
     * activity.
     */
    public void init(final UBActivity activity) {
        if (UBActivity.getTabMode()) {
            initTablet(activity);
        } else {
            initPhone(activity);
        }
    }

    private void initPhone(final UBActivity activity) {
        ListView lv = (ListView) activity.findViewById(R.id.cats_lv);
        // An empty model or a missing customer key hides the list and marks the view as empty;
        // showInAppActions is then skipped as well.
        if ((clm.getNumCats() == 0)
                || (PropsLoader.getProperties(activity).containsCustomerKey() == false)) {
            Log.i("ub", "clm num cats: " + clm.getNumCats());
            Log.i("ub",	"PropsLoader.getProperties(activity).containsKey(PropsLoader.CUSTOMER_KEY): "	+ PropsLoader.getProperties(activity).containsCustomerKey());

            lv.setVisibility(View.GONE);
            hasContent = false;
        } else {
            hasContent = true;
            UBAndroid uba = (UBAndroid) activity.getApplication();
            uba.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.category_view,
                    "cats view initializing on phone", this.getClass().getSimpleName(), "");

            lv.setVisibility(View.VISIBLE);
            lv.setAdapter(clm);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (catClickHandler != null) {
                        // Items can be InAppAction entries as well as categories; an action is
                        // forwarded as-is, with no badge or clickability handling.
                        Object catO = clm.getItem(position);
                        if (catO instanceof InAppAction) {
                            Message msg = new Message();
                            msg.obj = catO;
                            catClickHandler.sendMessage(msg);
                        } else {
                            Category cat = (Category) catO;

                            TextView badge = (TextView) view.findViewById(R.id.badge);
                            if (badge != null) {
                                // Badges are hidden on tap except for favorites and foru
                                // categories; a foru feed hides its badge just below.
                                if (!( (cat instanceof FavoritesCategory) || (cat instanceof ForuCategory)) ) {
                                    badge.setVisibility(View.GONE);
                                }
                            }
                            if (cat instanceof ForuCategory) {
                                ForuCategory foruCat = (ForuCategory) cat;
                                if (foruCat.getForuType() == ForuCategory.ForuCatType.foru_feed) {
                                    if (badge != null) {
                                        badge.setVisibility(View.GONE);
                                    }
                                    // Opening the feed clears the timeline-updated flag.
                                    ForuProfile.getInstance(activity).setTimelineUpdated(false);
                                }
                            }


                            // don't open a content cat while it is still downloading
                            boolean modeAllowsCatClick = true;
                            // Only content categories can be blocked; the model reports by cat
                            // code whether the category's download state allows opening.
                            if (cat instanceof ContentCategory) {
                                modeAllowsCatClick = clm.getCatIsClickable(((ContentCategory) cat)
                                        .getCatCode());
                            }
                            if (modeAllowsCatClick) {
                                // The badge property key is the category's cat code, looked up by
                                // name and turned into a string.
                                BadgePropsLoader.getProperties(activity).removeProperty(
                                        "" + CategoriesDB.getCategoriesDB(activity).getCatCode(cat.getName()), activity);
                                Message msg = new Message();
                                msg.obj = cat;
                                catClickHandler.sendMessage(msg);
                            } else {
                                Toast.makeText(activity, "Please wait until downloading completes.",
                                        Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                }
            });

            showInAppActions(activity);
        }
    }

    private void initTablet(final UBActivity activity) {
        // Unlike the phone path, no content does not hide the view here; hasContent only records
        // it.
        hasContent = cha.getItemCount() > 0
                && PropsLoader.getProperties(activity).containsCustomerKey();

        // Horizontal cat view
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.main_rv);
        if (rv != null) {
            rv.setHasFixedSize(true);
            ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
            rv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,
                    false));
            rv.setAdapter(cha);

            UBAndroid uba = (UBAndroid) activity.getApplication();
            uba.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.category_view,
                    "cats view initializing on tablet", this.getClass().getSimpleName(), "");
        }

        if (activity != null) {
            showInAppActions(activity);
        }

    }

    public void setNavDrawer(NavDrawer navDrawer) {
        this.navDrawer = navDrawer;
    }


    /**
     * Starts UpdateService and binds to it with a messenger that receives per-category progress as
     * what 3 and the final unregister message as what 2.
     */
    private void startUpdateService(final UBActivity activity) {

        Log.i("jjj","startUpdateService()");
        final PropsLoader props = PropsLoader.getProperties(activity);

        // startService throws IllegalStateException when a background service may not be started;
        // on O and later the foreground variant is used and start_update_in_foreground is saved as
        // true, while below O the exception is dropped and binding still goes ahead.
        try {
            activity.startService(new Intent(activity, UpdateService.class));
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i("jjjsync", "SDK is O or later, calling startForegroundService");
                ContextCompat.startForegroundService(activity, new Intent(activity,
                        UpdateService.class));
                props.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
                props.save(activity);
            }
        }
        // isUpdating is set before binding so that the what 2 message runs the finish steps only
        // once; a repeated 2 just clears the flag again.
        isUpdating = true;
        Messenger updateViewMsgr = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 3:
                        // progress update for a category
                        final Bundle msgBundle = msg.getData();
                        if (msgBundle != null) {
                            // Category code and percentage are taken from the message, and the
                            // model update is posted through uiHandler onto its thread.
                            final int catCode = msgBundle
                                    .getInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name());
                            final int percentage = msg.arg1;

                            uiHandler.post(new Runnable() {
                                @Override public void run() {
                                    // Tab mode with an adapter updates cha; otherwise clm is
                                    // updated if it exists.
                                    if (UBActivity.getTabMode() && cha != null) {
                                        cha.setUpdateProgress(catCode, percentage);                                        }
                                    else {
                                        if (clm != null) {
                                            clm.setUpdateProgress(catCode, percentage);
                                        }
                                    }
                                }});

                        }

                        break;

                    case 2:
                        Log.i("jjj","CatsView MSG_UNREGISTER_CLIENT");
                        // Finish steps in order: unbind, record completion through
                        // callPostServiceHandler, clear cats_updating, then check whether any
                        // categories remain.
                        if (isUpdating) {
                            unbind(activity);

                            callPostServiceHandler(activity);

                            PropsLoader.getProperties(activity).setProperty(PropsLoader.Property.cats_updating, "false");
                            boolean app_was_restarted = postServiceRefresh(activity);
                            if (app_was_restarted) {
                                // app was restarted, so skip the preview dialog
                                PropsLoader.getProperties(activity).setProperty(PropsLoader.Property.bypass_preview_dialog, "true");
                            }
                        }
                        isUpdating = false;
                        break;

                    default:
                        super.handleMessage(msg);

                }
            }
        });

        // Connection parameters come from saved properties and resources; cats_updating is set
        // true here and cleared when what 2 arrives.
        String customerKey = props.getCustomerKey();
        String creatorID = activity.getString(R.string.creator_id);
        String dirPath = UBActivity.getDataDir(activity);
        String server = props.getBaseUrl(activity);
        props.setProperty(PropsLoader.Property.cats_updating, "true");
        this.usc = new UpdateServiceConnection(updateViewMsgr, customerKey, creatorID, dirPath, server);
        // Flags of 0 mean bindService does not create the service; binding relies on the start
        // call above.
        activity.bindService(new Intent(activity, UpdateService.class), usc, 0);

    }

    /**
     * An IllegalArgumentException from unbinding a connection that is not bound is logged and
     * ignored, so unbind may be called more than once.
     */
    public void unbind(Context c) {
        if (this.usc != null) {
            try {
                c.unbindService(this.usc);
            } catch (IllegalArgumentException e) {
                Log.i("ub", "CatsView.unbind(): " + e);
            }
        }
    }

    /**
     * Shows the updating overlay, fetches profile data on a new thread, then starts and binds
     * SyncService on the calling thread. Must be called on a thread with a looper, since
     * postThreadHandler is created here.
     */
    public void sync(final UBActivity activity) {
        PropsLoader props = PropsLoader.getProperties(activity);
        final String server = props.getBaseUrl(activity);
        final String syncKey = props.getCustomerKey();
        final Profile profile = new Profile(activity, syncKey);

        final FrameLayout updatingFL = (FrameLayout) activity.findViewById(R.id.updating_fl);
        if (updatingFL != null) {
            updatingFL.setVisibility(View.VISIBLE);
        }

        final Messenger syncViewMsgr = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        // isSyncing is cleared first, so a repeated what 2 does not run the
                        // cleanup a second time.
                        if (isSyncing) {
                            isSyncing = false;
                            if (ssc != null) {
                                try {
                                    activity.unbindService(ssc);
                                } catch (IllegalArgumentException e) {
                                    Log.i("jjj", "CatsView.unbind(): " + e);
                                }
                            }

                            // store the profile locally before the content is deleted
                            profile.saveProfileString(activity);

                            // Database, notes, profile and properties singletons are reset and
                            // image, script and category image caches cleared before
                            // callPostServiceHandler reads PropsLoader again.
                            ResourceDB.resetInstance();
                            CategoriesDB.resetInstance();
                            BundleImage.deleteImagesDir(activity);

                            SQLStyleJS.deleteJSDir(activity);
                            ResourceBundle.clearImageCache();
                            CatImageCache.getCatImageCache().clear();

                            SyncNotes.resetInstance();
                            ForuProfile.resetInstance();
                            BadgePropsLoader.getProperties(activity);
                            BadgePropsLoader.resetInstance();
                            PropsLoader.resetInstance();
                            UBActivity.updateAccountInfo(activity, null);


                            // arg1 is taken as an ordinal of SyncResult; a value outside its range
                            // throws ArrayIndexOutOfBoundsException.
                            SyncService.SyncResult result = SyncService.SyncResult.values()[msg.arg1];

                            callPostServiceHandler(activity);
                            if (updatingFL != null) {
                                updatingFL.setVisibility(View.GONE);
                            }

                            // Re-running the download check may start UpdateService; if it does,
                            // postServiceRefresh is left to that service's final message.
                            initCatDownloadStates(activity);
                            if (!catsStillUpdating) {
                                postServiceRefresh(activity);
                            }
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }

        });

        // Created on the calling thread, so starting and binding SyncService happen there once the
        // background fetch returns.
        final Handler postThreadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                final PropsLoader props = PropsLoader.getProperties(activity);

                // SERVICE SYNC
                try {
                    activity.startService(new Intent(activity, SyncService.class));
                } catch (IllegalStateException e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.i("jjjsync", "SyncActivity.startSync(), SDK is Oreo or later, calling startForegroundService");
                        ContextCompat.startForegroundService(activity, new Intent(activity,
                                SyncService.class));
                        props.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
                        props.save(activity);
                    }
                }
                // syncing is saved as true before binding; callPostServiceHandler removes it when
                // the sync ends.
                props.setProperty(PropsLoader.Property.syncing, "true");
                props.save(activity);
                isSyncing = true;
                ssc = new SyncServiceConnection(syncViewMsgr, profile,
                        UBActivity.getDataDir(activity), server);
                activity.bindService(new Intent(activity, SyncService.class), ssc, 0);

                return false;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // very long operation!
                profile.getProfileDataFromWeb(activity, server);
                // The message carries nothing; it only signals that the fetch has returned.
                postThreadHandler.sendEmptyMessage(0);
            }
        }).start();

    }

    /**
     * Runs when UBActivity.getSyncKeySum delivers a key sum; both the update and sync completion
     * paths call it.
     */
    private void callPostServiceHandler(final UBActivity activity) {
        UBActivity.getSyncKeySum(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Log.i("UB_CatsView", "callPostServiceHandler()");
                PropsLoader props = PropsLoader.getProperties(activity);
                props.remove(PropsLoader.Property.syncing);
                props.setProperty(PropsLoader.Property.donesyncing, "true");
                // lastsync is stored as the current time in epoch milliseconds, written as a
                // decimal string.
                props.setProperty(PropsLoader.Property.lastsync, new String(""
                        + System.currentTimeMillis()));
                props.setProperty(PropsLoader.Property.lastsyncbuild,
                        UBActivity.getBuildString(activity));
                props.save(activity);

                // recheck resources after the sync completes
                UBActivity.recheckResources(activity);
                String newKeysum = (String) msg.obj;
                // A null key sum leaves the stored sum unchanged.
                if (newKeysum != null) {
                    props.setSyncKeysum(newKeysum, activity);
                }

                // The search icon is restored only while MainActivity reports itself active.
                if (MainActivity.activityIsActive) {
                    MainActivity.showSearchIcon(activity);
                }
                showInAppActions(activity);
                // updateDoneHandler is used without a null check, so the constructor caller must
                // supply one.
                updateDoneHandler.sendEmptyMessage(0);
                return false;
            }
        }));
    }

    public boolean getHasContent() {
        return this.hasContent;
    }


    /**
     * Resets catsStillUpdating, refreshes whichever model exists and asks it whether categories
     * are still downloading; a true answer starts UpdateService and sets the flag. Returns early
     * without changes when the model for the current mode was not created.
     */
    public void initCatDownloadStates(UBActivity activity) {
        Log.i("jjjsync", "CatsView.initCatDownloadStates()");
        catsStillUpdating = false;
        if (UBActivity.getTabMode()) {
            if (cha == null) {
                return;
            }
            cha.refresh();

            boolean catsUpdating = cha.initCatDownloadStates(activity);
            if (catsUpdating) {
                startUpdateService(activity);
                catsStillUpdating = true;
            }
        } else {
            if (clm == null) {
                return;
            }
            clm.refresh();
            boolean catsUpdating = clm.initCatDownloadStates();
            if (catsUpdating) {
                startUpdateService(activity);
                catsStillUpdating = true;
            }
        }

    }


    /**
     * Returns true only when the phone path relaunched the app; zero categories instead hands off
     * to deleteContentAndRestart and returns false.
     */
    private boolean postServiceRefresh(Activity activity) {

        int numCats = CategoriesDB.getCategoriesDB(activity).getNumCats();
        Log.i(TAG, "postServiceRefresh, numCats: " + numCats );

        boolean app_was_restarted = false;
        if (numCats == 0) {
            UBActivity.deleteContentAndRestart(null, activity);
        } else {
            if (!UBActivity.getTabMode()) {
                if ((clm.getSingleCategory() != null) && MainActivity.activityIsActive
                        && (activity != null)) {
                    // on phone with a single category left, restart the app from its launch activity
                    activity.finish();
                    // The package's launch intent starts a fresh main activity after the current
                    // one is finished.
                    Intent mStartActivity = activity.getPackageManager()
                            .getLaunchIntentForPackage(activity.getPackageName());
                    activity.startActivity(mStartActivity);
                    app_was_restarted = true;
                }
            }
        }

        return app_was_restarted;

    }

    /**
     * In tab mode with an adapter only cha is notified; otherwise clm is notified if it exists.
     */
    public void notifyCatsModelDataChanged() {
        if (UBActivity.getTabMode() && cha != null) {
            cha.notifyDataSetChanged();
            return;
        }
        if (clm != null) {
            clm.notifyDataSetChanged();
        }
    }


    /**
     * Has no effect until startUpdateService has created usc.
     */
    public void setActivityIsActive(boolean activityIsActive) {
        if (this.usc != null) {
            usc.setActivityIsActive(activityIsActive);
        }
    }

    public boolean getCatsStillUpdating() {
        return catsStillUpdating;
    }

    @Override
    public boolean canChildScrollUp() {
        // Always true, so SwipeRefreshLayout treats its child as scrolled and never starts a
        // pull-to-refresh gesture.
        return true;
    }

    /**
     * Runs only for previewable apps that are not single-channel; the action list arrives on a
     * Handler from Billing, and a message with no bundle gives an empty list.
     */
    private void showInAppActions(final UBActivity activity) {
        if (UBActivity.appIsPreviewable(activity) && !UBActivity.isSingleChannel(activity)) {
            Billing.getInAppActions(activity, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    ArrayList<InAppAction> actionList;
                    Bundle msgBundle = msg.getData();
                    if (msgBundle != null) {
                        actionList = msgBundle.getParcelableArrayList("ACTION_LIST");
                    } else {
                        actionList = new ArrayList<>();
                    }

                    if (clm != null) {
                        clm.setInAppActions(actionList);
                    }

                    // When no action arrives and none was set before, the drawer is not rebuilt;
                    // in every other case navDrawer.init runs again.
                    if ((activity != null) && (navDrawer != null)) {
                        InAppAction action = null;
                        boolean callNavDrawerInit = true;

                        // only the first action is shown
                        if (actionList.size() >= 1) {
                            action = actionList.get(0);
                            navDrawer.setInAppAction(action);
                        } else {
                            action = navDrawer.getInAppAction();
                            if (action != null) {
                                // action exists, but just turned null, update nav drawer model
                                navDrawer.setInAppAction(null);
                            } else {
                                callNavDrawerInit = false;
                            }
                        }

                        if (callNavDrawerInit) {
                            DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
                            ListView drawerList = activity.findViewById(R.id.left_drawer);
                            navDrawer.init(activity, drawerLayout, drawerList);
                        }

                        // must also update the "preview store" buy button on main activity
                        RelativeLayout iaa_rl = activity.findViewById(R.id.purchase_rl);
                        if (iaa_rl != null) {
                            // The purchase button is hidden when no action remains; otherwise its
                            // click sends the action to catClickHandler, like a list tap on an
                            // InAppAction.
                            if (action == null) {
                                iaa_rl.setVisibility(View.GONE);
                            } else {
                                iaa_rl.setVisibility(View.VISIBLE);
                                final InAppAction finalIAA = action;
                                iaa_rl.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if ((catClickHandler != null) && (finalIAA != null) ) {
                                            Message msg = new Message();
                                            msg.obj = finalIAA;
                                            catClickHandler.sendMessage(msg);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    return false;
                }
            }));
        }
    }

}
