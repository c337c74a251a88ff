/*
 * Drives the search UI end to end under Robolectric. Before each test, seed signs in and installs
 * titles 101 and 102 through IndexTest. Each test then types into search_et, lets Host.idle run
 * the search work the text change queued, and reads the result list back through its adapter. The
 * helpers type, touch and tap each idle after acting, so assertions see settled rows, and any
 * activity a tap started can be read from the shadow. The cases cover index search, sub-index
 * pages, full-text suggestions and hits, voice input in the sw600dp dialog, searches started from
 * a record, ranking rules, and a search thread blocked on the CategoriesDB lock.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.TitleDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.search.FTSearch;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.view.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.Host;

/** Search through SearchView as the phone screen (SearchActivity) and the tablet dialog host it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Application context, set again before each test; used for string resources, title databases
	 * and the favorites lookup.
	 */
	private Context c;

	@Before
	public void seed() throws Exception {
		// Host.prepare runs first, so the host is ready before IndexTest.signIn and
		// IndexTest.titles write the key and the title databases that the searches below read.
		Host.prepare();
		c = RuntimeEnvironment.getApplication();
		IndexTest.signIn(c, "K5");
		IndexTest.titles(c, 101, 102);
	}

	/**
	 * Setting the text fires the search view's text handling. Idling up to 3000 ms then lets the
	 * search queued by that change post its rows before a caller reads the list.
	 */
	private static void type(View root, String text) {
		((EditText) root.findViewById(R.id.search_et)).setText(text);
		Host.idle(3000);
	}

	private static ListView list(View root) {
		return root.findViewById(R.id.search_lv);
	}

	/** The rows' names: entries, suggestions, or the titles of full-text hits. */
	private static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// Rows are joined with a bar; for example, rows Simvastatin and Sitagliptin give
		// "Simvastatin|Sitagliptin". A SearchResult contributes its title and any other item its
		// toString, so the same helper reads index entries, suggestion strings and full-text hits.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			sb.append(i > 0 ? "|" : "").append(o instanceof SearchResult ? ((SearchResult) o).getTitle() : o);
		}
		return sb.toString();
	}

	private static void touch(View v) {
		// Dispatches a single ACTION_DOWN at (0,0), which is enough for the tab views in these
		// tests to switch tabs.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Host.idle(3000);
	}

	/** Taps row i; returns the record screen started for the hit. */
	private static IntentForResult tap(Activity a, ListView lv, int i) {
		// Clicks with a null view, then idles so the click handler can start its activity. The
		// next started-for-result entry is taken from the shadow, which is null if the tap started
		// nothing for a result.
		lv.performItemClick(null, i, i);
		Host.idle(2000);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static Record record(IntentForResult started) {
		// The record travels as a Parcelable extra keyed by the name of
		// UBActivity.IntentExtraField.record.
		return started.intent.getParcelableExtra(UBActivity.IntentExtraField.record.name());
	}

	@Test
	public void indexSearchOpensRecordOrSaysNoHit() {
		// The search menu action starts SearchActivity for a result, and that intent is replayed
		// into a built SearchActivity so it runs with the extras the main screen passes.
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle(3000);
		shadowOf(m).clickMenuItem(R.id.action_search);
		Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
		View root = a.getWindow().getDecorView();
		type(root, "warf");
		assertEquals("Warfarin", rows(list(root)));
		// The visible row text shows the entry name, a newline, then the name of the title that
		// holds it.
		assertTrue(Host.screenText(a).contains("Warfarin\nPocket Drug Guide: Drugs A-Z"));
		IntentForResult started = tap(a, list(root), 0);
		assertEquals(RecordActivity.class.getName(), started.intent.getComponent().getClassName());
		// Tapping the Warfarin row opens RecordActivity with record 101068 in the extra.
		assertEquals(101068, record(started).getRecId());

		// Typing again replaces the query in the same activity; the quiz row starts ExamActivity
		// instead of a record screen.
		type(root, "quiz");
		started = tap(a, list(root), 0);
		assertEquals(ExamActivity.class.getName(), started.intent.getComponent().getClassName());

		// A query that matches nothing shows search_message_tv, whose text begins with the
		// no_search_results string followed directly by the query.
		type(root, "zzq");
		TextView msg = root.findViewById(R.id.search_message_tv);
		assertEquals(View.VISIBLE, msg.getVisibility());
		assertTrue(msg.getText().toString().startsWith(c.getString(R.string.no_search_results) + "zzq"));
	}

	@Test
	public void subIndexHitOpensAPageThatLeadsBack() {
		// a back row (id -1) at the end of the sub-index
		SQLiteDatabase db = SQLiteDatabase.openDatabase(TitleDB.getFile(c, 101).getPath(), null, 0);
		// Writes straight into title 101's entries table at pos 99 of list 3 with rec_id -1, and
		// closes the database before the activity opens it.
		db.execSQL("INSERT INTO entries (list_id, pos, name, rec_id, catind_type, sub_list) VALUES (3, 99, 'Back', -1, 0, 0)");
		db.close();
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		type(root, "antib");
		// The flipper's first child is the results list; choosing a sub-index hit pushes a second
		// page onto it.
		ViewFlipper vf = root.findViewById(R.id.search_vf);
		list(root).performItemClick(null, 0, 0);
		Host.idle(2000);
		assertEquals(2, vf.getChildCount());
		View page = vf.getCurrentView();
		assertEquals("Antibiotics", ((TextView) page.findViewById(R.id.sub_index_tv)).getText().toString());
		ListView sub = page.findViewById(R.id.lv);
		assertTrue(rows(sub).startsWith("Amoxicillin|Azithromycin"));
		// Row 1 of the sub-list, Azithromycin, opens record 101009.
		assertEquals(101009, record(tap(a, sub, 1)).getRecId());
		// Clicking the last row, the inserted back row, pops the page with no idle needed, leaving
		// only the results list.
		sub.performItemClick(null, sub.getCount() - 1, 0);
		assertEquals(1, vf.getChildCount());
		// After reopening the sub-index, a click on its header sub_index_rl is the other way back
		// to one child.
		list(root).performItemClick(null, 0, 0);
		Host.idle(2000);
		vf.getCurrentView().findViewById(R.id.sub_index_rl).performClick();
		assertEquals(1, vf.getChildCount());
	}

	@Test
	public void fulltextSearchSuggestionsAndNoResults() {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		// The full-text tab is chosen before typing, so the text drives suggestions rather than
		// index entries.
		touch(root.findViewById(R.id.fulltextTab));
		type(root, "patient pre");
		// Suggestions keep the earlier whole word and complete only the last, partial word: "pre"
		// becomes prednisone or pressure.
		assertEquals("patient prednisone|patient pressure", rows(list(root)));
		// Choosing suggestion 1 runs the full-text search for "patient pressure"; the list then
		// holds hits, and the first hit opens record 102010.
		list(root).performItemClick(null, 1, 1);
		Host.idle(3000);
		IntentForResult started = tap(a, list(root), 0);
		assertEquals(102010, record(started).getRecId());

		// Text typed on the index tab carries over to the full-text tab. For "potass", the list
		// leads with the no_results string and then offers the suggestion potassium.
		touch(root.findViewById(R.id.indexTab));
		type(root, "potass");
		touch(root.findViewById(R.id.fulltextTab));
		assertEquals(c.getString(R.string.no_results) + "|potassium", rows(list(root)));
		list(root).performItemClick(null, 1, 1);
		Host.idle(3000);
		// Choosing that suggestion runs the search and lists 11 hits.
		assertEquals(11, list(root).getAdapter().getCount());
		assertTrue(rows(list(root)).startsWith("Amlodipine|Atenolol|"));

		touch(root.findViewById(R.id.indexTab));
		type(root, "check liver");
		((EditText) root.findViewById(R.id.search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.idle(3000);
		assertEquals("Atorvastatin|Ezetimibe|Rosuvastatin|Simvastatin", rows(list(root)));
		assertEquals(1, ((SearchView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getCurTabIndex());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void voiceSearchInTheTabletDialog() {
		// With the sw600dp qualifier, the search action shows a dialog instead of starting
		// SearchActivity, so rows are read from the dialog's window and results go to the main
		// activity.
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle(3000);
		shadowOf(m).clickMenuItem(R.id.action_search);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.search_voice_btn).performClick();
		// The voice button starts speech recognition for a result from the main activity with
		// request code 15589; receiveResult hands the spoken word back, which fills the dialog's
		// query and runs it.
		IntentForResult voice = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(15589, voice.requestCode);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
		ArrayList<String> words = new ArrayList<>();
		words.add("warfarin");
		shadowOf(m).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
		Host.idle(3000);
		View root = d.getWindow().getDecorView();
		assertEquals("Warfarin", rows(list(root)));
		// On tablets a hit opens IndexAndRecActivity rather than RecordActivity.
		assertEquals(IndexAndRecActivity.class.getName(), tap(m, list(root), 0).intent.getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void searchFromARecordOnTablet() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle(3000);
		shadowOf(m).clickMenuItem(R.id.action_search);
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		type(root, "warf");
		IntentForResult started = tap(m, list(root), 0);
		// The hit's intent is replayed into IndexAndRecActivity, and its favorite action marks the
		// record carried in that intent, as checked through SyncFavorites.
		IndexAndRecActivity rec = Robolectric.buildActivity(IndexAndRecActivity.class, started.intent).setup().get();
		shadowOf(rec).getOptionsMenu().performIdentifierAction(R.id.action_favorite, 0); // the pane's record, as on phones
		assertTrue(SyncFavorites.getSyncFavorites(c).isFavorite(record(started)));
		// Choosing full-text search for potassium finishes the record screen with a result.
		// Passing that result to the main activity reopens the search dialog with the query filled
		// in and 11 hits listed.
		IndexTest.choose(rec, R.id.action_fts, "potassium");
		assertTrue(rec.isFinishing());
		shadowOf(m).receiveResult(started.intent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		Host.idle(3000);
		root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(11, list(root).getAdapter().getCount());
		assertEquals("potassium", ((EditText) root.findViewById(R.id.search_et)).getText().toString());
	}

	@Test
	public void searchFromARecordOnPhone() {
		// On phones, the record screen starts SearchActivity for a result; that intent, replayed,
		// runs the potassium search as the activity starts.
		RecordActivity rec = Robolectric.buildActivity(RecordActivity.class, new Intent().putExtra("record", IndexTest.record(101068))).setup().get();
		IndexTest.choose(rec, R.id.action_fts, "potassium");
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, shadowOf(rec).getNextStartedActivityForResult().intent).setup().get();
		Host.idle(3000);
		assertTrue(rows(list(a.getWindow().getDecorView())).startsWith("Amlodipine|"));
	}

	@Test
	public void rulesBucketOrderWholeWordsLastWordSuggestions() {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		type(root, "si");
		// Index matches for "si" come in buckets. Names that start with the text come first
		// (Simvastatin, Sitagliptin), then a name with a later word starting with it (Vital
		// Signs), then names that contain it mid-word (Analgesics, Dressing Changes, Lisinopril).
		assertEquals("Simvastatin|Sitagliptin|Vital Signs|Analgesics|Dressing Changes|Lisinopril", rows(list(root)));

		ArrayList<ContentCategory> cats = CategoriesDB.getCategoriesDB(c).getFTSCategories(c);
		// FTSearch is called directly on the full-text categories. Mixed case and a double space
		// still match both words (13 hits), while "ressure", a fragment from inside a word, finds
		// nothing.
		FTSearch fts = new FTSearch();
		assertEquals(13, fts.multiSearch(c, cats, "Pressure  BLOOD").size());
		assertEquals(0, fts.multiSearch(c, cats, "ressure").size());
	}

	@Test
	public void busyThreadRerunsWithTheChangedText() throws Exception {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		touch(root.findViewById(R.id.fulltextTab));
		EditText et = root.findViewById(R.id.search_et);
		// the suggestion thread waits for CategoriesDB while the text changes under it
		synchronized (CategoriesDB.class) {
			// Holding the CategoriesDB class lock keeps the suggestion work started for "blood"
			// from reading categories, and the second text arrives while it waits.
			et.setText("blood");
			// The sleep gives that work time to start and block on the lock before the text
			// changes.
			Thread.sleep(500);
			et.setText("check liv");
		}
		// Once the lock is released, only suggestions for the latest text are listed: the blocked
		// run picks up "check liv" instead of posting results for "blood".
		Host.idle(3000);
		assertEquals("check liver", rows(list(root)));
	}
}
