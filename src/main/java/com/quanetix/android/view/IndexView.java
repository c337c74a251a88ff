/*
 * A ViewFlipper that pages through one content category's index: page 0 lists the category's index
 * nodes, and each later page lists index entries, one page per level of sub index. Taps on either
 * list send a URL with its catind type to indexItemHandler, push a deeper page, or return an
 * in-app purchase to the activity with result code 1 and finish it. curPage tracks the shown child
 * and is kept in step by the overridden showNext and showPrevious. setUpIndexListLayout drops
 * pages past curPage and appends a new one, so it must run before showNext. Title changes go to
 * updateActionBarHandler as a name, or null at the node list.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.model.IndexNodeModel;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.utility.PropsLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IndexView extends ViewFlipper {
	// variables
	private static final int MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO = 60;

	private UBActivity activity;
	private IndexNodeModel indexNodeModel;
	private IndexListModel indexListModel;

	private String catName = "";
	private ContentCategory category;
	private View indexNodeLayout;
	private Handler indexItemHandler;
	private Handler updateActionBarHandler;
	private EditText curJumpToET;
	/**
	 * Index of the child being shown: 0 is the node list, and each entered index or sub index adds
	 * one.
	 */
	private int curPage = 0;

	private View.OnClickListener searchOCL = null;
	/**
	 * Set by the list's touch listener and consumed by the item click, so a click with no touch
	 * seen first is ignored; a swipe back clears it so the fling does not also open an item.
	 */
	private boolean listTapped = false;
	private FavsAndHistoryFullView fahfv = null;
	private boolean singleChannel;
	private ListView nodeLV;
	/**
	 * URL of the last entry sent to indexItemHandler; in tab mode a repeat tap on the same URL is
	 * dropped unless its catind type is 2.
	 */
	private String curURL = "";

	/**
	 * Filled by reflection each time a long alphabetical list is built.
	 */
	private Method setFastScrollAlwaysVisibleMethod;

	public IndexView(Context context) {
		super(context);
	}

	// constructor
	public IndexView(final UBActivity activity, ContentCategory category,
			Handler indexItemHandler, Handler updateActionBarHandler) {
		super(activity);
		this.activity = activity;
		this.category = category;
		this.indexItemHandler = indexItemHandler;
		this.updateActionBarHandler = updateActionBarHandler;

		// Single-channel mode only changes which node layout is inflated.
		singleChannel = activity.isSingleChannel(activity);

		if (this.singleChannel)
			indexNodeLayout = activity.getLayoutInflater().inflate(
					R.layout.index_node_sc_layout, null);
		else
			indexNodeLayout = activity.getLayoutInflater().inflate(
					R.layout.index_node_layout, null);
		nodeLV = (ListView) indexNodeLayout.findViewById(R.id.index_node_lv);
		nodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// determine what type of item we are dealing with
				Object obj = indexNodeModel.getItem(position);
				// Purchase rows end the activity and hand the action back through the iap_buy
				// extra.
				if (obj instanceof InAppAction) {
					InAppAction iaa = (InAppAction) obj;
					Log.i("UB_BILLING",
							"IV google type: " + iaa.getGoogleType());
					Log.i("UB_BILLING",
							"IV prod id:" + iaa.getProductId());
					Log.i("UB_BILLING", "IV url:" + iaa.getUrl());
					Log.i("UB_BILLING", "IV price:" + iaa.getPrice());

					Intent intent = new Intent();
					intent.putExtra(UBActivity.IntentExtraField.iap_buy.name(), iaa);
					activity.setResult(1, intent);
					activity.finish();
				} else { // IndexNode case
					IndexNode in = (IndexNode) obj;
					// Nodes named Favorites, History or Notes open the favorites activity, with
					// flags saying which one was picked.
					if (in.getName().equals(UBActivity.getFavoritesString(activity))
							|| in.getName().equals(
									activity.getString(R.string.history))
							|| in.getName().equals(
									activity.getString(R.string.notes_category_title))) {
						activity.openFavoritesActivity(activity, 
								in.getName().equals(activity.getString(R.string.history)),
								in.getName().equals(activity.getString(R.string.notes_category_title)));
					} else {
						// if this is a normal index node entry jump directly to
						// the url
						int code = in.getCode();
						// A positive code means the node points straight at one entry, so its URL
						// is built from the code and sent without pushing a page.
						if (code > 0) {
							IndexEntry ie = indexListModel.getIEFromCode(code);
							Message msg = new Message();
							String url = IndexRecord.getUrl(code, "0");
							msg.obj = url;
							msg.arg1 = ie.getCatindType();
							indexItemHandler.sendMessage(msg);
						} else {
							// The adapter position is mapped to the real node index, because the
							// adapter rows are not taken as the node indices.
							indexListModel
									.setIndexNode(indexNodeModel
											.getRealIndexNodePosition(position));
							setUpIndexListLayout();
							showNext();
							Message msg = new Message();
							// This message carries no URL (obj stays null), unlike the URL
							// messages.
							indexItemHandler.sendMessage(msg); // send empty msg
							((UBAndroid) (activity.getApplication()))
									.logFirebaseAnalyticsEvent(
											UBAndroid.AnalyticsView.index_view,
											category.getName(), getClass().getSimpleName(),
											in.getName());
							sendActionBarMsg(in.getName());
						}
					}
				}
			}

		});
		// The node layout is always child 0, the page showFirst returns to.
		addView(indexNodeLayout, new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		update(category);
	}

	public void update(ContentCategory category) {
		// Matching is by category name, so a second category with the same name does not rebuild
		// the models.
		if (catName.equals(category.getName())) { // already showing this category
			return;
		}
		catName = category.getName();
		showFirst();
		// Deeper pages belong to the old category's lists and are dropped before the models are
		// replaced.
		while(getChildCount() > 1)
			removeViewAt(1);
		// IndexNodeModel posts here with a parcelable "IAA": when present the purchase banner is
		// shown, otherwise it is hidden.
		indexNodeModel = new IndexNodeModel(activity, category,
				new Handler(new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						LinearLayout llg = (LinearLayout) indexNodeLayout
								.findViewById(R.id.purchase_ll);
						InAppAction iaa = (InAppAction) msg.getData()
								.getParcelable("IAA");
						if (iaa != null) {
							Log.i("UB_BILLING",
									"IV google type: " + iaa.getGoogleType());
							Log.i("UB_BILLING",
									"IV prod id:" + iaa.getProductId());
							Log.i("UB_BILLING",
									"IV url:" + iaa.getUrl());
							Log.i("UB_BILLING",
									"IV price:" + iaa.getPrice());
							if (llg != null) {
								llg.setVisibility(View.VISIBLE);
								LinearLayout preview_banner_ll = (LinearLayout) llg
										.findViewById(R.id.preview_banner_ll);
								TextView custom_tv = (TextView) llg
										.findViewById(R.id.custom_tv);

								// if the user is currently in preview mode, then use a different banner			
								if (PropsLoader.getProperties(activity).getSignInFlag()
										== OnBoardingWebView.SignInFlag.previewing) {
									preview_banner_ll.setVisibility(View.VISIBLE);
									custom_tv.setVisibility(View.GONE);
								} else {
									preview_banner_ll.setVisibility(View.GONE);
									
									custom_tv.setVisibility(View.VISIBLE);
									custom_tv.setText(iaa.getDisplayText());
								}

								// Tapping the banner returns the same result as tapping a purchase
								// row in the list.
								llg.setOnClickListener(new View.OnClickListener() {

									public void onClick(View v) {
										Intent intent = new Intent();
										intent.putExtra(
												UBActivity.IntentExtraField.iap_buy.name(),
												iaa);
										activity.setResult(1,
												intent);
										activity.finish();
									}

								});
							}
						} else {
							if (llg != null) {
								llg.setVisibility(View.GONE);
							}
						}
						// Returning false lets the Handler also run its own handleMessage after
						// this callback.
						return false;
					}
				}));
		
		nodeLV.setAdapter(indexNodeModel);
		indexListModel = new IndexListModel(activity, category);
	}

	public void updateFavsAndHistory() {
		if (fahfv != null) {
			fahfv.initialize(activity, null);
		}
	}

	// set up the click listener for the list of index items
	private void setOnItemClickListener(ListView lv) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Guards against clicks not preceded by a touch recorded on this list.
				if (listTapped == false)
					return;
				else
					listTapped = false;

				IndexEntry ie = (IndexEntry) indexListModel.getItem(position);
				// In tab mode the tapped row stays highlighted, so the list is redrawn.
				if (UBActivity.getTabMode()) {
					indexListModel.setCurSelectedItem(position);
					indexListModel.notifyDataSetInvalidated();
				}
				if (curJumpToET != null)
					curJumpToET.setText("");
				// A sub index opens as a new page; any other entry sends its URL.
				if (ie.isSubindex()) {
					indexListModel.enterSubIndex(ie);
					setUpIndexListLayout();
					showNext();
					Message msg = new Message();
					indexItemHandler.sendMessage(msg);
					((UBAndroid) (activity.getApplication()))
							.logFirebaseAnalyticsEvent(
									UBAndroid.AnalyticsView.index_view, category.getName(),
									getClass().getSimpleName(), ie.getName());
					sendActionBarMsg(ie.getName());
				} else {
					String url = ie.getUrl();
					int catindType = ie.getCatindType();
					if (url.equals(getCurURL())
							&& UBActivity.getTabMode() && catindType != 2)
						return;
					setCurURL(url);
					Message msg = new Message();
					msg.obj = url;
					msg.arg1 = catindType;
					indexItemHandler.sendMessage(msg);
				}
			}
		});
	}

	private void setJumpToTextChangedListener(final ListView lv) {
		// Captured now, so later pages replacing curJumpToET do not change which field this
		// watcher restores.
		final EditText jumpToET = curJumpToET;
		jumpToET.addTextChangedListener(new TextWatcher() {
			private String formerJumpToText = "";

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Saved before each edit so a change with no match can be undone.
				formerJumpToText = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String jumpToStr = s.toString();

				// nothing to do for empty text
				if (jumpToStr.length() <= 0)
					return;

				// find the matching entry
				int i = indexListModel.findEntry(jumpToStr);

				// Example: if "Ab" matches but "Abx" does not, the field goes back to "Ab"; that
				// setText runs this watcher again with the old text.
				if (i < 0) { // no matches!
					jumpToET.setText(formerJumpToText);
					jumpToET.setSelection(jumpToET.getText().length());
				} else if (lv != null)
					lv.setSelection(i);
			}

		});

	}

	// listener for swipe to go back
	private void setOnListGestureDetector(final ListView lv) {
		final DisplayMetrics dm = activity.getDisplayMetrics(activity);
		// Thresholds scale with density: at 160 dpi the allowed vertical drift is 320 px and the
		// minimum speed 320 px/s.
		final int SWIPE_MAX_OFF_PATH = 2 * dm.densityDpi;
		// With a 1080 px wide screen a swipe must travel over 270 px; in tab mode 310 / 4 gives 77
		// px.
		final int SWIPE_MIN_DISTANCE = getViewWidth(activity) / 4;
		final int SWIPE_THRESHOLD_VELOCITY = 2 * dm.densityDpi;

		class SwipeBackGestureListener extends
				GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				try {
					// Too much vertical travel means a scroll, not a swipe back, so the fling is
					// ignored.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
						return true;
					// right to left swipe... this means the user wants to go
					// "forward" so don't do anything
					// left to right swipe... this means the user wants to go
					// "back" so just call goBack()
					if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						goBack();
						listTapped = false;
					}

				} catch (Exception e) {
				}
				return true;
			}
		}

		final GestureDetector gd = new GestureDetector(
				new SwipeBackGestureListener());

		lv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// item clicks are only handled after a touch on the list;
				// a swipe back clears this flag again
				listTapped = true;

				gd.onTouchEvent(event);
				// Returning false leaves scrolling and item clicks to the ListView itself.
				return false;
			}
		});
	}

	private void setUpIndexListLayout() {
		// full layout for the index list
		RelativeLayout indexListLayout = (RelativeLayout) activity
				.getLayoutInflater().inflate(R.layout.index_list_layout, null);
		// Example: with curPage 1 and four children, children are removed down to two, so the new
		// page becomes child 2, the one showNext reveals.
		while (getChildCount() - 1 > curPage)
			removeViewAt(getChildCount() - 1);
		addView(indexListLayout, new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		FrameLayout rootView = (FrameLayout) indexListLayout
				.findViewById(R.id.index_list_fl);

		ListView lv = (ListView) activity.getLayoutInflater().inflate(
				R.layout.lv, null);
		rootView.addView(lv, new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		lv.setAdapter(indexListModel);

		setOnItemClickListener(lv);

		RelativeLayout jgroup = (RelativeLayout) indexListLayout
				.findViewById(R.id.jump_to_group);
		curJumpToET = (EditText) indexListLayout
				.findViewById(R.id.jump_to_edit_text);

		if (indexListModel.isAlphabetical()) {

			// The jump-to field and fast scroll appear only for alphabetical lists of at least 60
			// entries.
			if (indexListModel.getCount() >= MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO) {
				
				lv.setFastScrollEnabled(true);
				// invoked via reflection
				try {
					// The method is looked up at run time; if lookup or call fails the stack trace
					// is printed and fast scroll stays enabled without being forced visible.
					setFastScrollAlwaysVisibleMethod = 
						Class.forName("android.widget.ListView").getMethod
							("setFastScrollAlwaysVisible", new Class[] { boolean.class });
					setFastScrollAlwaysVisibleMethod.invoke(lv, new Object[] { true });
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

				jgroup.setVisibility(View.VISIBLE);
				setJumpToTextChangedListener(lv);
				
			} else
				jgroup.setVisibility(View.GONE);
		} else {
			jgroup.setVisibility(View.GONE);
		}

		setOnListGestureDetector(lv);
	}

	private int getViewWidth(UBActivity activity) {
		// Tab mode uses a fixed 310 px width rather than the screen width.
		return UBActivity.getTabMode() ? 310 : activity
				.getDisplayMetrics(activity).widthPixels;
	}

	public void showFirst() {
		// Steps back one page at a time, each with the slide-right animation.
		while (curPage > 0)
			showPrevious();
	}

	// transition to the next page
	@Override
	public void showNext() {
		// Bounds keep curPage within the children, so extra calls are no-ops.
		if (curPage >= getChildCount() - 1)
			return;
		setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftin));
		setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftout));
		curPage++;
		super.showNext();
	}

	// transition to the previous page
	@Override
	public void showPrevious() {
		if (curPage <= 0)
			return;
		setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightin));
		setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightout));
		curPage--;
		super.showPrevious();
	}

	public boolean canGoBack() {
		return curPage > 0;
	}

	public void goBack() {
		String name = indexListModel.getCurIndexName();
		// Above page 1 the list model leaves one sub index level and the title becomes the
		// parent's name; at page 1 the selection is cleared and a null title marks the node list.
		if (curPage > 1) { // this means we are inside a sub index
			indexListModel.exitSubIndex();
			name = indexListModel.getCurIndexName();
			((UBAndroid) (activity.getApplication()))
					.logFirebaseAnalyticsEvent(
							UBAndroid.AnalyticsView.index_view,
							indexListModel.getCategory().getName(),
							getClass().getSimpleName(), name);
		} else if (curPage == 1) {
			indexListModel.setCurSelectedItem(-1);
			name = null;
		}
		sendActionBarMsg(name);
		showPrevious();
	}

	public void goAllTheWayBack() {
		// Each goBack lowers curPage by one until page 0.
		while (canGoBack()) {
			goBack();
		}
	}

	public EditText getCurJumpToEditText() {
		return curJumpToET;
	}

	public void setCurURL(String curURL) {
		this.curURL = curURL;
	}

	public String getCurURL() {
		return curURL;
	}

	public void setIndexNode(ContentCategory cc, int indexNodeIndex,
			String indexNodeIndices) {
		// Index 0 is always tried; any other index past the node count falls back to 0 with no sub
		// index path.
		if (indexNodeIndex == 0 || indexNodeIndex < indexNodeModel.getCount()) {
			String name = indexNodeModel.getIthIndexNode(indexNodeIndex)
					.getName();
			indexListModel.setIndexNode(indexNodeIndex);
			setUpIndexListLayout();
			showNext();

			// deal with the indexNodeIndices
			if (indexNodeIndices != null) {
				// should match stuff of the form "xx" or "xx.xx.xx" -- i.e.
				// indices separated by periods
				if (indexNodeIndices.matches("^(\\d+\\.?)*\\d+$")) {
					List<String> items = Arrays.asList(indexNodeIndices
							.split("\\."));
					Iterator<String> iter = items.iterator();
					while (iter.hasNext()) {
						String item = iter.next();
						int i = Integer.parseInt(item);
						IndexEntry ie = (IndexEntry) indexListModel.getItem(i);
						if (ie != null && ie.isSubindex()) {
							name = ie.getName();
							indexListModel.enterSubIndex(ie);
							setUpIndexListLayout();
							showNext();
						}
					}
				}
			}

			Message msg = new Message();
			// Sent after all pages are pushed, with no URL, as in the node tap.
			indexItemHandler.sendMessage(msg); // send empty msg
			sendActionBarMsg(name);
		} else
			setIndexNode(cc, 0, null);
	}

	/**
	 * A null name is sent as is.
	 */
	private void sendActionBarMsg(String name) {
		Log.i("jjjactionbarmsg", "name: " + name);
		Message msg = new Message();
		msg.obj = name;
		updateActionBarHandler.sendMessage(msg);
	}

	public void notifyListModelChange() {
		// this function should get called whenever there is a change that
		// affects the index in some way
		if (indexListModel != null) { 
			// Only the entry list model is reset; the node list and pushed pages stay as they are.
			indexListModel.reset();
		}
	}
}
