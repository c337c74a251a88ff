/*
 * Lists journals fetched as a JSON array from the profile's journals endpoint and forwards taps to
 * handlers the host sets. onCreateView builds an empty adapter, wires the list and the subscribe
 * link, then calls initView, which fetches in the background and fills the adapter on the main
 * thread. The adapter field is shared by the click listener and the fetch callback, so initView
 * needs onCreateView to have created it first.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The For You journals list. Argument "medlCat" (MedlineCategory). A journal click posts a Message
 * whose data Bundle holds Parcelable "foruJournal"; the "choose journals" link posts msg.obj =
 * String url of the subscribe page.
 */
public class MedlJournalsFrag extends Fragment {

	private static final String TAG = "UB_MedlJournalsFrag";

	/**
	 * Either handler may stay null, and its taps are then dropped, so set both before the list is
	 * shown.
	 */
	private Handler journalClickHandler = null;
	private Handler journalSubsHandler = null;
	private ArrayAdapter<ForuJournal> adapter;

	public MedlJournalsFrag() {
	}

	public void setJournalClickHandler(Handler h) {
		this.journalClickHandler = h;
	}

	public void setJournalSubsHandler(Handler h) {
		this.journalSubsHandler = h;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.medl_journals_ll, container, false);
		// Starts empty; simple_list_item_1 shows each ForuJournal's toString as its row text.
		adapter = new ArrayAdapter<ForuJournal>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<ForuJournal>());
		ListView lv = (ListView) v.findViewById(R.id.medl_journals_lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (journalClickHandler != null) {
					Message msg = journalClickHandler.obtainMessage();
					// The list has no header or footer rows, so the click position indexes the
					// adapter directly.
					msg.getData().putParcelable("foruJournal", adapter.getItem(position));
					journalClickHandler.sendMessage(msg);
				}
			}
		});
		v.findViewById(R.id.medl_subs_tv).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (journalSubsHandler != null) {
					Message msg = journalSubsHandler.obtainMessage();
					msg.obj = ForuProfile.apiUrl(getActivity(), "subscribe");
					journalSubsHandler.sendMessage(msg);
				}
			}
		});
		initView(getActivity());
		return v;
	}

	/** Reloads the journals from the server (after the followed ones may have changed). */
	public void initView(Activity activity) {
		// The reply handler runs on the main looper so the adapter changes on the UI thread; a
		// null msg.obj, meaning no reply, leaves the old rows in place.
		PalmHelper.getWebDataInThread(ForuProfile.apiUrl(activity, "journals"), new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.obj != null) {
					try {
						JSONArray a = new JSONArray((String) msg.obj);
						// Clearing happens only after the whole reply parsed as an array, so text
						// that is not JSON keeps the old rows; a bad element midway leaves the
						// rows before it.
						adapter.clear();
						for (int i = 0; i < a.length(); i++) {
							adapter.add(new ForuJournal(a.getJSONObject(i)));
						}
					} catch (JSONException e) {
						Log.e(TAG, "journals: " + e);
					}
				}
				// True marks the message handled whether or not parsing worked.
				return true;
			}
		}));
	}
}
