/*
 * Checks what setCustomerKey does to stored data. Setting the same key again keeps the files in
 * the data and app folders, while a new key deletes them. A saved property such as partner_id
 * survives the change, and after a reload the key is the new one and the preview status is
 * pre_initializing.
 */
package com.quanetix.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader.PreviewStatus;
import com.quanetix.android.utility.PropsLoader.Property;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** What a customer key change does to the folders and the settings. */
@RunWith(RobolectricTestRunner.class)
public class PropsLoaderTest {
	private final Context c = RuntimeEnvironment.getApplication();

	@Test
	public void keyChangeWipesFoldersAndKeepsSettings() throws Exception {
		PropsLoader.getProperties(c).setCustomerKey(c, "K1");
		PropsLoader p = PropsLoader.getProperties(c);
		p.setProperty(Property.partner_id, "p7");
		// Saving is needed for partner_id to be found again once the instance is reset.
		p.save(c);
		File title = new File(UBActivity.getDataDir(c), "101.db");
		File kpro = new File(UBActivity.getAppDir(c), "kpro");
		assertTrue(title.createNewFile() && kpro.createNewFile());

		// Repeating the current key deletes nothing.
		PropsLoader.getProperties(c).setCustomerKey(c, "K1");
		assertTrue(title.exists() && kpro.exists());

		PropsLoader.getProperties(c).setCustomerKey(c, "K2");
		assertFalse(title.exists() || kpro.exists());
		// Resetting the instance makes the next getProperties read the settings again instead of
		// returning the object already in memory.
		PropsLoader.resetInstance();
		p = PropsLoader.getProperties(c);
		assertEquals("K2", p.getCustomerKey());
		assertEquals("p7", p.getProperty(Property.partner_id, ""));
		assertEquals(PreviewStatus.pre_initializing, p.getPreviewStatus());
	}
}
