package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.R;
import com.quanetix.android.category.MedlineCategory;

/**
 * The MEDLINE search panel inside an inflated search layout (medl_search_activity_rl, or
 * medl_prime_layout_vf for the prime search, which also lists the saved searches). The search
 * button posts msg.obj = SearchData; so does a tap on a saved search.
 */
public class MedlSearchContainer {

	/** Set when the search field was long-clicked, so the activity skips its own action mode once. */
	public static boolean etLongClicked = false;

	private final ViewGroup container;
	private Handler searchButtonHandler = null;
	private AppCompatActivity activity;

	public MedlSearchContainer(ViewGroup container) {
		this.container = container;
	}

	public void setup(AppCompatActivity activity, FragmentManager fm, MedlineCategory mc, boolean primeFts) {
		this.activity = activity;
		final EditText termsEt = (EditText) container.findViewById(R.id.medl_terms_et);
		final EditText authorEt = (EditText) container.findViewById(R.id.medl_author_et);
		View.OnLongClickListener longClick = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				etLongClicked = true;
				return false;
			}
		};
		termsEt.setOnLongClickListener(longClick);
		authorEt.setOnLongClickListener(longClick);
		container.findViewById(R.id.medl_search_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				post(new SearchData(termsEt.getText().toString(), authorEt.getText().toString()));
			}
		});
		if (primeFts) {
			ForuProfile.getInstance(activity).addListener(MedlSearchContainer.class.getName(), new ForuProfile.ForuProfileChangedListener() {
				public void onForuProfileChanged(int type, int id) {
					updatePrimeViews();
				}
			});
		}
		updatePrimeViews();
	}

	public void setSearchButtonHandler(Handler h) {
		this.searchButtonHandler = h;
	}

	/** A search with nothing typed is not posted. */
	private void post(SearchData sd) {
		if (searchButtonHandler != null && sd.getQuery().length() > 0) {
			Message msg = searchButtonHandler.obtainMessage();
			msg.obj = sd;
			searchButtonHandler.sendMessage(msg);
		}
	}

	/** Lists the For You profile's saved searches (prime layout only). */
	public void updatePrimeViews() {
		LinearLayout saved = (LinearLayout) container.findViewById(R.id.medl_saved_ll);
		if (saved == null) {
			return;
		}
		saved.removeAllViews();
		for (final SearchData sd : ForuProfile.getInstance(activity).getSavedSearches()) {
			TextView tv = new TextView(activity);
			tv.setText(sd.getQuery());
			tv.setPadding(16, 16, 16, 16);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					post(sd);
				}
			});
			saved.addView(tv);
		}
	}
}
