/*
 * Drives the MEDLINE screens under Robolectric. Each test signs in, then opens a screen through
 * UBActivity.openMedlineActivity or from the main screen. The intent that the host activity
 * started for a result is taken from its shadow, and the activity class it names is built from it.
 * Helpers type a search, click list rows and press back, and call Host.idle after each action
 * before the screen text is read. Tests with the sw600dp qualifier get the tablet layout and
 * MedlineTabActivity, while the others get MedlineActivity, so results, citations and back presses
 * differ by layout.
 */
package com.quanetix.android.medline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.MedlineActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.MedlineTabPrimeActivity;
import com.quanetix.android.IndexTest;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.SyncMainScreenTest;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import stubs.Host;

/** MEDLINE screens through UBActivity.openMedlineActivity, as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class MedlineTest {
	/**
	 * The application context that every test signs in with and reads its profile through.
	 */
	private Context c;
	/**
	 * The activity whose started intents started() reads. Some tests replace it, with
	 * MainActivity, so that the right shadow is read.
	 */
	private UBActivity host;

	/**
	 * The order matters: key K7 is signed in before ForuProfile.resetInstance drops any profile
	 * built earlier, and only then is the host activity built.
	 */
	@Before
	public void signedIn() throws Exception {
		Host.prepare();
		c = RuntimeEnvironment.getApplication();
		IndexTest.signIn(c, "K7");
		ForuProfile.resetInstance();
		host = Robolectric.buildActivity(MedlineTabActivity.class).setup().get();
	}

	private MedlineTabActivity open(MedlineCategory mc, MedlineDBSavable savable) throws Exception {
		UBActivity.openMedlineActivity(host, mc, savable);
		return started();
	}

	/**
	 * Reads the next intent started for a result, which must use request code 0. It builds the
	 * class the intent names, so the phone or tablet subclass is what gets tested. asSubclass
	 * throws if that class is not a MedlineTabActivity.
	 */
	private MedlineTabActivity started() throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(0, r.requestCode);
		Class<? extends MedlineTabActivity> cls = Class.forName(r.intent.getComponent().getClassName()).asSubclass(MedlineTabActivity.class);
		MedlineTabActivity a = Robolectric.buildActivity(cls, r.intent).setup().get();
		Host.idle(2000);
		return a;
	}

	/**
	 * Returns null when no fragment has that tag, which the back-press assertions rely on.
	 */
	private static Fragment frag(MedlineTabActivity a, String tag) {
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Throws if the tagged fragment is missing or has no view yet.
	 */
	private static ListView list(MedlineTabActivity a, String tag, int id) {
		return (ListView) frag(a, tag).getView().findViewById(id);
	}

	/**
	 * Sets the terms field and clicks the search button, as a user would, then calls Host.idle
	 * before the results are read.
	 */
	private static void search(Activity a, String terms) {
		((EditText) a.findViewById(R.id.medl_terms_et)).setText(terms);
		a.findViewById(R.id.medl_search_b).performClick();
		Host.idle(2000);
	}

	private static void back(Activity a) {
		a.onBackPressed();
		Host.idle(500);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletSearchOpensCitationAndBackPops() throws Exception {
		MedlineTabActivity a = open(new MedlineCategory(c), null);
		assertEquals(MedlineTabActivity.class, a.getClass());
		search(a, "heart failure");
		// Each search word appears joined by AND in the results header, followed by the article
		// count.
		assertTrue(Host.screenText(a).contains("heart AND failure: 3 articles"));
		// On a tablet, a click on a result adds the citation as a second fragment, frag1, beside
		// the results list.
		shadowOf(list(a, "frag0", R.id.medl_results_lv)).performItemClick(0);
		Host.idle(500);
		String shown = Host.screenText(a);
		assertTrue(shown.contains("Early beta-blocker titration in heart failure\nLee K, Moreno A"));
		assertTrue(shown.contains("In 412 patients"));
		// The first back press removes only the citation. The second removes the results but
		// leaves the activity open, so only the home button finishes it, with go_home set to
		// "true".
		back(a);
		assertNull(frag(a, "frag1"));
		assertNotNull(frag(a, "frag0"));
		back(a);
		assertNull(frag(a, "frag0"));
		assertFalse(a.isFinishing());
		a.findViewById(R.id.home_b).performClick();
		assertTrue(a.isFinishing());
		assertEquals("true", shadowOf(a).getResultIntent().getStringExtra(IntentExtraField.go_home.name()));
	}

	@Test
	public void phoneShowsOnePanelAndPagesResults() throws Exception {
		MedlineTabActivity a = open(new MedlineCategory(c), null);
		assertEquals(MedlineActivity.class, a.getClass());
		View left = a.findViewById(R.id.left_view_fl);
		search(a, "patients");
		// On a phone the left panel is hidden while the results are shown, and back shows it
		// again.
		assertEquals(View.GONE, left.getVisibility());
		ListView lv = list(a, "frag0", R.id.medl_results_lv);
		// The list holds one page of results plus one footer row. A click on the footer, at index
		// PAGE_SIZE, loads the rest, leaving 11 rows and no footer.
		assertEquals(MedlResultsFrag.PAGE_SIZE + 1, lv.getCount());
		shadowOf(lv).performItemClick(MedlResultsFrag.PAGE_SIZE);
		Host.idle(2000);
		assertEquals(11, lv.getCount());
		assertEquals(0, lv.getFooterViewsCount());
		back(a);
		assertEquals(View.VISIBLE, left.getVisibility());
	}

	/** A synced key's main screen: a tap on its Journals entry (a tablet's tile, a phone's row) shows the journals, a tap on one its articles. */
	private MedlineTabActivity journalsFromMainScreen(String key) throws Exception {
		// Seeds the given key with titles 101 and 102, then builds MainActivity as the new host,
		// so that started() reads the intent it starts.
		SyncMainScreenTest.seed(key, 101, 102);
		host = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle(4000);
		// The Journals entry is tile 3 in the tablet grid but row 4 in the phone list. The tile's
		// holder is created and bound by hand rather than taken from a laid-out RecyclerView.
		if (UBActivity.getTabMode()) {
			RecyclerView.Adapter<?> tiles = ((RecyclerView) host.findViewById(R.id.main_rv)).getAdapter();
			RecyclerView.ViewHolder tile = tiles.createViewHolder(host.findViewById(R.id.main_rv), 0);
			((RecyclerView.Adapter<RecyclerView.ViewHolder>) tiles).bindViewHolder(tile, 3);
			tile.itemView.performClick();
		} else {
			ListView lv = host.findViewById(R.id.cats_lv);
			lv.performItemClick(lv.getAdapter().getView(4, null, lv), 4, 4);
		}
		Host.idle(500);
		MedlineTabActivity a = started();
		String shown = Host.screenText(a);
		assertTrue(shown.contains("Journal of Cardiac Medicine  (following)"));
		assertTrue(shown.contains("Pediatric Respiratory Insights\n"));
		// Row 1 of the journals list is Pediatric Respiratory Insights. Its click replaces the
		// list with that journal's articles.
		shadowOf(list(a, "MJF_TAG", R.id.medl_journals_lv)).performItemClick(1);
		Host.idle(2000);
		assertTrue(Host.screenText(a).contains("Pediatric Respiratory Insights: 4 articles"));
		return a;
	}

	@Test
	public void phoneJournalsFromMainScreen() throws Exception {
		assertEquals(MedlineActivity.class, journalsFromMainScreen("K7").getClass());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void journalsListArticlesAndFollowPage() throws Exception {
		MedlineTabActivity a = journalsFromMainScreen("K7-follows"); // the follow below stays with this key
		frag(a, "MJF_TAG").getView().findViewById(R.id.medl_subs_tv).performClick();
		Host.idle(500);
		// The subscribe fragment's root view is the WebView itself. Its last loaded URL shows
		// which profile page it opened.
		WebView wv = (WebView) frag(a, "JOURNAL_SUB_FRAG_TAG").getView();
		assertEquals(ForuProfile.apiUrl(c, "subscribe"), shadowOf(wv).getLastLoadedUrl());
		// A follow link on that page is given to the WebView client directly. Afterwards the
		// journals list marks the journal as followed.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, ForuProfile.apiUrl(c, "subscribe") + "&journal=pri&follow=1");
		Host.idle(2000);
		assertTrue(Host.screenText(a).contains("Pediatric Respiratory Insights  (following)"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void forYouFeedClearsBadgeAndSavedSearchFeedUrl() throws Exception {
		// A one-element array, because the anonymous listener can only write to an effectively
		// final variable. It holds the last change type heard, -1 before any.
		final int[] heard = { -1 };
		ForuProfile fp = ForuProfile.getInstance(c);
		fp.addListener("t", new ForuProfile.ForuProfileChangedListener() {
			public void onForuProfileChanged(int type, int id) {
				heard[0] = type;
			}
		});
		fp.load(c);
		Host.idle(2000);
		// Loading the profile reports CHANGE_PROFILE and marks the timeline as updated.
		assertEquals(ForuProfile.CHANGE_PROFILE, heard[0]);
		assertTrue(fp.isTimelineUpdated());
		UBActivity.openMedlineActivity(host, new ForuCategory("For You", ForuCategory.ForuCatType.foru_feed), null);
		// The flag is cleared, and CHANGE_TIMELINE is reported, by openMedlineActivity itself,
		// before the feed screen is even built.
		assertFalse(fp.isTimelineUpdated());
		assertEquals(ForuProfile.CHANGE_TIMELINE, heard[0]);
		MedlineTabActivity a = started();
		assertTrue(Host.screenText(a).contains("For You: 7 articles"));

		// A search with no saved feed gives a null URL.
		assertNull(fp.getSavedSearchFeedUrl(c, new SearchData("asthma", null)));

		// The open-feed setting is consumed by initForu: it is reset to false, and a results
		// screen for foru_feed is started with the profile's feed URL.
		PropsLoader.getProperties(c).setOpenForuFeed(true, c);
		host.initForu(null, host);
		assertFalse(PropsLoader.getProperties(c).getOpenForuFeed());
		Intent i = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(MedlResultsFrag.CitListType.foru_feed.ordinal(), i.getIntExtra(IntentExtraField.medl_cit_list_type.name(), -1));
		assertEquals(fp.getFeedUrl(c), i.getStringExtra(IntentExtraField.medl_url.name()));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void citationTextActionsAndTips() throws Exception {
		// The first citation of a search is passed as the savable, so the screen opens on that
		// citation rather than on a search form.
		MedlineTabActivity a = open(new MedlineCategory(c), null);
		search(a, "spacer");
		Citation cit = (Citation) list(a, "frag0", R.id.medl_results_lv).getItemAtPosition(0);
		UBActivity.openMedlineActivity(host, new MedlineCategory(c), cit);
		a = started();
		// recreated from its saved state: one citation panel, as before
		a = Robolectric.buildActivity(MedlineTabActivity.class, a.getIntent()).setup().recreate().get();
		// Recreation must not add a second citation fragment, so exactly one remains.
		assertEquals(1, a.getSupportFragmentManager().getFragments().size());
		TextView abs = (TextView) frag(a, "frag0").getView().findViewById(R.id.medl_cit_abstract_tv);
		assertTrue(abs.getText().toString().startsWith("Teaching spacer use"));
		// The abstract starts with "Teaching spacer use", and "Teaching " is 9 characters, so
		// selecting 9 to 19 picks the 10 characters "spacer use".
		Selection.setSelection((Spannable) abs.getText(), 9, 19);
		// Searching on the selection quotes it as a phrase, as the header "\"spacer use\": 1
		// articles" shows.
		a.onContextualMenuItemClicked(new RoboMenuItem(R.id.action_medlsearch));
		Host.idle(2000);
		assertTrue(Host.screenText(a).contains("\"spacer use\": 1 articles"));

		shadowOf(a).clickMenuItem(R.id.action_info);
		assertTrue(Host.screenText(a).contains("Prime Search Tips"));
		assertTrue(Host.screenText(a).contains("An author narrows the search"));

		back(a);
		back(a);
		// After two back presses the activity is finishing.
		assertTrue(a.isFinishing());
	}

	/** A note on a citation, written from its selected text, is kept and shown with the citation. */
	@Test
	@Config(qualifiers = "sw600dp")
	public void citationNoteIsKeptAndShown() throws Exception {
		MedlineTabActivity a = open(new MedlineCategory(c), null);
		search(a, "spacer");
		shadowOf(list(a, "frag0", R.id.medl_results_lv)).performItemClick(0);
		Host.idle(500);
		TextView abs = frag(a, "frag1").getView().findViewById(R.id.medl_cit_abstract_tv);
		// The same 9 to 19 selection of the abstract, "spacer use", becomes the starting text of
		// the note.
		Selection.setSelection((Spannable) abs.getText(), 9, 19);
		a.onContextualMenuItemClicked(new RoboMenuItem(R.id.action_note));
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		NotesActivity n = Robolectric.buildActivity(NotesActivity.class, started.intent).setup().get();
		EditText et = n.findViewById(R.id.notes_et);
		assertEquals("spacer use", et.getText().toString());
		et.append(" at home");
		n.findViewById(R.id.notes_save_b).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
		// Robolectric does not route the NotesActivity result back by itself, so it is handed to
		// the citation screen here, which then shows the saved note.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(Host.screenText(a).contains("spacer use at home"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void medlineAppOpensPrimeSearchAtOnceAndItsReturnRestarts() throws Exception {
		// With medl_app set to "true", MainActivity opens the prime search screen as soon as it is
		// set up. The finally block sets it back to "false" even when an assertion fails.
		c.getApplicationInfo().metaData.putString("medl_app", "true");
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			host = main;
			// peek leaves the intent queued, so started() can still take it, while this copy is
			// used later to send back the result.
			Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
			MedlineTabActivity a = started();
			assertEquals(MedlineTabPrimeActivity.class, a.getClass());
			View panel = ((ViewGroup) a.findViewById(R.id.left_view_fl)).getChildAt(0);
			assertEquals(View.GONE, panel.findViewById(R.id.toolbar).getVisibility());
			ViewGroup saved = (ViewGroup) a.findViewById(R.id.medl_saved_ll);
			// A click on the first saved search runs it.
			saved.getChildAt(0).performClick();
			Host.idle(2000);
			assertTrue(Host.screenText(a).contains("asthma AND children: 3 articles"));
			// A result carrying reset_app makes MainActivity finish and start a new MainActivity.
			shadowOf(main).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra(IntentExtraField.reset_app.name(), "yes"));
			assertTrue(main.isFinishing());
			assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		} finally {
			c.getApplicationInfo().metaData.putString("medl_app", "false");
		}
	}

	@Test
	public void searchTermsMakeTheQuery() {
		// Worked example: the author " Lee K " is trimmed and tagged as "Lee K[au]", then joined
		// to the terms with AND.
		assertEquals("\"heart failure\" AND beta AND Lee K[au]", new SearchData("\"heart failure\" AND beta", " Lee K ").getQuery());
		// Terms holding nothing but AND and spaces give an empty query.
		assertEquals("", new SearchData(" AND ", null).getQuery());
	}
}
