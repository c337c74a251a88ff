/*
 * Robolectric tests of the app's entry points. App links to the site open a record, or fall back
 * to the browser. Notifications with a custom_uri, SYNC or FORU action lead to a record, an index
 * screen or the main screen. Each test starts from IndexTest.seed's signed-in state with sample
 * titles. Outcomes are read from the activity each entry screen started, or from
 * NotifActivity.handleCustomUri called directly.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** App links and notifications open the app at a title, an index place or a record. */
@RunWith(RobolectricTestRunner.class)
public class AppLinkNotifTest {
	static final String SITE = "https://www.medapp.example";

	@Before
	public void setUp() throws Exception {
		IndexTest.seed();
	}

	/**
	 * Both entry activities only forward, so each must already be finishing after setup. A screen
	 * left open fails the test.
	 */
	static Activity start(Class<? extends Activity> cls, Intent i) {
		Activity a = Robolectric.buildActivity(cls, i).setup().get();
		assertTrue(a.isFinishing());
		return a;
	}

	static Activity appLink(String path) {
		return start(AppLinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + path)));
	}

	/**
	 * Starts NotifActivity with the action and the custom_uri extra, and returns the intent it
	 * launched, or null if it launched none.
	 */
	static Intent notif(String action, String customUri) {
		return shadowOf(start(NotifActivity.class, new Intent().setAction(action).putExtra("custom_uri", customUri))).getNextStartedActivity();
	}

	@Test
	public void appLinks() throws Exception {
		// Both the short path and one with extra segments must lead to record 101001.
		for (String p : new String[] { "/view/drugs/101001", "/a/view/b/101001" }) {
			// resolved through the manifest's filter, as a browser's link reaches the app
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + p));
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
			// Exactly one activity of the app must claim each link.
			assertEquals(p, 1, found.size());
			Activity a = start(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), link);
			assertEquals(p, 101001, IndexTest.startedRecId(a, RecordActivity.class));
			// the manifest's parent activity goes under it
			assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// These must reach the browser unchanged: a path without a title segment, a non-numeric
		// id, an unknown id, an id past the int range, and a different verb.
		for (String p : new String[] { "/view/101001", "/view/drugs/10x", "/view/drugs/999", "/view/drugs/99999999999", "/show/drugs/101001" }) {
			Intent next = shadowOf(appLink(p)).getNextStartedActivity();
			// The browser is picked by a selector intent with the app-browser category, not by a
			// component.
			assertTrue(p, next.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
			assertEquals(SITE + p, next.getDataString());
		}
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void appLinkOnTablet() {
		// On a sw600dp screen the link opens the combined index and record screen instead of
		// RecordActivity.
		assertEquals(101901, IndexTest.startedRecId(appLink("/view/drugs/101901"), IndexAndRecActivity.class));
	}

	@Test
	public void notificationCustomUri() {
		Intent rec = notif("CUSTOM_URI", "viewdb://catcode?id=101004");
		assertEquals(RecordActivity.class.getName(), rec.getComponent().getClassName());
		assertEquals(101004, ((Record) rec.getParcelableExtra("record")).getRecId());
		assertEquals("0.3", ((Record) rec.getParcelableExtra("record")).getPath());

		// idx 2.1: node 1, then entry 0 (a sub-index); the index screen opens there
		IndexActivity index = IndexTest.start(IndexActivity.class, notif("CUSTOM_URI", "viewdb://catcode?cc=101&idx=2.1"));
		assertEquals("Antibiotics", index.getTitle());
		assertEquals(2, index.indexView.getDisplayedChild());

		Intent cc = notif("CUSTOM_URI", "viewdb://catcode?cc=102");
		assertEquals(IndexActivity.class.getName(), cc.getComponent().getClassName());
		// A title code alone opens the index at its top, with no node chosen.
		assertFalse(cc.hasExtra("index_node"));
		// A custom URI with no known parameter falls back to the main screen.
		assertEquals(MainActivity.class.getName(), notif("CUSTOM_URI", "viewdb://catcode?x=1").getComponent().getClassName());
	}

	@Test
	public void customUriRules() {
		Context c = RuntimeEnvironment.getApplication();
		// Each of these yields no intent: an idx starting at 0, an idx without cc, an unknown
		// title, a non-numeric id and an unknown id.
		for (String bad : new String[] { "idx=0.1&cc=101", "idx=2.1", "cc=999", "id=abc", "id=999" }) {
			assertNull(bad, NotifActivity.handleCustomUri("viewdb://catcode?" + bad, c));
		}
		// A malformed idx keeps the title but drops the node.
		assertFalse(NotifActivity.handleCustomUri("viewdb://catcode?cc=101&idx=2.x", c).hasExtra("index_node"));
		Intent i = NotifActivity.handleCustomUri("viewdb://catcode?cc=101&idx=3", c);
		// idx counts from 1, so idx=3 becomes node 2, and with no further parts there is no
		// index_path.
		assertEquals(2, i.getIntExtra("index_node", -1));
		assertFalse(i.hasExtra("index_path"));
		// The parts after the node are each lowered by one and joined, so 2.1.4 gives node 1 and
		// path 0.3.
		assertEquals("0.3", NotifActivity.handleCustomUri("viewdb://catcode?cc=101&idx=2.1.4", c).getStringExtra("index_path"));
	}

	@Test
	public void notificationSyncAndForu() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(MainActivity.class.getName(), notif("SYNC", null).getComponent().getClassName());
		// The flags are read from a fresh instance, so the test sees what NotifActivity saved
		// rather than a cached object.
		PropsLoader.resetInstance();
		assertTrue(PropsLoader.getProperties(c).getDoSync() && PropsLoader.getProperties(c).getNotifLaunched());
		assertFalse(PropsLoader.getProperties(c).getOpenForuFeed());
		// A FORU notification sets the open-feed flag.
		notif("FORU", null);
		PropsLoader.resetInstance();
		assertTrue(PropsLoader.getProperties(c).getOpenForuFeed());
	}
}
