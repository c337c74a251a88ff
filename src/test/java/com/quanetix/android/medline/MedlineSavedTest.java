package com.quanetix.android.medline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.IndexTest;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.NotesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.Host;

/** Where MEDLINE meets the saved items: a note on a citation (the tablet panel's saved searches: SyncMainScreenTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class MedlineSavedTest {
	private Context c;

	@Before
	public void signedIn() throws Exception {
		Host.prepare();
		c = RuntimeEnvironment.getApplication();
		IndexTest.signIn(c, "K67");
		ForuProfile.resetInstance();
	}

	@Test
	public void citationNoteIsKeptAndShown() {
		MedlineTabActivity a = Robolectric.buildActivity(MedlineTabActivity.class,
				new Intent().putExtra(IntentExtraField.category.name(), new MedlineCategory(c))).setup().get();
		((EditText) a.findViewById(R.id.medl_terms_et)).setText("spacer");
		a.findViewById(R.id.medl_search_b).performClick();
		Host.idle(2000);
		shadowOf((ListView) a.getSupportFragmentManager().findFragmentByTag("frag0").getView().findViewById(R.id.medl_results_lv)).performItemClick(0);
		Host.idle(500);
		TextView abs = a.getSupportFragmentManager().findFragmentByTag("frag1").getView().findViewById(R.id.medl_cit_abstract_tv);
		Selection.setSelection((Spannable) abs.getText(), 9, 19);
		a.onContextualMenuItemClicked(new RoboMenuItem(R.id.action_note));
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		NotesActivity n = Robolectric.buildActivity(NotesActivity.class, started.intent).setup().get();
		EditText et = n.findViewById(R.id.notes_et);
		assertEquals("spacer use", et.getText().toString());
		et.append(" at home");
		n.findViewById(R.id.notes_save_b).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(Host.screenText(a).contains("spacer use at home"));
	}
}
