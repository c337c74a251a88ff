/*
 * Robolectric tests that run MainActivity from a clean start against the content the Host server
 * serves. They cover the initial sync with its downloads, the phone and tablet main screens, what
 * later launches decide, titles dropped by a new sync, the sync reminder, the app version check
 * and a single-title app. setUp resets the Host and the CategoriesDB, BadgePropsLoader and
 * ForuProfile singletons before each test. seed writes the properties a finished sync leaves, and
 * launch builds the activity and lets its background work run. Each test then checks list rows,
 * badges, started intents and stored properties.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.TitleDB;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.ContentServer;
import stubs.Host;

/** The sync and the main screen, each from its start, on the server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class SyncMainScreenTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The Host is prepared before the singletons are reset, so that whatever they load next
		// comes from this test's data and not from a cache an earlier test filled.
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		CategoriesDB.resetInstance();
		BadgePropsLoader.resetInstance();
		ForuProfile.resetInstance();
	}

	/** A finished sync: the key's profile, these sample titles on the device, donesyncing and the keysum. */
	public static PropsLoader seed(String key, int... codes) throws Exception {
		// The steps run in order: sign in, lay the title files down, then fetch and save the
		// profile from the base URL the sign-in stored.
		Application app = RuntimeEnvironment.getApplication();
		PropsLoader p = IndexTest.signIn(app, key);
		IndexTest.titles(app, codes);
		Profile profile = new Profile(app, key);
		profile.getProfileDataFromWeb(app, p.getBaseUrl(app));
		profile.saveProfileString(app);
		// lastsync is set to now so that Profile.longTimeSinceLastSync stays false and launch
		// shows no reminder.
		p.setProperty(Property.donesyncing, "true");
		p.setProperty(Property.lastsync, "" + System.currentTimeMillis());
		// The keysum is built from this key and this device's id, so UBActivity.testDRM passes on
		// launch; laterLaunches shows that a keysum made for another device sends the app to
		// SyncActivity.
		p.setSyncKeysum(Profile.keysum(key, UBActivity.getDeviceID(app)), app);
		return p;
	}

	private MainActivity launch() {
		// setup() runs create, start and resume, and Host.idle then lets the list that loads in
		// the background reach the screen; laterLaunches shows the titles are missing before that
		// idle.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle(4000);
		return main;
	}

	private static String started(android.app.Activity a) {
		// getNextStartedActivityForResult takes the entry off Robolectric's queue, so each call
		// reads the next activity started for a result.
		return shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName();
	}

	@Test
	public void initialSyncThenTitleDownloads() throws Exception {
		// Only a sign-in is stored, with no finished sync, so MainActivity starts the sync itself
		// and runRunStarted drives the activity it launched.
		IndexTest.signIn(app, "demo");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.runStarted(main, 4000);
		ListView lv = main.findViewById(R.id.cats_lv);
		// Row 1 is still downloading here, so a tap on it only shows a toast and opens nothing.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("Clinical Skills Handbook", ((TextView) row.findViewById(R.id.sync_cat_name)).getText());
		assertTrue(((TextView) row.findViewById(R.id.sync_cat_progress)).getText().toString().startsWith("Downloading"));
		lv.performItemClick(row, 1, 1);
		assertEquals("Please wait until downloading completes.", ShadowToast.getTextOfLatestToast());

		synchronized (CategoriesDB.class) { // the download waits here while a sync starts
			shadowOf(Looper.getMainLooper()).idle();
			// onRefresh is called while this thread holds the CategoriesDB lock, and the 500 sleep
			// gives the new sync time to start before the lock is released.
			main.onRefresh();
			Thread.sleep(500);
		}
		Thread.sleep(1000); // the download ends before the sync does: both finish
		Host.idle(8000);
		// Both title files exist and every sync flag is final, which shows that neither the
		// overlapping download nor the sync lost the other's work.
		assertTrue(TitleDB.getFile(app, 101).exists() && TitleDB.getFile(app, 102).exists());
		PropsLoader p = PropsLoader.getProperties(app);
		assertEquals(View.GONE, main.findViewById(R.id.updating_fl).getVisibility());
		assertEquals("false", p.getProperty(Property.cats_updating, ""));
		assertEquals("true", p.getProperty(Property.donesyncing, ""));
		assertEquals(UBActivity.getBuildString(app), p.getProperty(Property.lastsyncbuild, ""));
		assertFalse(p.getProperty(Property.lastsync, "").isEmpty());
		// testDRM passes for "demo" only if the sync stored the keysum of that key and this
		// device.
		assertTrue(UBActivity.testDRM(app, UBActivity.getDeviceID(app), "demo"));
		// The same row, now downloaded, opens IndexActivity instead of the toast.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		Host.idle(500);
		assertEquals(IndexActivity.class.getName(), started(main));
	}

	/** Title 102 is added by a sync in the same session: it gets a badge, which a tap clears. */
	@Test
	public void phoneMainScreen() throws Exception {
		// Only title 101 is on the device, so the refresh sync adds 102, and that makes 102 the
		// title that carries a badge.
		seed("demo", 101);
		MainActivity main = launch();
		main.onRefresh();
		Host.idle(8000);
		ListView lv = main.findViewById(R.id.cats_lv);
		String[] names = { "Pocket Drug Guide", "Clinical Skills Handbook", "MEDLINE", "For You", "Journals", "Favorites", "History", "Notes" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], lv.getAdapter().getItem(i).toString());
		}
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.badge).getVisibility());
		lv.performItemClick(row, 1, 1);
		Host.idle(500);
		// A tap on the badged row removes its code from BadgePropsLoader, and a freshly built row
		// view no longer shows the badge.
		assertFalse(BadgePropsLoader.getProperties(app).containsKey("102"));
		assertEquals(View.GONE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.badge).getVisibility());
		assertEquals(IndexActivity.class.getName(), started(main));
		View foru = lv.getAdapter().getView(3, null, lv);
		assertEquals(View.VISIBLE, foru.findViewById(R.id.badge).getVisibility());
		// The For You badge clears on the tap itself, with no idle needed before the check.
		lv.performItemClick(foru, 3, 3);
		assertEquals(View.GONE, lv.getAdapter().getView(3, null, lv).findViewById(R.id.badge).getVisibility());
		ListView drawer = main.findViewById(R.id.left_drawer);
		assertEquals("Sync", drawer.getAdapter().getItem(0));
		assertNotNull(main.drawer.getToggle());
	}

	private static View panelRow(MainActivity main, String text, int n) {
		ArrayList<View> rows = new ArrayList<>();
		// findViewsWithText matches case-insensitively on the text, and rows come back in
		// view-tree order, so n picks among several rows of the same text in layout order.
		main.findViewById(R.id.favs_and_history_container_rl).findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
		return rows.get(n);
	}

	/** The titles, the app-info panel and the favorites panel, whose taps MainActivity's handlers open. */
	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletMainScreen() throws Exception {
		seed("demo", 101, 102);
		// One favorite (101002) and one history entry (101003) are stored before launch, so both
		// panels have a row to tap.
		SyncFavorites sf = SyncFavorites.getSyncFavorites(app);
		sf.setFavorite(IndexTest.record(101002), true);
		sf.addHistory(IndexTest.record(101003));
		MainActivity main = launch();
		assertEquals(4, ((RecyclerView) main.findViewById(R.id.main_rv)).getAdapter().getItemCount());
		assertTrue(shadowOf((WebView) main.findViewById(R.id.app_info_wv)).getLastLoadDataWithBaseURL().data.contains("Welcome"));
		assertEquals(View.GONE, main.findViewById(R.id.app_info_no_data_tv).getVisibility());

		// Amlodipine is the history row; the intent carries record 101003, the one passed to
		// addHistory.
		panelRow(main, "Amlodipine", 0).performClick(); // rec_click
		Host.idle(300);
		Intent rec = shadowOf(main).getNextStartedActivity();
		assertEquals(IndexAndRecActivity.class.getName(), rec.getComponent().getClassName());
		assertEquals(101003, ((Record) rec.getParcelableExtra("record")).getRecId());
		// The second "view all" row in layout order is the history panel's, so its intent carries
		// the HISTORY extra set to true.
		panelRow(main, app.getString(R.string.saved_view_all), 1).performClick(); // view_all, history
		Host.idle(300);
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(SavedItemActivity.HISTORY, false));
		panelRow(main, "asthma AND children", 0).performClick(); // medline_click on a saved search
		Host.idle(300);
		// Robolectric records the started intent without launching it, so MedlineTabActivity is
		// built from that intent to check what the saved search shows.
		MedlineTabActivity medl = Robolectric.buildActivity(MedlineTabActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Host.idle(2000);
		assertTrue(Host.screenText(medl).contains("Results: 3 articles"));
		assertNotNull(medl.findViewById(R.id.medl_terms_et));

		// Albuterol is the favorite row (101002); item 0 of its long-press menu removes it from
		// SyncFavorites and from the screen.
		panelRow(main, "Albuterol", 0).performLongClick();
		Host.idle(300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // remove
		Host.idle(300);
		assertFalse(sf.isFavorite(IndexTest.record(101002)));
		assertFalse(Host.screenText(main).contains("Albuterol"));

		// With the one-title key re-seeded, a fresh launch shows the app-info panel's no-data text
		// instead of its page.
		seed("one-title", 101);
		assertEquals(View.VISIBLE, launch().findViewById(R.id.app_info_no_data_tv).getVisibility());
	}

	@Test
	public void laterLaunches() throws Exception {
		PropsLoader p = seed("demo", 101, 102);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Right after setup the list is not on screen yet; it appears only once the background
		// load has run.
		assertFalse(Host.screenText(main).contains("Pocket Drug Guide"));
		Host.idle(4000);
		assertTrue(Host.screenText(main).contains("Pocket Drug Guide"));

		// A syncing flag left set marks an interrupted sync, so the next launch goes straight to
		// SyncActivity.
		p.setProperty(Property.syncing, "true");
		p.save(app);
		assertEquals(SyncActivity.class.getName(), started(launch()));
		p.remove(Property.syncing);
		// A keysum made for "demo" on another device id fails testDRM on this one, which also
		// sends the launch to SyncActivity.
		p.setSyncKeysum(Profile.keysum("demo", "another device"), app);
		assertEquals(SyncActivity.class.getName(), started(launch()));
	}

	@Test
	public void syncAgainDropsTitlesTheServerNoLongerLists() throws Exception {
		PropsLoader p = seed("one-title", 101, 102);
		p.setDoSync(true, app); // as a SYNC notification stored it: the main screen runs the sync
		MainActivity main = launch();
		// The stored request is consumed: doSync is false again, 102 is gone because one-title's
		// profile lists only 101, and the main screen restarts itself.
		assertFalse(PropsLoader.getProperties(app).getDoSync());
		assertFalse(TitleDB.getFile(app, 102).exists());
		assertEquals(1, CategoriesDB.getCategoriesDB(app).getNumCats());
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The sync rewrote the properties, so they are read again before the key is switched to
		// one that lists no titles.
		p = PropsLoader.getProperties(app);
		p.setProperty(Property.customer_key, "no-titles");
		p.save(app);
		main.onRefresh();
		Host.idle(4000);
		assertFalse(TitleDB.getFile(app, 101).exists());
		// A sync that returns no titles removes the last title file and the customer key too.
		assertFalse(PropsLoader.getProperties(app).containsCustomerKey());
	}

	@Test
	public void syncReminder() throws Exception {
		// 40L keeps the product a long: 40 × 24 × 3600 × 1000 = 3,456,000,000 ms, which would
		// overflow an int.
		seed("demo", 101, 102).setProperty(Property.lastsync, "" + (System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
		PropsLoader.getProperties(app).save(app);
		launch();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The reminder's positive button runs a sync, which sets a new lastsync and clears the
		// long-time condition.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(4000);
		assertFalse(Profile.longTimeSinceLastSync(app));
	}

	@Test
	public void latestVersionCheck() throws Exception {
		seed("demo", 101, 102);
		MainActivity main = launch();
		File dir = Files.createTempDirectory("newer").toFile();
		// The second server serves only an app.json whose latest_version is 9.0, so the check
		// finds a newer version than the build.
		Files.write(new File(dir, "app.json").toPath(), "{\"latest_version\": \"9.0\"}".getBytes());
		ContentServer newer = ContentServer.start(dir);
		MainActivity.isLatestAppVersionCheck(main, main.drawer);
		Host.idle(2000);
		ListView drawer = main.findViewById(R.id.left_drawer);
		assertEquals("Update app", drawer.getAdapter().getItem(drawer.getAdapter().getCount() - 1));
		// A newer version adds "Update app" as the last drawer item and puts a badge of 1 on the
		// drawer toggle.
		assertEquals("1", main.drawer.getToggle().getBadgeText());

		newer.stop();
		// base_url is pointed back at the Host server after the second server stops, so the next
		// check reads the Host's data.
		System.setProperty("base_url", Host.server.baseUrl());
		MainActivity.isLatestAppVersionCheck(main, main.drawer);
		Host.idle(2000);
		assertEquals("", main.drawer.getToggle().getBadgeText());
		assertNotEquals("Update app", drawer.getAdapter().getItem(drawer.getAdapter().getCount() - 1));
	}

	@Test
	public void singleTitleApp() throws Exception {
		// The single_channel meta-data makes MainActivity open its only title directly, without
		// showing the list.
		app.getApplicationInfo().metaData.putString("single_channel", "true");
		seed("one-title", 101);
		MainActivity main = launch();
		Intent index = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
		// The IndexActivity intent carries title 101 as its category extra.
		assertEquals(101, ((ContentCategory) index.getParcelableExtra(UBActivity.IntentExtraField.category.name())).getCatCode());

		// after the initial sync: the content is synced first, then the app starts again to open the title
		shadowOf(main).receiveResult(index, MainActivity.RESULT_OK, new Intent().putExtra(UBActivity.IntentExtraField.initial_syncing_done.name(), true));
		// A result with initial_syncing_done makes MainActivity finish and start itself again.
		Host.idle(4000);
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
