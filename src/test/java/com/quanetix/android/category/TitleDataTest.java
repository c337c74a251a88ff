package com.quanetix.android.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import org.robolectric.RuntimeEnvironment;

import com.quanetix.android.UBActivity;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

/** The sample titles go through UpdateService.writeTitleDB and read back through the data layer. */
@RunWith(RobolectricTestRunner.class)
public class TitleDataTest {
	@Test
	public void sampleTitlesRoundTrip() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String dir = UBActivity.getDataDir(c);
		for (String code : new String[] { "101", "102" }) {
			UpdateService.writeTitleDB(dir, new String(Files.readAllBytes(Paths.get("stubs/data/titles/" + code + ".json")), "UTF-8"));
		}
		CategoriesDB.resetInstance();
		CategoriesDB cdb = CategoriesDB.getCategoriesDB(c);
		assertEquals(2, cdb.getNumCats());
		ContentCategory drugs = cdb.getCategory(c, 101);
		assertEquals(101, cdb.getCatCode("Pocket Drug Guide"));

		ArrayList<IndexNode> nodes = drugs.getIndexNodes(c);
		assertEquals(4, nodes.size());
		Index az = drugs.getNodeIndex(c, 0);
		assertTrue(az.isAlphabetical() && az.getSize() >= 60);
		assertEquals("Warfarin", ((IndexEntry) az.getItem(null, null, az.findEntry("war"))).getName());

		Index classes = drugs.getNodeIndex(c, 1);
		IndexEntry antibiotics = (IndexEntry) classes.getItem(null, null, 0);
		assertTrue(antibiotics.isSubindex());
		HashMap<String, CategorySearchItem> csi = new HashMap<>();
		cdb.collectCategorySearchItems(c, csi, "");
		assertEquals("Amoxicillin", ((IndexEntry) csi.get("101").getIndex().getSubIndex(antibiotics, 0).getItem(null, null, 0)).getName());

		StringBuilder path = new StringBuilder();
		assertEquals(102, cdb.getCategoryByRecCode(c, 102003, path).getCatCode());
		assertEquals("0.1.1", path.toString());
		assertEquals(101, cdb.find(c, 101900, null).getCatCode());
		assertNull(cdb.getCategoryByRecCode(c, 999, path));

		Record exam = Record.createRecord(c, new RecordUrl(101900).getUrl(), drugs, null);
		assertEquals(2, exam.getType(c));
		assertEquals(Record.RecordType.exam, Record.getRecordType(c, 101900, -1));
		Parcel p = Parcel.obtain();
		p.writeParcelable(exam, 0);
		p.setDataPosition(0);
		Record back = p.readParcelable(Record.class.getClassLoader());
		p.recycle();
		assertEquals(101900, back.getRecId());
		assertEquals(101, back.getCategory().getCatCode());
		assertEquals(101004, new RecordUrl(((IndexEntry) az.getItem(null, null, 3)).getUrl()).getRecId());

		ResourceDB.resetInstance();
		ArrayList<Integer> ids = new ArrayList<>();
		ResourceDB.getResourceDB(c).getResIdsByTypeExtra("IWL", null, ids);
		assertEquals("medref.example.org", ResourceDB.getResourceDB(c).getResourceByID(c, ids.get(0)).getExtra());

		assertTrue(cdb.deleteCatDB(c, 102));
		CategoriesDB.resetInstance();
		assertEquals(1, CategoriesDB.getCategoriesDB(c).getNumCats());
	}
}
