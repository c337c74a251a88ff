/*
 * Unit checks of three rules the sync rests on: UBActivity.testDRM, the reminder from
 * Profile.longTimeSinceLastSync, and how SyncService.recordTitles treats a missing or new profile.
 * setUp resets the badges and builds a category list of two titles: 101 from IndexTest.titles and
 * 102 added straight into the list in the data directory.
 */
package com.quanetix.android;

import static org.junit.Assert.*;

import android.app.Application;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The rules the sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
	private Application app;
	private String dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dir = UBActivity.getDataDir(app);
		BadgePropsLoader.resetInstance();
		IndexTest.titles(app, 101);
		// With 102 added here, the list has the two entries that the no-connection case must keep.
		CategoriesDB.putInCategoryList(dir, 102, "Clinical Skills Handbook", true);
	}

	@Test
	public void drmTestWantsTheKeysumOfThisKey() {
		PropsLoader.getProperties(app).setSyncKeysum(Profile.keysum("key", "device"), app);
		// The stored keysum was made for "key", so even the same device fails when the key checked
		// is "other key".
		assertFalse(UBActivity.testDRM(app, "device", "other key"));
	}

	@Test
	public void reminderAfterThirtyDaysWithoutSync() {
		PropsLoader p = PropsLoader.getProperties(app);
		// Before any lastsync is stored, the reminder is off.
		assertFalse(Profile.longTimeSinceLastSync(app));
		// 24 × 3600 × 1000L = 86,400,000 ms; 29 days back stays under the limit and 31 days back
		// passes it, so the threshold lies between.
		long day = 24 * 3600 * 1000L;
		p.setProperty(Property.lastsync, "" + (System.currentTimeMillis() - 29 * day));
		assertFalse(Profile.longTimeSinceLastSync(app));
		p.setProperty(Property.lastsync, "" + (System.currentTimeMillis() - 31 * day));
		assertTrue(Profile.longTimeSinceLastSync(app));
	}

	@Test
	public void noConnectionKeepsTheTitlesAndATitleNewToTheListIsMarked() throws Exception {
		// A null profile counts as no connection, and both entries of the list stay.
		assertEquals(SyncService.SyncResult.no_connection, SyncService.recordTitles(app, dir, null));
		assertEquals(2, CategoriesDB.readCategoryList(dir).length());

		String profile = "{\"status\":1,\"titles\":[{\"code\":103,\"name\":\"New\",\"fulltext\":false},{\"code\":102,\"name\":\"Clinical Skills Handbook\",\"fulltext\":true}]}";
		// 103 is new to the list and gets a badge; 102 was already listed and gets none.
		assertEquals(SyncService.SyncResult.success, SyncService.recordTitles(app, dir, profile));
		assertTrue(BadgePropsLoader.getProperties(app).containsKey("103"));
		assertFalse(BadgePropsLoader.getProperties(app).containsKey("102"));
	}
}
