/*
 * Shows a paged list of citations fetched as JSON, from a feed url or a search url built from the
 * SearchData argument. onCreateView resolves the url and heading, adds a footer row and loads the
 * first page; loadPage appends up to PAGE_SIZE more citations from the current row count and
 * writes the server's total into the heading. The loading flag keeps footer taps from starting
 * overlapping requests, and count decides when the footer is removed.
 */
package com.quanetix.android.medline;

import android.net.Uri;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list of MEDLINE results (search results, For You feed or a journal's articles). Arguments
 * "medlCat", "searchData", "feedUrl", "listTopText", "listType" (CitListType ordinal); without a
 * feed url the list is the search's. Pages of PAGE_SIZE citations; a "More results" row loads the
 * next while the server has more. An item click posts msg.obj = Citation with arg1 =
 * MedlCitationFrag.UIMode ordinal.
 */
public class MedlResultsFrag extends Fragment {

	public enum CitListType {
		foru_feed,
		journal_article_list
	}

	public static final int PAGE_SIZE = 10;
	private static final String TAG = "UB_MedlResultsFrag";

	private Handler listItemClickHandler = null;
	private ArrayAdapter<Citation> adapter = null;
	private ListView lv;
	private TextView topTv;
	private TextView moreTv;
	private String url;
	private String title;
	/**
	 * -1 until a reply carries a total; it then shows as 0 and never removes the footer.
	 */
	private int count = -1;
	private boolean loading = false;

	public MedlResultsFrag() {
	}

	public void setListItemClickHandler(Handler h) {
		this.listItemClickHandler = h;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.medl_results_ll, container, false);
		Bundle args = getArguments();
		url = args.getString("feedUrl");
		title = args.getString("listTopText");
		// A feed url wins; otherwise the search query builds the url and also replaces listTopText
		// as the heading.
		if (url == null) {
			SearchData sd = args.getParcelable("searchData");
			url = ForuProfile.apiUrl(getActivity(), "search") + "&q=" + Uri.encode(sd.getQuery());
			title = sd.getQuery();
		}
		topTv = (TextView) v.findViewById(R.id.medl_list_top_tv);
		topTv.setText(title);
		lv = (ListView) v.findViewById(R.id.medl_results_lv);
		moreTv = new TextView(getActivity());
		moreTv.setText(R.string.medl_more_results);
		moreTv.setPadding(24, 24, 24, 24);
		lv.addFooterView(moreTv);
		adapter = new ArrayAdapter<Citation>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<Citation>());
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the adapter count can only be the footer, so that tap loads
				// the next page.
				if (position >= adapter.getCount()) {
					loadPage();
				} else if (listItemClickHandler != null) {
					Message msg = listItemClickHandler.obtainMessage();
					msg.obj = adapter.getItem(position);
					msg.arg1 = MedlCitationFrag.UIMode.citation_view.ordinal();
					listItemClickHandler.sendMessage(msg);
				}
			}
		});
		loadPage();
		return v;
	}

	private void loadPage() {
		if (loading) {
			return;
		}
		loading = true;
		// The offset is the rows already held: with 20 rows this asks for &start=20&max=10. The
		// parameters begin with &, so url is expected to carry a query part already.
		PalmHelper.getWebDataInThread(url + "&start=" + adapter.getCount() + "&max=" + PAGE_SIZE, new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Cleared first, on the main looper, so an empty or failed reply still lets a
				// footer tap try again.
				loading = false;
				try {
					if (msg.obj != null) {
						JSONObject reply = new JSONObject((String) msg.obj);
						count = reply.getInt("count");
						JSONArray cits = reply.getJSONArray("citations");
						for (int i = 0; i < cits.length(); i++) {
							adapter.add(new Citation(cits.getJSONObject(i)));
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "page: " + e);
				}
				// Runs even when parsing failed, so the heading always shows the title with the
				// total, 0 while count is -1.
				topTv.setText(topTv.getContext().getString(R.string.medl_results_count, title, Math.max(count, 0)));
				// With count 23, the third page brings the rows to 23 and the footer goes; while
				// count is -1 it stays.
				if (adapter.getCount() >= count && count >= 0) {
					lv.removeFooterView(moreTv);
				}
				return true;
			}
		}));
	}

	public void notifyDataSetChanged() {
		// Does nothing before onCreateView has created the adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
