/*
 * Robolectric tests of index browsing, jump-to, the tablet index-and-record screen, record pages
 * with their links and selection menu, and the purchase bar. seed prepares the stub host and signs
 * in with a test key. It then writes titles 101 and 102 from sample JSON plus the inline QUIZ
 * title 103, and resets the singletons so the new data is seen. The static helpers drive the UI.
 * start builds an activity and drains the main looper. tapNode and tapEntry click list rows.
 * startedRecId, page, select and choose read or act on what followed. AppLinkNotifTest reuses
 * seed, start and startedRecId.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.IndexView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.Host;

/** Index screens, jump-to, records and their links, on the sample titles. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {
	// a list entry of catind type 2 (an exam) beside a page
	static final String QUIZ = "{code:103,name:Q,nodes:[{name:A,list:1}],lists:[{id:1,name:A,entries:[{name:P,rec:103001},"
			+ "{name:Q,rec:103900}]}],records:[{id:103001,title:P,type:0,html:p},{id:103900,title:Q,type:2,html:q}]}";

	/** The key and preview status that a sign-in writes. */
	public static PropsLoader signIn(Context c, String key) {
		// The customer key is stored first; then the same loader gets the active_key status and is
		// saved.
		PropsLoader.getProperties(c).setCustomerKey(c, key);
		PropsLoader p = PropsLoader.getProperties(c);
		p.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
		p.save(c);
		return p;
	}

	/** Writes these sample titles (stubs/data/titles) to the device as a sync does. */
	public static void titles(Context c, int... codes) throws Exception {
		for (int code : codes) {
			// Paths are relative to the working directory, so the tests must run from the folder
			// that holds stubs/data/titles.
			UpdateService.writeTitleDB(UBActivity.getDataDir(c), new String(Files.readAllBytes(Paths.get("stubs/data/titles/" + code + ".json")), "UTF-8"));
		}
		// Drops the cached categories so the titles just written are seen.
		CategoriesDB.resetInstance();
	}

	/** Signed in (customer key, active_key) with titles 101, 102 and 103 on the device. */
	static Context seed() throws Exception {
		Host.prepare();
		Context c = RuntimeEnvironment.getApplication();
		// Drops any loader an earlier test left cached before signing in again.
		PropsLoader.resetInstance();
		signIn(c, "TESTKEY");
		titles(c, 101, 102);
		// QUIZ adds title 103 with one page record and one exam record. CategoriesDB and
		// ResourceDB are reset only after all titles are written, so no cached data carries over.
		UpdateService.writeTitleDB(UBActivity.getDataDir(c), QUIZ);
		CategoriesDB.resetInstance();
		ResourceDB.resetInstance();
		return c;
	}

	static <T extends Activity> T start(Class<T> cls, Intent i) {
		T a = Robolectric.buildActivity(cls, i).setup().get();
		// Runs main-thread work posted during setup, such as handler messages, before the test
		// looks at the screen.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** What a tap on a downloaded title on the main screen starts. */
	static Intent indexIntent(Class<?> cls, int catCode) {
		Context c = RuntimeEnvironment.getApplication();
		// The category extra is the object CategoriesDB returns for the code, as the main screen
		// passes it.
		return new Intent(c, cls).putExtra("category", CategoriesDB.getCategoriesDB(c).getCategory(c, catCode));
	}

	static void tapNode(IndexView iv, int pos) {
		((ListView) iv.findViewById(R.id.index_node_lv)).performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	static ListView entryList(IndexView iv) {
		// The entry list is the first child of index_list_fl in the index view's current page.
		return (ListView) ((ViewGroup) iv.getCurrentView().findViewById(R.id.index_list_fl)).getChildAt(0);
	}

	static void touch(ListView lv, int action, long t, int x) {
		// The arguments are downTime 0, eventTime t, the action, x, y 100 and metaState 0.
		lv.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, 100, 0));
	}

	static void tapEntry(IndexView iv, int pos) {
		// A down event near the left edge, at x 5, comes before each click, as it would in a real
		// tap.
		touch(entryList(iv), MotionEvent.ACTION_DOWN, 0, 5);
		entryList(iv).performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	static int startedRecId(Activity a, Class<?> cls) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Fails unless the next started activity is of cls, then returns the id of the Record in
		// its record extra.
		return ((Record) next.getParcelableExtra("record")).getRecId();
	}

	public static Record record(int recId) {
		Context c = RuntimeEnvironment.getApplication();
		return Record.createRecord(c, "rec://" + recId + "/0", CategoriesDB.getCategoriesDB(c).getCategory(c, recId / 1000), null);
	}

	/** The record page of a record screen (RecordActivity, or IndexAndRecActivity's pane). */
	public static WebView page(Activity a) {
		View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// On RecordActivity the content root is the WebView itself. On the tablet screen it is a
		// group whose second child is the page.
		return (WebView) (v instanceof WebView ? v : ((ViewGroup) v).getChildAt(1));
	}

	/** Text selected in the page: the WebView takes the focus and starts its floating action mode; returns its menu. */
	public static Menu select(WebView wv) {
		wv.requestFocus();
		// The callback here builds an empty menu, so any items found in it afterwards were added
		// by the record screen when the mode started.
		return wv.startActionMode(new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
			public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
			public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
			public void onDestroyActionMode(ActionMode m) { }
		}, ActionMode.TYPE_FLOATING).getMenu();
	}

	/** Selects text in the record screen's page and taps a rec_view_action item; the page's script answers with the text. */
	public static void choose(Activity a, int item, String text) {
		select(page(a)).performIdentifierAction(item, 0);
		// The selection script answers with a JSON string literal, so the text is quoted before it
		// reaches the callback that RecordView registered.
		shadowOf(page(a)).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(text));
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void setUp() throws Exception {
		seed();
	}

	@Test
	public void browseIndexOnPhone() {
		IndexActivity a = start(IndexActivity.class, indexIntent(IndexActivity.class, 101));
		IndexView iv = a.indexView;
		assertEquals("Pocket Drug Guide", a.getTitle());
		tapNode(iv, 1);
		assertEquals("Drug Classes", a.getTitle());
		tapEntry(iv, 0); // a sub-index
		assertEquals("Antibiotics", a.getTitle());
		assertEquals("Amoxicillin", ((TextView) entryList(iv).getAdapter().getView(0, null, entryList(iv))).getText().toString());
		// A drag from x 10 to x 600 within 40 ms counts as a right swipe, which goes back one
		// level.
		ListView lv = entryList(iv); // a right swipe goes back
		touch(lv, MotionEvent.ACTION_DOWN, 0, 10);
		touch(lv, MotionEvent.ACTION_MOVE, 20, 300);
		touch(lv, MotionEvent.ACTION_UP, 40, 600);
		ShadowLooper.idleMainLooper();
		assertEquals("Drug Classes", a.getTitle());
		tapEntry(iv, 2);
		assertEquals(101068, startedRecId(a, RecordActivity.class));
		// Back from the class list returns to the node list, which is child 0 of the view.
		a.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals("Pocket Drug Guide", a.getTitle());
		assertEquals(0, iv.getDisplayedChild());
		tapNode(iv, 3); // a node with a code opens its entry at once
		assertEquals(101901, startedRecId(a, RecordActivity.class));
	}

	@Test
	public void jumpTo() {
		IndexActivity a = start(IndexActivity.class, indexIntent(IndexActivity.class, 101).putExtra("index_node", 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.jump_to_group).getVisibility());
		EditText et = a.indexView.getCurJumpToEditText();
		et.setText("war");
		// Typing "war" selects the first matching entry, Warfarin at position 67.
		assertEquals(67, entryList(a.indexView).getSelectedItemPosition()); // Warfarin
		// Text that matches no entry is refused, so the appended x is removed again.
		et.append("x");
		assertEquals("war", et.getText().toString());
		a = start(IndexActivity.class, indexIntent(IndexActivity.class, 102).putExtra("index_node", 1));
		assertEquals(View.GONE, a.findViewById(R.id.jump_to_group).getVisibility()); // 4 entries
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletIndexAndRecord() {
		// Here an entry tap loads the page into the screen's own WebView instead of starting
		// RecordActivity.
		IndexAndRecActivity a = start(IndexAndRecActivity.class, indexIntent(IndexAndRecActivity.class, 103).putExtra("index_node", 0));
		WebView wv = page(a);
		tapEntry(a.indexView, 0);
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(wv).getLastLoadDataWithBaseURL();
		assertEquals("rec://103001/0", shown.baseUrl);
		tapEntry(a.indexView, 0); // the entry already shown: nothing
		assertSame(shown, shadowOf(wv).getLastLoadDataWithBaseURL());
		tapEntry(a.indexView, 1);
		tapEntry(a.indexView, 1); // catind type 2: ExamActivity each time
		assertEquals(103900, startedRecId(a, ExamActivity.class));
		assertEquals(103900, startedRecId(a, ExamActivity.class));
		// Neither exam tap replaced the page in the pane.
		assertSame(shown, shadowOf(wv).getLastLoadDataWithBaseURL());
	}

	@Test
	public void readRecord() {
		RecordActivity a = start(RecordActivity.class, new Intent().putExtra("record", record(101901)));
		WebView wv = page(a);
		assertEquals("About This Guide", a.getTitle());
		// The html handed to loadDataWithBaseURL is the record's page text.
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("reference site"));
		Menu sel = select(wv); // the text-selection menu gets the record's items
		assertTrue(sel.findItem(R.id.action_note).isVisible() && sel.findItem(R.id.action_fts).isVisible());
		assertFalse(sel.findItem(R.id.action_glimpse).isVisible() || sel.findItem(R.id.action_medlsearch).isVisible());

		RecordViewClient client = (RecordViewClient) shadowOf(wv).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(wv, "rec://101901/0#top")); // the page scrolls itself
		// A link to another record loads it in place once the main looper runs, and the screen
		// takes the new record's title.
		client.shouldOverrideUrlLoading(wv, "rec://101001/0");
		ShadowLooper.idleMainLooper();
		assertEquals("rec://101001/0", shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("Acetaminophen", a.getTitle());
		// IWL hosts and the base URL's open in WebActivity, others in the browser
		for (String url : new String[] { "https://medref.example.org/drugs", System.getProperty("base_url") + "x", "https://elsewhere.example.com/" }) {
			client.shouldOverrideUrlLoading(wv, url);
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(a).getNextStartedActivity();
			// In-app links pass the url as the url extra with no data; browser links carry it as
			// data with no extra.
			assertEquals(url, url.contains("elsewhere") ? null : url, next.getStringExtra("url"));
			assertEquals(url, url.contains("elsewhere") ? url : null, next.getDataString());
		}
		// A buy link ends the screen with result code 1 and an iap_buy action holding the product
		// id after the "?".
		client.shouldOverrideUrlLoading(wv, "iap://buy/db?cqhlil.sub.annual");
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("cqhlil.sub.annual", ((InAppAction) shadowOf(a).getResultIntent().getParcelableExtra("iap_buy")).getProductId());

		// An exam record given to RecordActivity is forwarded to ExamActivity, and the record
		// screen closes.
		a = start(RecordActivity.class, new Intent().putExtra("record", record(101900))); // type 2
		assertEquals(101900, startedRecId(a, ExamActivity.class));
		assertTrue(a.isFinishing());
	}

	@Test
	public void purchaseBarAndGoIndex() {
		IndexActivity a = start(IndexActivity.class, indexIntent(IndexActivity.class, 101));
		Host.idle(5000); // the store's in-app actions
		View bar = a.findViewById(R.id.purchase_ll);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Browse all titles", ((TextView) a.findViewById(R.id.custom_tv)).getText().toString());
		// A go_index result for the title already shown starts nothing, while another title starts
		// a new IndexActivity.
		a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("go_index", "").putExtra("cat_code", 101));
		assertNull(shadowOf(a).getNextStartedActivity()); // already shown
		a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("go_index", "").putExtra("cat_code", 102));
		assertEquals(IndexActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Tapping the bar returns a catalog buy action with result code 1 and closes the screen.
		bar.performClick();
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals(InAppAction.InAppActionType.catalog, ((InAppAction) shadowOf(a).getResultIntent().getParcelableExtra("iap_buy")).getType());
		assertTrue(a.isFinishing());
	}
}
