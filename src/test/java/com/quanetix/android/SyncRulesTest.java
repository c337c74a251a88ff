package com.quanetix.android;

import static org.junit.Assert.*;

import android.app.Application;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.TitleDB;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules the sync jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
	private Application app;
	private String dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dir = UBActivity.getDataDir(app);
		BadgePropsLoader.resetInstance();
		UpdateService.writeTitleDB(dir, new String(Files.readAllBytes(Paths.get("stubs/data/titles/101.json")), "UTF-8"));
		CategoriesDB.putInCategoryList(dir, 102, "Clinical Skills Handbook", true);
	}

	@Test
	public void titlesNotOnTheDeviceAreDownloadingUntilTheirLastReport() {
		CategoryNonTabletMainListModel clm = new CategoryNonTabletMainListModel(Robolectric.buildActivity(MainActivity.class).get());
		clm.refresh();
		assertTrue(clm.initCatDownloadStates());
		assertTrue(clm.getCatIsClickable(101));
		assertFalse(clm.getCatIsClickable(102));
		clm.setUpdateProgress(102, 50);
		assertFalse(clm.getCatIsClickable(102));
		clm.setUpdateProgress(102, 100);
		assertTrue(clm.getCatIsClickable(102));
	}

	@Test
	public void drmTestWantsTheKeysumOfThisKeyOnThisDevice() {
		PropsLoader.getProperties(app).setSyncKeysum(Profile.keysum("key", "device"), app);
		assertTrue(UBActivity.testDRM(app, "device", "key"));
		assertFalse(UBActivity.testDRM(app, "other device", "key"));
		assertFalse(UBActivity.testDRM(app, "device", "other key"));
	}

	@Test
	public void reminderAfterThirtyDaysWithoutSync() {
		PropsLoader p = PropsLoader.getProperties(app);
		assertFalse(Profile.longTimeSinceLastSync(app));
		long day = 24 * 3600 * 1000L;
		p.setProperty(Property.lastsync, "" + (System.currentTimeMillis() - 29 * day));
		assertFalse(Profile.longTimeSinceLastSync(app));
		p.setProperty(Property.lastsync, "" + (System.currentTimeMillis() - 31 * day));
		assertTrue(Profile.longTimeSinceLastSync(app));
	}

	@Test
	public void titleTheProfileNoLongerListsIsDeletedAndANewOneMarked() throws Exception {
		assertEquals(SyncService.SyncResult.no_connection, SyncService.recordTitles(app, dir, null));
		assertEquals(2, CategoriesDB.readCategoryList(dir).length());

		String profile = "{\"status\":1,\"titles\":[{\"code\":103,\"name\":\"New\",\"fulltext\":false},{\"code\":102,\"name\":\"Clinical Skills Handbook\",\"fulltext\":true}]}";
		assertEquals(SyncService.SyncResult.success, SyncService.recordTitles(app, dir, profile));
		assertFalse(TitleDB.getFile(dir, 101).exists());
		JSONArray list = CategoriesDB.readCategoryList(dir);
		assertEquals(103, list.getJSONObject(0).getInt("code"));
		assertEquals(102, list.getJSONObject(1).getInt("code"));
		assertTrue(BadgePropsLoader.getProperties(app).containsKey("103"));
		assertFalse(BadgePropsLoader.getProperties(app).containsKey("102"));
	}
}
