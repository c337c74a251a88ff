package com.quanetix.android.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.TitleDB;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.BadgePropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The phone main screen's title list: the titles of the title list (downloaded or still
 * downloading), the profile's other entries, then in-app actions. Rows hold R.id.badge.
 */
public class CategoryNonTabletMainListModel extends BaseAdapter {

	private final UBActivity activity;
	private final ArrayList<Category> cats = new ArrayList<Category>();
	/** The titles still downloading: code to percent. */
	private final HashMap<Integer, Integer> progress = new HashMap<Integer, Integer>();
	private ArrayList<InAppAction> actions = new ArrayList<InAppAction>();

	public CategoryNonTabletMainListModel(UBActivity activity) {
		this.activity = activity;
	}

	public int getNumCats() {
		int n = 0;
		for (Category cat : cats) {
			if (cat instanceof ContentCategory) {
				n++;
			}
		}
		return n;
	}

	public boolean getCatIsClickable(int catCode) {
		return !progress.containsKey(catCode);
	}

	public void setUpdateProgress(int catCode, int percent) {
		setProgress(progress, catCode, percent);
		notifyDataSetChanged();
	}

	public void refresh() {
		loadCategories(activity, cats, false);
		notifyDataSetChanged();
	}

	/** @return true when a category is still downloading */
	public boolean initCatDownloadStates() {
		return initDownloadStates(activity, cats, progress);
	}

	/** The only category when there is just one, else null. */
	public Object getSingleCategory() {
		return cats.size() == 1 ? cats.get(0) : null;
	}

	public void setInAppActions(ArrayList<InAppAction> actions) {
		this.actions = actions;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cats.size() + actions.size();
	}

	/** A Category or an InAppAction. */
	@Override
	public Object getItem(int position) {
		return position < cats.size() ? cats.get(position) : actions.get(position - cats.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(R.layout.sync_cat_row, parent, false);
		bindRow(activity, row, getItem(position), progress);
		return row;
	}

	/**
	 * The main screen's categories: the titles of the title list in its order, then the entries
	 * that the saved profile has (MEDLINE, on the phone For You, Journals, then on the phone
	 * Favorites, History, Notes).
	 */
	static void loadCategories(Context c, ArrayList<Category> out, boolean tablet) {
		out.clear();
		JSONArray list = CategoriesDB.readCategoryList(UBActivity.getDataDir(c));
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			out.add(new ContentCategory(o.optInt("code"), o.optString("name"), o.optBoolean("fulltext")));
		}
		JSONObject p = Profile.getSavedProfile(c);
		if (p.optBoolean("medline")) {
			out.add(new MedlineCategory(c));
		}
		if (p.optBoolean("foru") && !tablet) {
			out.add(new ForuCategory(c.getString(R.string.sync_for_you), ForuCategory.ForuCatType.foru_feed));
		}
		if (p.optBoolean("foru")) {
			out.add(new ForuCategory(c.getString(R.string.sync_journals), ForuCategory.ForuCatType.foru_journals));
		}
		if (tablet) {
			return;
		}
		if (p.optBoolean("favorites")) {
			out.add(new FavoritesCategory(c.getString(R.string.sync_favorites)));
		}
		if (p.optBoolean("history")) {
			out.add(new HistoryCategory(c.getString(R.string.history)));
		}
		if (p.optBoolean("notes")) {
			out.add(new NotesCategory(c.getString(R.string.notes_category_title)));
		}
	}

	/** Marks each title of cats that is not on the device as downloading (0%); true if there is one. */
	static boolean initDownloadStates(Context c, ArrayList<Category> cats, HashMap<Integer, Integer> progress) {
		progress.clear();
		for (Category cat : cats) {
			if (cat instanceof ContentCategory && !TitleDB.getFile(c, ((ContentCategory) cat).getCatCode()).exists()) {
				progress.put(((ContentCategory) cat).getCatCode(), 0);
			}
		}
		return !progress.isEmpty();
	}

	/** Sets a downloading title's percent; 100 ends its download, which returns true. */
	static boolean setProgress(HashMap<Integer, Integer> progress, int catCode, int percent) {
		if (!progress.containsKey(catCode)) {
			return false;
		}
		if (percent >= 100) {
			progress.remove(catCode);
			return true;
		}
		progress.put(catCode, percent);
		return false;
	}

	/** Fills a sync_cat_row for a category (name, download percent, new-content badge) or an in-app action. */
	static void bindRow(Context c, View row, Object item, HashMap<Integer, Integer> progress) {
		TextView name = row.findViewById(R.id.sync_cat_name);
		TextView percentTV = row.findViewById(R.id.sync_cat_progress);
		Integer percent = null;
		boolean isNew = false;
		if (item instanceof InAppAction) {
			name.setText(((InAppAction) item).getDisplayText());
		} else {
			name.setText(((Category) item).getName());
			if (item instanceof ContentCategory) {
				String code = "" + ((ContentCategory) item).getCatCode();
				percent = progress.get(((ContentCategory) item).getCatCode());
				isNew = BadgePropsLoader.getProperties(c).containsKey(code);
			} else if (item instanceof ForuCategory && ((ForuCategory) item).getForuType() == ForuCategory.ForuCatType.foru_feed) {
				isNew = ForuProfile.getInstance(c).isTimelineUpdated();
			}
		}
		percentTV.setVisibility(percent == null ? View.GONE : View.VISIBLE);
		if (percent != null) {
			percentTV.setText(c.getString(R.string.sync_downloading, percent));
		}
		row.findViewById(R.id.badge).setVisibility(isNew ? View.VISIBLE : View.GONE);
	}
}
