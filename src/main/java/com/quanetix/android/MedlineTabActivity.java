/*
 * Runs a two-panel Medline screen. The left panel (left_view_fl) holds a journals list, a search
 * container, or a For You info view, chosen from the intent extras. The right panel
 * (right_view_rl) stacks results, citation and journal-subscription fragments on the back stack.
 * Handler fields passed to the fragments and to the search container receive clicks and push the
 * next fragment through pushFrag, which also records each tag in fragTags. onBackPressed pops
 * fragTags together with the back stack, and getTopFrag finds the newest fragment by its
 * back-stack name. The contextual action mode gets a custom menu and is closed shortly after an
 * item click.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuJournal;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlJournalsFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.view.InAppWebView;

import java.util.Stack;

public class MedlineTabActivity extends UBActivity
        implements MedlSearchFrag.OnFragmentInteractionListener {
    /**
     * Category passed to every pushed fragment as "medlCat" and to the search container; read from
     * the extras in initMedlTabActivity.
     */
    protected MedlineCategory mc = null;
    /**
     * Created only when a search view is placed in the left panel, so it stays null for the
     * journals list and for the For You view without search data.
     */
    protected MedlSearchContainer msc = null;
    /**
     * Tags of right-panel fragments in push order, with the newest on top. pushFrag pushes and
     * onBackPressed pops, so the size follows the back stack depth.
     */
    private Stack<String> fragTags = new Stack<String>();
    /**
     * True when the extras ask for the journal list; that case wins over every other left-panel
     * layout.
     */
    private boolean journals = false;
    /**
     * The journals fragment is added under this tag so that citation views and subscription pages
     * can find it and call initView.
     */
    private static final String MJF_TAG = "MJF_TAG";
    /**
     * True when init put the first content in place; a back press with exactly one stacked tag
     * then finishes the activity instead of emptying the right panel.
     */
    private boolean fragHasBeenPushedOnInit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: init pushes the panels again from the intent extras.
        super.onCreate(null);

        // MedlineTabPrimeActivity instances skip the layout and init done here.
        if (! (this instanceof MedlineTabPrimeActivity)) {
            setContentView(R.layout.medl_tablet_split_view_ll);
            initMedlTabActivity(false);
        }
    }

    /**
     * Builds both panels from the intent extras; primeFtsSearch selects the prime layout and hides
     * the toolbar inside the left-panel view.
     */
    protected void initMedlTabActivity(boolean primeFtsSearch) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // With no extras both panels stay empty and the action bar title is left unchanged.
        if (extras != null) {
            ViewGroup left_view = (ViewGroup) findViewById(R.id.left_view_fl);
            mc = (MedlineCategory) extras.get(IntentExtraField.category.name());
            SearchData sd = extras.getParcelable(IntentExtraField.search_data.name());
            int list_type = extras.getInt(IntentExtraField.medl_cit_list_type.name(), -1);
            String medl_url = extras.getString(IntentExtraField.medl_url.name());
            journals = extras.getBoolean(IntentExtraField.medl_journals.name(), false);
            int mode_ord = extras.getInt(IntentExtraField.mode.name(), MedlCitationFrag.UIMode.citation_view.ordinal());
            // The stored ordinal indexes values() directly, so it must be a valid UIMode ordinal.
            MedlCitationFrag.UIMode med_citation_mode = MedlCitationFrag.UIMode.values()[mode_ord];
            final Button home_b = (Button) findViewById(R.id.home_b);
            if (home_b != null) {
                home_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UBActivity.goHome(MedlineTabActivity.this);
                    }
                });
            }

            Parcelable citPar = extras.getParcelable(IntentExtraField.medline_citation.name());

            // Only used when a search view is inflated; the journals and For You info layouts are
            // fixed.
            int layout_file_int =
                    primeFtsSearch ? R.layout.medl_prime_layout_vf :
                            R.layout.medl_search_activity_rl;

            LayoutInflater li = getLayoutInflater();

            // view holding the search container, if one is shown in the left panel
            ViewGroup search_view = null;

            // Priority of cases: the journals list first, then the For You feed list type,
            // otherwise a search view with an optional citation or results fragment.
            if (journals) {
                ViewGroup medl_tablet_view = (ViewGroup) li.inflate(R.layout.medl_tablet_frag_w_toolbar, null);
                left_view.addView(medl_tablet_view);
                MedlJournalsFrag mjf = new MedlJournalsFrag();
                Bundle args = new Bundle();
                args.putParcelable("medlCat", mc);
                mjf.setArguments(args);
                // commit throws IllegalStateException once the activity state has been saved; it
                // is logged and setup continues.
                try {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.tablet_frag_fl, mjf, MJF_TAG)
                            .commit();
                } catch (IllegalStateException e) {
                    Log.e("jjj", "medline tab activity journals frag: " + e.toString());
                }
                // The handlers are set on the fragment object directly, not through its arguments,
                // so a recreated instance would not have them.
                mjf.setJournalClickHandler(journalClickHandler);
                mjf.setJournalSubsHandler(journalSubsHandler);

                if (primeFtsSearch) { // hide toolbar at top of medl_tablet_view
                    Toolbar toolbar = (Toolbar) medl_tablet_view.findViewById(R.id.toolbar);
                    toolbar.setVisibility(View.GONE);
                }
                // The journals fragment has no back-stack entry and no fragTags tag. After one
                // journal click, fragTags holds one tag, and back then finishes the activity.
                fragHasBeenPushedOnInit = true;
            } else if (MedlResultsFrag.CitListType.foru_feed.ordinal() == list_type) {
                String listTopText = "Results";
                if (sd == null) {
                    ViewGroup medl_tablet_view = (ViewGroup) li.inflate(R.layout.medl_tablet_foru_info, null);
                    left_view.addView(medl_tablet_view);
                    listTopText = "For You";
                } else {
                    search_view = (ViewGroup) li.inflate(layout_file_int, null);
                }
                // If medl_url is null, pushResultsFrag also drops the title and list type, so the
                // list is built from sd alone.
                pushResultsFrag(sd, medl_url, listTopText, MedlResultsFrag.CitListType.foru_feed.ordinal(), null);
                fragHasBeenPushedOnInit = true;
            } else {
                search_view = (ViewGroup) li.inflate(layout_file_int, null);
                // A citation takes precedence over search data; with neither, the right panel
                // starts empty and the flag stays false.
                if (citPar != null) {
                    pushCitationFrag((Citation) citPar, med_citation_mode);
                    fragHasBeenPushedOnInit = true;
                } else if (sd != null) {
                    pushResultsFrag(sd, null, null, 0, null);
                    fragHasBeenPushedOnInit = true;
                }
            }
            if (search_view != null) {
                left_view.addView(search_view);
                msc = new MedlSearchContainer(search_view);
                // setup runs before the search handler is attached, and both happen only after the
                // view is in the left panel.
                msc.setup(MedlineTabActivity.this, getSupportFragmentManager(), mc, primeFtsSearch);
                msc.setSearchButtonHandler(searchButtonHandler);

                if (primeFtsSearch) {
                    // hide toolbar at top of search_view
                    Toolbar toolbar = (Toolbar) search_view.findViewById(R.id.toolbar);
                    toolbar.setVisibility(View.GONE);
                }
            }

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle("");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MedlineActivity.startRoutine(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean updated = false;
        // A note edit started from a citation: the newest tag is taken as that citation fragment.
        // fragTags.peek() throws EmptyStackException if nothing was pushed.
        if (requestCode == MedlCitationFrag.NOTE_REQUEST_CODE) {
            FragmentManager fm = getSupportFragmentManager();
            String fname = fragTags.peek();
            Fragment f = fm.findFragmentByTag(fname);
            if (f != null && f instanceof MedlCitationFrag) {
                ((MedlCitationFrag) f).updateNotes();
                updated = true;
            }
        }
        // Prime views are refreshed and the superclass sees the result only when no citation
        // fragment took the notes update.
        if (!updated) {
            if (msc != null) {
                msc.updatePrimeViews();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itm) {
        switch (itm.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close this activity.
                finish();
                // The Up button closes the whole activity rather than popping one fragment.
                return true;
            case R.id.action_info: {
                String title = "Prime Search Tips";
                String key = "medl_searchtips";
                MedlineActivity.showTipsDialog(MedlineTabActivity.this, mc, title, key);
                return true;
            }
            default:
                return super.onOptionsItemSelected(itm);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.medl_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Every stacked results fragment refreshes its list before any pop, so the list shown
        // after going back reflects current data.
        for (String fname : fragTags) {
            Fragment f = fm.findFragmentByTag(fname);
            if (f != null && f instanceof MedlResultsFrag) {
                ((MedlResultsFrag) f).notifyDataSetChanged();
            }
        }

        // Example: init pushed a citation as "frag0", so fragTags is [frag0]; back finishes the
        // activity instead of popping to an empty right panel.
        if (fragHasBeenPushedOnInit && fragTags.size() == 1) {
            finish();
        } else {
            // Popping fragTags here keeps it in step with the back-stack entry that
            // super.onBackPressed removes.
            if (fragTags.size() > 0) {
                fragTags.pop();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a citation fragment on top reacts, showing its header title in landscape and hiding
        // it in portrait.
        Fragment top_frag = getTopFrag();
        if (top_frag != null && top_frag instanceof MedlCitationFrag) {
            ((MedlCitationFrag) top_frag).showOrHideHeaderTitle(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    @Override // MedlSearchFrag.OnFragmentInteractionListener
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Feed arguments are stored only when feedUrl is non-null. Example: the search button sends
     * (sd, null, null, 0, null), and the fragment gets only medlCat and searchData; a null tag
     * gets an automatic one.
     */
    protected void pushResultsFrag(SearchData sd, String feedUrl, String listTopText, int listType, String tag) {
        MedlResultsFrag mrf = new MedlResultsFrag();
        Bundle args = new Bundle();
        args.putParcelable("medlCat", mc);
        args.putParcelable("searchData", sd);
        if (feedUrl != null) {
            args.putString("feedUrl", feedUrl);
            args.putString("listTopText", listTopText);
            args.putInt("listType", listType);
        }
        mrf.setArguments(args);
        mrf.setListItemClickHandler(resultListItemClickHandler);
        pushFrag(mrf, tag);
    }

    private void pushCitationFrag(Citation cit, MedlCitationFrag.UIMode mode) {
        MedlCitationFrag mcf = new MedlCitationFrag();
        Bundle args = new Bundle();
        args.putParcelable("medlCat", mc);
        args.putParcelable("citation", cit);
        args.putInt("uiModeOrd", mode.ordinal());
        mcf.setArguments(args);
        mcf.setResultsLinkHandler(resultListItemClickHandler);
        // Each intercepted request from the citation view reinitialises the journals fragment, if
        // one was added; returning false leaves the message otherwise unhandled.
        mcf.setInterceptRequestHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                MedlJournalsFrag frag =
                        (MedlJournalsFrag) getSupportFragmentManager().findFragmentByTag(MJF_TAG);
                if (frag != null) {
                    frag.initView(MedlineTabActivity.this);
                }
                return false;
            }
        }));
        pushFrag(mcf, null);
    }

    private final static String JOURNAL_SUB_FRAG_TAG = "JOURNAL_SUB_FRAG_TAG";
    private void pushJournalSubFrag(String url) {
        // give JournalSubFrag same tag and remove existing before trying to push
        FragmentManager fm = getSupportFragmentManager();
        Fragment journalSubFrag = fm.findFragmentByTag(JOURNAL_SUB_FRAG_TAG);
        // The removal is not on the back stack and fragTags keeps its earlier entry, so this tag
        // can appear in fragTags more than once.
        if (journalSubFrag != null) {
            try {
                fm.beginTransaction()
                        .remove(journalSubFrag)
                        .commit();
            } catch (IllegalStateException e) {
                Log.e("jjj", "pushJournalSubFrag in medline tab activity: " + e.toString());
            }

        }

        JournalSubFrag jsf = new JournalSubFrag();
        Bundle args = new Bundle();
        args.putString(JournalSubFrag.PARAM_URL, url);
        jsf.setArguments(args);
        pushFrag(jsf, JOURNAL_SUB_FRAG_TAG);
    }

    /**
     * Adds frag to the right panel under tag, using the same string as the back-stack entry name;
     * getTopFrag depends on that to find the top fragment.
     */
    private void pushFrag(Fragment frag, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (tag == null) {
            // Automatic tags come from the current depth: with two entries on the back stack the
            // new fragment is "frag2".
            tag = "frag" + count;
        }
        try {
            fm.beginTransaction()
                    .add(R.id.right_view_rl, frag, tag)
                    .addToBackStack(tag)
                    .commit();
        } catch (IllegalStateException e) {
            Log.e("jjj", "pushFrag in medline tab activity: " + e.toString());
        }
        // The tag is pushed even when the commit threw.
        fragTags.push(tag);
    }

    /**
     * The action mode whose menu was built here; while it is set, later modes only get their menus
     * cleared.
     */
    private ActionMode curActionMode = null;

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // A long click on the search container's edit text sets this flag; that mode is left
        // untouched and the flag is reset for the next one.
        if (MedlSearchContainer.etLongClicked) {
            MedlSearchContainer.etLongClicked = false;
        } else {
            Menu menu = mode.getMenu();
            if (menu != null) {
                // Default items are cleared first, so a second mode started while one is tracked
                // shows an empty menu.
                menu.clear();
            }

            if (curActionMode == null) {
                curActionMode = mode;

                try {
                    boolean notes_res = UBActivity.hasNotesResource(this);
                    boolean fts = UBActivity.hasFulltextSearch();

                    MenuInflater inflater = new MenuInflater(this);
                    inflater.inflate(R.menu.rec_view_action, menu);

                    // If the inflated menu lacks one of these items, the resulting exception is
                    // caught by the handler below and only logged.
                    MenuItem note_mi = menu.findItem(R.id.action_note);
                    note_mi.setVisible(notes_res);

                    MenuItem search_mi = menu.findItem(R.id.action_fts);
                    search_mi.setVisible(fts);

                    MenuItem glimpse_mi = menu.findItem(R.id.action_glimpse);
                    glimpse_mi.setVisible(false);

                    MenuItem medlsearch_mi = menu.findItem(R.id.action_medlsearch);
                    medlsearch_mi.setVisible(true);
                } catch (Exception e) {
                    Log.e("jjj", "onActionModeStarted() -> " + e.getMessage());
                }
            }

            super.onActionModeStarted(mode);
        }
    }

    /**
     * The click goes to the citation fragment on top, if any. The tracked action mode is then
     * finished 50 ms later on this thread's looper rather than immediately.
     */
    public void onContextualMenuItemClicked(MenuItem itm) {
        Fragment top_frag = getTopFrag();
        if (top_frag != null && top_frag instanceof MedlCitationFrag) {
            MedlCitationFrag mcf = (MedlCitationFrag) top_frag;
            mcf.onContextualMenuItemClicked(itm);
        }

        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (curActionMode != null) {
                    curActionMode.finish();
                }
                return false;
            }
        });
        int delay_ms = 50;
        handler.sendEmptyMessageDelayed(0, delay_ms);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Clearing the field lets the next action mode have its menu built again.
        curActionMode = null;
        super.onActionModeFinished(mode);
    }

    // returns the fragment whose tag is the name of the top back stack entry, or null
    private Fragment getTopFrag() {
        // Works because pushFrag names every back-stack entry with the fragment's tag; an entry
        // named differently yields null.
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        Fragment f = null;
        if (count > 0) {
            FragmentManager.BackStackEntry be = fm.getBackStackEntryAt(count - 1);
            String fname = be.getName();
            f = fm.findFragmentByTag(fname);
        }
        return f;
    }

    //---------------------------------------------------------------------
    // listeners
    //---------------------------------------------------------------------

    // listen for search button click by the search frag
    private Handler searchButtonHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // message.obj must be SearchData; each search pushes a new plain results fragment.
            SearchData sd = (SearchData) message.obj;
            pushResultsFrag(sd, null, null, 0, null);
            return false;
        }
    });

    // listen for clicks on list items in MedlResultsFrag
    private Handler resultListItemClickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Used by results lists and by citation result links. SearchData opens another results
            // list, a Citation opens with the UIMode ordinal in arg1, and other objects are
            // ignored.
            Object objVal = message.obj;
            if (objVal instanceof SearchData) {
                SearchData newSearchData = (SearchData) objVal;
                pushResultsFrag(newSearchData, null, null, 0, null);
            } else if (objVal instanceof Citation) {
                Citation cit = (Citation) objVal;
                int mode_ord = message.arg1;
                pushCitationFrag(cit, MedlCitationFrag.UIMode.values()[mode_ord]);
            }
            return false;
        }
    });

    // listen for clicks on journal titles (push list of its articles)
    private Handler journalClickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bundle bundle = message.getData();
            // The bundle must hold "foruJournal"; the feed URL and the journal name become the
            // article list source and its title.
            ForuJournal foruJournal = bundle.getParcelable("foruJournal");
            Context context = getApplicationContext();
            String url = foruJournal.getFeedUrl(context);
            String listTitle = foruJournal.getString("name");
            pushResultsFrag(null, url, listTitle, MedlResultsFrag.CitListType.journal_article_list.ordinal(), null);
            return false;
        }
    });

    // listen for clicks on journal subscribe link (push details page)
    private Handler journalSubsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // message.obj must be the subscription page URL string.
            String url = (String) message.obj;
            pushJournalSubFrag(url);
            return false;
        }
    });

    //---------------------------------------------------------------------
    // public util classes
    //---------------------------------------------------------------------

    public static class JournalSubFrag extends Fragment {
        /**
         * A public no-argument constructor lets the framework recreate the fragment; the URL comes
         * only from its arguments.
         */
        public JournalSubFrag() {

        }

        public static final String PARAM_URL = "url";
        private String url;

        /**
         * url stays null when no arguments were set.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                url = args.getString(PARAM_URL);

            }
        }

        /**
         * Shows url in an InAppWebView. Each link it reports reinitialises the journals fragment
         * found by MJF_TAG in the same fragment manager.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = getActivity();
            InAppWebView wv = new InAppWebView(context, url);
            wv.setLinkHandler(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    MedlJournalsFrag frag =
                            (MedlJournalsFrag) getFragmentManager().findFragmentByTag(MJF_TAG);
                    if (frag != null) {
                        frag.initView(getActivity());
                    }
                    return false;
                }
            }));

            return wv.getView();
        }
    }
}
