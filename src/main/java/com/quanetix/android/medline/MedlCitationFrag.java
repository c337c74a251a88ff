package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;

/**
 * Shows one citation. Arguments "medlCat", "citation", "uiModeOrd" (UIMode ordinal). Text selected
 * in the title or abstract feeds the action-mode items: a note (NotesActivity for request code 7,
 * with the citation and the text), a search in the titles, or a MEDLINE search posted to the
 * results link handler (msg.obj = SearchData).
 */
public class MedlCitationFrag extends Fragment {

	public enum UIMode {
		citation_view
	}

	public static final int NOTE_REQUEST_CODE = 7;

	private Handler resultsLinkHandler = null;
	private Citation citation;
	private View view;

	public MedlCitationFrag() {
	}

	public void setResultsLinkHandler(Handler h) {
		this.resultsLinkHandler = h;
	}

	/** The citation shows in text views and makes no web requests, so none is reported. */
	public void setInterceptRequestHandler(Handler h) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		citation = getArguments().getParcelable("citation");
		view = inflater.inflate(R.layout.medl_citation_sv, container, false);
		text(R.id.medl_cit_header_tv).setText(citation.getString("journal") + ", " + citation.getString("date"));
		showOrHideHeaderTitle(UBActivity.isLandscape(getActivity()));
		updateNotes();
		return view;
	}

	private TextView text(int id) {
		return (TextView) view.findViewById(id);
	}

	/** Shows the citation and its note (kept in NotesDB by NotesActivity), if any. */
	public void updateNotes() {
		text(R.id.medl_cit_title_tv).setText(citation.getString("title"));
		text(R.id.medl_cit_authors_tv).setText(citation.getString("authors"));
		text(R.id.medl_cit_abstract_tv).setText(citation.getString("abstract"));
		String note = NotesDB.getInstance(getActivity()).getCitationNote(citation);
		text(R.id.medl_cit_note_tv).setText(note == null ? "" : note);
		text(R.id.medl_cit_note_tv).setVisibility(note == null || note.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/** The journal and date line shows in landscape only. */
	public void showOrHideHeaderTitle(boolean show) {
		if (view != null) {
			text(R.id.medl_cit_header_tv).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private String selectedText() {
		for (int id : new int[] { R.id.medl_cit_abstract_tv, R.id.medl_cit_title_tv }) {
			TextView tv = text(id);
			if (tv.hasSelection()) {
				return tv.getText().subSequence(tv.getSelectionStart(), tv.getSelectionEnd()).toString();
			}
		}
		return "";
	}

	public void onContextualMenuItemClicked(MenuItem item) {
		String sel = selectedText();
		Activity activity = getActivity();
		int id = item.getItemId();
		if (id == R.id.action_note) {
			Intent i = new Intent(activity, NotesActivity.class);
			i.putExtra(UBActivity.IntentExtraField.medline_citation.name(), citation);
			i.putExtra(Intent.EXTRA_TEXT, sel);
			activity.startActivityForResult(i, NOTE_REQUEST_CODE);
		} else if (id == R.id.action_fts) {
			SearchActivity.startFulltextSearch(activity, sel);
		} else if (id == R.id.action_medlsearch && resultsLinkHandler != null && sel.length() > 0) {
			Message msg = resultsLinkHandler.obtainMessage();
			msg.obj = new SearchData("\"" + sel.replace("\"", "") + "\"", null);
			resultsLinkHandler.sendMessage(msg);
		}
	}
}
