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

/** The settings store's preview-status mapping and what a customer key change does to the folders. */
@RunWith(RobolectricTestRunner.class)
public class PropsLoaderTest {
	private final Context c = RuntimeEnvironment.getApplication();

	@Test
	public void previewStatusMapping() {
		PropsLoader p = PropsLoader.getProperties(c);
		assertEquals(PreviewStatus.pre_initializing, p.getPreviewStatus());
		assertEquals("PREVIEW", p.previewOrFullForAnalytics());
		for (PreviewStatus s : PreviewStatus.values()) {
			if (s != PreviewStatus.undef) {
				p.setPreviewStatus(s);
				assertEquals(s, p.getPreviewStatus());
				assertEquals(String.valueOf(s.ordinal()), p.getProperty(Property.preview_status, ""));
			}
		}
		assertEquals("FULL", p.previewOrFullForAnalytics());
		p.setPreviewStatus(PreviewStatus.undef);
		assertEquals(PreviewStatus.syncing_done, p.getPreviewStatus());
		p.setProperty(Property.preview_status, "6");
		assertEquals(PreviewStatus.undef, p.getPreviewStatus());
		p.remove(Property.preview_status);
		assertEquals(PreviewStatus.undef, p.getPreviewStatus());
	}

	@Test
	public void keyChangeWipesFoldersAndKeepsSettings() throws Exception {
		PropsLoader.getProperties(c).setCustomerKey(c, "K1");
		PropsLoader p = PropsLoader.getProperties(c);
		p.setProperty(Property.partner_id, "p7");
		p.save(c);
		File title = new File(UBActivity.getDataDir(c), "101.db");
		File kpro = new File(UBActivity.getAppDir(c), "kpro");
		assertTrue(title.createNewFile() && kpro.createNewFile());

		PropsLoader.getProperties(c).setCustomerKey(c, "K1");
		assertTrue(title.exists() && kpro.exists());

		PropsLoader.getProperties(c).setCustomerKey(c, "K2");
		assertFalse(title.exists() || kpro.exists());
		PropsLoader.resetInstance();
		p = PropsLoader.getProperties(c);
		assertEquals("K2", p.getCustomerKey());
		assertEquals("p7", p.getProperty(Property.partner_id, ""));
		assertEquals(PreviewStatus.pre_initializing, p.getPreviewStatus());
	}
}
