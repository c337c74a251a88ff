/*
 * Launches MainActivity under Robolectric after Host.prepare and checks what a first start does
 * under different device and stored states. The cases are the preview screen with its store
 * buttons and saved defaults, a lone dialog when the network or external storage is unavailable,
 * and deleting content and relaunching when start-up forbids the stored customer key. launch idles
 * up to 8000 ms, so start-up work has settled before the screen is read.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import stubs.Host;

/** Starting the app, each case from a fresh start: MainActivity launched fresh with the stand-ins bound. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * Application context shared by the cases for props, data directories and system services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void host() throws Exception {
		Host.prepare();
	}

	private MainActivity launch() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The 8000 ms idle gives start-up jobs time to settle before assertions read the screen.
		Host.idle(8000);
		return a;
	}

	@Test
	public void firstRunShowsPreviewScreenWithStoreActionsAndWritesDefaults() throws Exception {
		MainActivity a = launch();
		String shown = Host.screenText(a);
		// The version, sign-in, preview and catalog entries and both priced store buttons must all
		// appear on the first-run screen, while no Restore button does.
		for (String s : new String[] { "ver " + BuildConfig.VERSION_NAME, "Sign In", "Preview the handbook",
				"Browse all titles", "Annual subscription $49.99", "Dosing add-on $19.99" }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		assertFalse(shown.contains("Restore"));

		// The defaults are read back from the props file on disk, so the check covers the save and
		// not just in-memory values.
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(UBActivity.getAppDir(app) + PropsLoader.PROPS_FILE_NAME)) {
			saved.load(in);
		}
		assertEquals("0", saved.getProperty("preview_status"));
		assertEquals("1", saved.getProperty("rating_open_ctr"));
		assertEquals("true", saved.getProperty("naid_equals_true"));
	}

	@Test
	public void withoutConnectionOnlyTheNoConnectionDialogShows() {
		// A null active network makes the app see no connection; then only the dialog shows, and
		// the main layout's version_tv is never inflated.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity a = launch();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.screenText(a).contains("No connection"));
		assertNull(a.findViewById(R.id.version_tv));
	}

	@Test
	public void readOnlyStorageShowsOnlyTheCardDialog() {
		// With read-only external storage, exactly one dialog shows, the main layout is absent,
		// and no activity is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		MainActivity a = launch();
		assertTrue(Host.screenText(a).contains("Storage unavailable"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(a.findViewById(R.id.version_tv));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void forbiddenKeyDeletesContentAndRestarts() throws Exception {
		// With this key stored, start-up forbids it: the activity finishes while being created,
		// deletes 101.db, clears the key to empty, and restarts MainActivity with a launcher
		// intent.
		PropsLoader.getProperties(app).setCustomerKey(app, "CUSTOMER_KEY_PLACEHOLDER");
		File title = new File(UBActivity.getDataDir(app), "101.db");
		assertTrue(title.createNewFile());

		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(a.isFinishing());
		assertFalse(title.exists());
		assertEquals("", PropsLoader.getProperties(app).getCustomerKey());
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
	}
}
