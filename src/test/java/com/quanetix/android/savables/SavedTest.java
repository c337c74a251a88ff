/*
 * Checks favorites, history and notes from the record screen, the saved-item screens and the sync.
 * setUp signs in with a key made from System.nanoTime, so no test shares saved items with another.
 * It then prepares title 101 and takes the SyncFavorites instance. Records are shown with show and
 * lists are opened with open. Results are compared as titles joined by spaces. The last two tests
 * call SavedItems.merge directly, and run a sync after deleting the local files.
 */
package com.quanetix.android.savables;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.IndexTest;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import stubs.Host;

/** Favorites, history and notes: from the record screen, the saved screens and the sync (the tablet panel: SyncMainScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class SavedTest {
	private Activity act;
	private SyncFavorites sf;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		act = Robolectric.buildActivity(Activity.class).setup().get();
		IndexTest.signIn(act, "K" + System.nanoTime());
		IndexTest.titles(act, 101);
		sf = SyncFavorites.getSyncFavorites(act);
	}

	/**
	 * Joins each item's "title" with single spaces in list order. optString gives "" for an item
	 * without a title.
	 */
	private static String titles(ArrayList<org.json.JSONObject> items) {
		StringBuilder sb = new StringBuilder();
		for (org.json.JSONObject o : items) sb.append(o.optString("title")).append(' ');
		return sb.toString().trim();
	}

	/**
	 * openFavoritesActivity starts SavedItemActivity with a plain startActivity. The history and
	 * notes flags choose which list it shows.
	 */
	private SavedItemActivity open(boolean history, boolean notes) {
		UBActivity.openFavoritesActivity(act, history, notes);
		Intent i = shadowOf(act).getNextStartedActivity();
		return Robolectric.buildActivity(SavedItemActivity.class, i).setup().get();
	}

	/** The record screen, as an index entry or a saved item opens it. */
	private RecordActivity show(int id) {
		return Robolectric.buildActivity(RecordActivity.class, new Intent(act, RecordActivity.class).putExtra("record", IndexTest.record(id))).setup().get();
	}

	private static void menu(Activity a, int item) {
		// Runs the menu item's action by id without opening the menu.
		shadowOf(a).getOptionsMenu().performIdentifierAction(item, 0);
	}

	@Test
	public void recordScreenKeepsHistoryAndFavorite() {
		RecordActivity a = show(101002);
		RecordActivity b = show(101003);
		show(101002);
		// Records 101002, 101003 and 101002 were viewed. The revisit moves Albuterol to the front
		// instead of adding a second entry.
		assertEquals("Albuterol Amlodipine", titles(sf.getHistory())); // newest first, once per record
		assertTrue(Host.screenText(open(true, false)).contains("Albuterol\nAmlodipine"));
		// Favorite toggles: a on, b on, a off leaves only Amlodipine. Turning a on again checks
		// the menu item and puts Albuterol first.
		menu(a, R.id.action_favorite);
		menu(b, R.id.action_favorite);
		menu(a, R.id.action_favorite);
		assertFalse(sf.isFavorite(IndexTest.record(101002)));
		assertEquals("Amlodipine", titles(sf.getFavorites()));
		menu(a, R.id.action_favorite);
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_favorite).isChecked());
		assertEquals("Albuterol Amlodipine", titles(sf.getFavorites()));
	}

	@Test
	public void favoritesScreenOpensRecordsAndKeepsFilter() {
		for (int id : new int[] { 101002, 101006, 101003 }) sf.setFavorite(IndexTest.record(id), true);
		SavedItemActivity s = open(false, false);
		// Favorites are listed newest first, the reverse of the order they were added in.
		assertTrue(Host.screenText(s).contains("Amlodipine\nAspirin\nAlbuterol"));
		RecyclerView rv = s.findViewById(R.id.saved_filter_rv);
		// Filter position 1 is ALL_ALPHA. It is stored as the sticky filter, so the screen opened
		// next lists alphabetically.
		rv.findViewHolderForAdapterPosition(1).itemView.performClick();
		Host.idle(500);
		assertEquals(FavoritesFilterRecyclerAdapter.FilterType.ALL_ALPHA, PropsLoader.getProperties(act).getFavoritesStickyFilter());
		s = open(false, false);
		assertTrue(Host.screenText(s).contains("Albuterol\nAmlodipine\nAspirin"));
		ListView lv = s.findViewById(R.id.saved_lv);
		// In the alphabetical list, row 1 is Amlodipine, which opens RecordActivity for a result.
		shadowOf(lv).performItemClick(1);
		Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(RecordActivity.class.getName(), i.getComponent().getClassName());
		RecordActivity r = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		assertEquals("Amlodipine", r.getTitle());
		// the record screen's result (here a buy link's) goes on to the caller, as from an index
		((RecordViewClient) shadowOf(IndexTest.page(r)).getWebViewClient()).shouldOverrideUrlLoading(IndexTest.page(r), "iap://buy/db?cqhlil.sub.annual");
		Host.idle(300);
		// The record screen's result code and intent are handed to the saved screen, which
		// finishes with result code 1.
		shadowOf(s).receiveResult(i, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertTrue(s.isFinishing());
		assertEquals(1, shadowOf(s).getResultCode());
	}

	@Test
	public void noteFromSelectedTextIsKeptAndListed() {
		RecordActivity a = show(101006);
		// Selects "low dose" in the record and chooses Note, which starts NotesActivity with that
		// text.
		IndexTest.choose(a, R.id.action_note, "low dose");
		NotesActivity n = Robolectric.buildActivity(NotesActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		EditText et = n.findViewById(R.id.notes_et);
		assertEquals("low dose", et.getText().toString());
		et.append(" daily");
		n.findViewById(R.id.notes_save_b).performClick();
		assertEquals("low dose daily", NotesDB.getInstance(act).getNote(101006));
		menu(a, R.id.action_note); // the options menu's Note: the note as kept
		n = Robolectric.buildActivity(NotesActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("low dose daily", ((EditText) n.findViewById(R.id.notes_et)).getText().toString());
		SavedItemActivity s = open(false, true);
		assertTrue(Host.screenText(s).contains("Aspirin\nlow dose daily"));
		ListView lv = s.findViewById(R.id.saved_lv);
		// A long click on the first note's row opens a dialog, and its item 1 deletes the note,
		// leaving the empty-list text.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		Host.idle(300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.idle(300);
		assertNull(NotesDB.getInstance(act).getNote(101006));
		assertTrue(Host.screenText(s).contains(act.getString(R.string.saved_empty)));
	}

	@Test
	public void mergeKeepsTheLaterItemPerRecord() throws Exception {
		// Worked example: for rec 1, the server's time 200 beats the local 100, so "a2" is kept.
		// For rec 2, the local deletion at 300 beats the server's 200. Rec 3 exists only on the
		// server. The result lists them by time, newest first: 300, 200, 50.
		JSONArray local = new JSONArray("[{rec:1,time:100,title:a},{rec:2,time:300,deleted:true}]");
		JSONArray server = new JSONArray("[{rec:1,time:200,title:a2},{rec:2,time:200},{rec:3,time:50}]");
		assertEquals("[{\"rec\":2,\"time\":300,\"deleted\":true},{\"rec\":1,\"time\":200,\"title\":\"a2\"},{\"rec\":3,\"time\":50}]",
				SavedItems.merge(local, server).toString());
	}

	@Test
	public void syncBringsWhatAnotherDeviceSaved() {
		sf.setFavorite(IndexTest.record(101002), true);
		NotesDB.getInstance(act).saveNote(IndexTest.record(101003), "check");
		// Favorites and notes are synced separately, and both before the wait.
		sf.sync(false, null);
		NotesDB.getInstance(act).syncOrCreateAndSync(act, null);
		Host.idle(2000);
		for (String f : new String[] { SyncFavorites.FAVORITES, NotesDB.FILE }) new File(UBActivity.getAppDir(act) + f).delete(); // another device, same key
		// Once the favorites file is gone, the favorite no longer shows, so the next assertion can
		// only pass through the second sync.
		assertFalse(sf.isFavorite(IndexTest.record(101002)));
		sf.sync(false, null);
		NotesDB.getInstance(act).syncOrCreateAndSync(act, null);
		Host.idle(2000);
		assertTrue(sf.isFavorite(IndexTest.record(101002)));
		assertEquals("check", NotesDB.getInstance(act).getNote(101003));
	}
}
