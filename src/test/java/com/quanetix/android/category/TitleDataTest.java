/*
 * Writes a Record built from title 101 into a Parcel and reads it back, checking that its record
 * id, category code, path, search string and type all come through the round trip.
 */
package com.quanetix.android.category;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcel;
import org.robolectric.RuntimeEnvironment;

import com.quanetix.android.IndexTest;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A record read from a sample title keeps its place and search text through a Parcel, as an intent extra does on a device. */
@RunWith(RobolectricTestRunner.class)
public class TitleDataTest {
	@Test
	public void recordThroughAParcel() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Title 101 is set up before CategoriesDB is asked for category 101, and the record below
		// is built in that category.
		IndexTest.titles(c, 101);
		ContentCategory drugs = CategoriesDB.getCategoriesDB(c).getCategory(c, 101);
		Record exam = Record.createRecord(c, new RecordUrl(101900).getUrl(), drugs, "0.2");
		assertEquals(2, exam.getType(c));
		exam.setSearchString("mosquito");
		Parcel p = Parcel.obtain();
		p.writeParcelable(exam, 0);
		// The read must start at position 0, because writeParcelable leaves the position at the
		// end of the written data.
		p.setDataPosition(0);
		Record back = p.readParcelable(Record.class.getClassLoader());
		p.recycle();
		assertEquals(101900, back.getRecId());
		assertEquals(101, back.getCategory().getCatCode());
		// Three values are checked in one string: the path "0.2" given to createRecord, the search
		// string set before writing, and the type 2 already asserted on the original record.
		assertEquals("0.2 mosquito 2", back.getPath() + " " + back.getSearchString() + " " + back.getType(c));
	}
}
