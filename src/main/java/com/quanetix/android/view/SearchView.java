/*
 * Builds a two-tab search screen: an index tab that searches category indexes as the user types,
 * and a full-text tab that offers word suggestions while typing and runs a full-text search on
 * submit. Typing, tab touches, the search button and list taps all lead into background workers.
 * Their results come back through Handlers created on the main thread, which swap adapters on one
 * ListView inside the inner flipper searchVF. Index and suggestion workers share pendingSearchText
 * and the static waitingOnThread flag: while a worker runs, a new request only records its text,
 * and the worker re-runs with the latest text before posting. Tapping a leaf entry posts it to
 * resultSelectHandler, while tapping a sub-index entry pushes a new list panel onto searchVF.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.res.ResourcesCompat;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.model.IndexSearchResultsListModel;
import com.quanetix.android.model.SearchResultsListModel;
import com.quanetix.android.model.SuggestionsListModel;
import com.quanetix.android.search.FTAutoComplete;
import com.quanetix.android.search.FTSearch;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.search.SuggestedWord;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class SearchView extends ViewFlipper {
	private ImageButton searchBtn;
    private ListView searchLV;
	private TextView messageTV;
	private RelativeLayout pbrl;
	private Handler resultSelectHandler;
    /**
     * Category search items keyed by a string, filled by CategoriesDB in the constructor; index
     * searches query every value, and sub-index taps look one up by category code.
     */
    private HashMap<String, CategorySearchItem> csiList = null;
    /**
     * Adapter for index results on the main list; each finished, uninterrupted index search
     * replaces its results.
     */
    private IndexSearchResultsListModel isrlm;
	/**
	 * Adapter for full-text hits, attached to searchLV only when a full-text search finds at least
	 * one hit.
	 */
	final SearchResultsListModel srlm;
	/**
	 * Adapter for word suggestions and for the non-clickable no-results row.
	 */
	private SuggestionsListModel slm;
	/**
	 * Latest index or suggestion worker. A full-text search interrupts it so that its loop ends
	 * and it posts null results, and the main-thread handlers reset this to null when they finish.
	 */
	private Thread runningSearchThread;
	/**
	 * Static, so it is shared by every SearchView: while any instance's index or suggestion thread
	 * runs, no new index or suggestion thread starts. It is set before the worker thread starts and
	 * cleared only in the main-thread handlers.
	 */
	private static volatile boolean waitingOnThread;
	private EditText searchET;
	/**
	 * One-shot mode of the current index search: the worker stops at the first category returning
	 * -1, and the handler sends item 0 to resultSelectHandler. It is reset to false when the
	 * worker has to re-run for changed text.
	 */
	private boolean localOneShotSearch;
	/**
	 * Inner flipper holding the main list and any stacked sub-index panels; removeAllViews
	 * followed by addView(searchLV) resets it to the single list.
	 */
	private ViewFlipper searchVF;
	/**
	 * Newest text asked for, written on the main thread. Workers read it to decide whether to
	 * search again, and the index handler uses it for highlighting and the no-results message.
	 */
	private String pendingSearchText = "";
	private HashMap<String, CategorySearchItem> catsToSearch = new HashMap<String, CategorySearchItem>();
	private Button indexRadio;
	private Button fulltextRadio;
	/**
	 * 0 for the index tab and 1 for full-text, as returned by getCurTabIndex and taken by
	 * setCurTabIndex.
	 */
	private int curTabIndex = 0;
	/**
	 * Tab colour: the selected tab uses it as text colour on black, and the other tab uses it as
	 * background; it is -1 until the constructor reads the resource.
	 */
	private int medlBGColor = -1;
	/**
	 * Direction codes for setupIndexAnimation.
	 */
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int DOWN = 2;
	
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 15589;

	/**
	 * Finds all child views in viewGroup, which must contain the search layout ids, selects the
	 * index tab, loads the category search items and wires every listener, then adds viewGroup as
	 * this flipper's child.
	 */
	public SearchView (final UBActivity act, ViewGroup viewGroup, ViewGroup parentFrame,
			Category category, Handler resultSelectHandler) {
		super(act);
		
	   	((UBAndroid) act.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index, "", getClass().getSimpleName(), "");

		searchLV = (ListView)viewGroup.findViewById(R.id.search_lv);
		searchVF = (ViewFlipper)viewGroup.findViewById(R.id.search_vf);
        messageTV = (TextView)viewGroup.findViewById(R.id.search_message_tv);
        pbrl = (RelativeLayout)viewGroup.findViewById(R.id.search_prog_bar_rl);
        this.resultSelectHandler = resultSelectHandler;
        
        this.indexRadio = (Button)viewGroup.findViewById(R.id.indexTab);
        this.fulltextRadio = (Button)viewGroup.findViewById(R.id.fulltextTab);
        this.medlBGColor = ResourcesCompat.getColor(getResources(), R.color.medl_bg_color, null);
        // Tab selection is held in the buttons' pressed state, set by hand here and in the switch
        // methods; the text watcher reads fulltextRadio.isPressed() to choose between suggestions
        // and index search.
        this.indexRadio.setPressed(true);
        this.indexRadio.setTextColor(medlBGColor);
        this.indexRadio.setBackgroundColor(Color.BLACK);
        this.fulltextRadio.setPressed(false);
        this.fulltextRadio.setTextColor(Color.BLACK);
        this.fulltextRadio.setBackgroundColor(medlBGColor);
    	// Without full-text search the tab row is hidden, leaving only the index tab.
    	if (!UBActivity.hasFulltextSearch()) {
        	LinearLayout layout = (LinearLayout)viewGroup.findViewById(R.id.searchtabLayout);
        	layout.setVisibility(View.GONE);
    	}

        searchBtn = (ImageButton)viewGroup.findViewById(R.id.search_btn);
        this.srlm = new SearchResultsListModel(act);
        this.isrlm = new IndexSearchResultsListModel(act);
        searchLV.setAdapter(this.isrlm); 

        this.csiList = new HashMap<String, CategorySearchItem>();
        CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(act);
        categoriesDB.collectCategorySearchItems(act, this.csiList, PropsLoader.getCreatorId(act));
        
        searchET = (EditText)viewGroup.findViewById(R.id.search_et);
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the keyboard's search action triggers a full-text search, and only when
		        // full-text search exists; returning false leaves the event to default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH && UBActivity.hasFulltextSearch()) {
		        	fulltextSearch(act, true);
		        }
				return false;
			}
		});
        searchET.addTextChangedListener(new TextWatcher() {
            
           public void afterTextChanged(Editable s) { 
        	   // Fires on each edit, including setText calls from this class, so setting the
        	   // field's text also starts work on the current tab.
        	   if (fulltextRadio.isPressed()) {
        		   if (s.toString().length() != 0) {
	        		   messageTV.setText("");
	        		   searchVF.removeAllViews();
	        		   searchLV.setAdapter(slm);
	        		   searchVF.addView(searchLV);
	        		   // Passing null means no not-found row is put in front of the suggestions.
	        		   startSuggestionsThread(act, s.toString(), null);
        		   } else {
        			   // Empty text on the full-text tab just clears the suggestion list.
        			   slm.setResults(new ArrayList<>());
   					   slm.notifyDataSetInvalidated();
        		   }
        	   } else {
        		   // On the index tab any edit, even to empty text, resets the flipper to the main
        		   // list, dropping sub-index panels, and starts an index search for the new text.
        		   searchVF.removeAllViews();
                   searchLV.setAdapter(isrlm);
                   searchVF.addView(searchLV);
        		   startSearchThread(s.toString());
        	   }
           }
           public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
           public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        this.slm = new SuggestionsListModel(act);
        slm.setEditText(searchET);

	    searchLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent,
					final View view,
					int position,
					long id) {

	    			ListView lv = (ListView)parent;
	    			// The current adapter decides the row type: index entries from either index
	    			// list, suggestions, or otherwise full-text results.
	    			Object obj = (lv.getAdapter()).getItem(position);
	    			IndexEntry entry;
	    			if (obj instanceof IndexEntry) {
	    				entry = (IndexEntry)obj;
	    			} else if (obj instanceof SuggestedWord) {
	    				SuggestedWord sw = (SuggestedWord)obj;
	    				if (sw.isClickable()) {
		    				// A clickable suggestion replaces the field's text, which fires the
		    				// text watcher, then clears the suggestions and runs a full-text
		    				// search on that word.
		    				searchET.setText(sw.getWord());
		    				pendingSearchText = searchET.getText().toString();
		    				searchET.setSelection(searchET.getText().length());
		    	        	slm.setResults(new ArrayList<>());
							slm.notifyDataSetInvalidated();
		    				fulltextSearch(act, true);
	    				}
	    				return;
	    			} else {
	    				SearchResult sr = (SearchResult)obj;
	    				// A full-text hit is wrapped as an IndexEntry carrying the search text, so
	    				// it reaches resultSelectHandler in the same form as an index entry.
	    				entry = new IndexEntry(sr.getTitle(), sr.getDocid(), 0, sr.getCatCode(), false, false, null, null, null, 1);
	    				entry.setSearchString(searchET.getText().toString());
	    			}
	    			
	    			// An entry with id -1 acts as a back row: slide right to the previous panel,
	    			// then drop the list's panel, which is the list itself when it sits directly
	    			// in searchVF and otherwise its parent layout.
	    			if (entry.getId() == -1) {
	    		        setupIndexAnimation(act, RIGHT);
	                    searchVF.showPrevious();
	                    searchVF.removeViewInLayout(lv.getParent() == searchVF ? lv : (View) lv.getParent());
	                    
	    			} else if (entry.isSubindex()) {
	                    LayoutInflater infl = act.getLayoutInflater();
	        			final LinearLayout subIndexLL = (LinearLayout)infl.inflate(R.layout.search_subindex_ll, null);
	    	 	        final IndexSearchResultsListModel indexResultsModel = new IndexSearchResultsListModel(act);
	    	 	        ListView subIndexLV = (ListView)subIndexLL.findViewById(R.id.lv);
	    	            subIndexLV.setAdapter(indexResultsModel);
	    	            TextView headerTV = (TextView)subIndexLL.findViewById(R.id.sub_index_tv);
	    	    	    headerTV.setText(entry.getName());
	    	    	    
	    	    	    RelativeLayout hdrRL = (RelativeLayout)subIndexLL.findViewById(R.id.sub_index_rl);
	    	    	    // Highlights the header and its first two children on touch down and
	    	    	    // restores white on up; returning false lets the click listener still run.
	    	    	    hdrRL.setOnTouchListener(new OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								int action = event.getAction();
						        if (action == MotionEvent.ACTION_DOWN) {
						        	v.setBackgroundColor(Color.argb(0xff, 0xff, 0xa5, 00));
									RelativeLayout rl = (RelativeLayout)v;
									rl.getChildAt(0).setBackgroundColor(Color.argb(0xff, 0xff, 0xa5, 00));
									rl.getChildAt(1).setBackgroundColor(Color.argb(0xff, 0xff, 0xa5, 00));
						        } else if (action == MotionEvent.ACTION_UP) {
						        	v.setBackgroundColor(Color.WHITE);
									RelativeLayout rl = (RelativeLayout)v;
	
									rl.getChildAt(0).setBackgroundColor(Color.WHITE);
									rl.getChildAt(1).setBackgroundColor(Color.WHITE);
	
						        }
						        return false;
							}
	    	    	    	
	    	    	    });
	    	    	    
	    	    	    // Tapping the header goes back: it removes the current panel with the
	    	    	    // right-slide animation, showing the panel beneath.
	    	    	    hdrRL.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								v.setBackgroundColor(Color.argb(0xff, 0xff, 0xa5, 00));
								RelativeLayout rl = (RelativeLayout)v;

								rl.getChildAt(0).setBackgroundColor(Color.argb(0xff, 0xff, 0xa5, 00));
								rl.getChildAt(1).setBackgroundColor(Color.argb(0xff, 0xff, 0xa5, 00));
								
				    		    setupIndexAnimation(act, RIGHT);
				                searchVF.removeViewInLayout(searchVF.getCurrentView());
							}
	    	                
	    	            });
	    	            
	    	            ArrayList<IndexEntry> results = new ArrayList<IndexEntry>();
	    	            CategorySearchItem csi = null;
	    	            // find the search item whose category matches the entry
						Iterator<String> it = csiList.keySet().iterator();
	    	            // Linear scan that stops at the first item whose category code equals the
	    	            // entry's; with no match, the panel is never added.
	    	            while (it.hasNext() && csi == null) {
	    	    	    	 CategorySearchItem tmpCsi = csiList.get(it.next());
	    	                if (tmpCsi.getCatCode() == entry.getCatCode()) {
	    	                	csi = tmpCsi;
	    	                }
	    	            }
	    	            if (csi != null) {
	    		            // Copies the sub-index items, from position 0 up to its size, into the
	    		            // panel's adapter, highlighted with the pending text.
	    		            Index sIndex = csi.getIndex().getSubIndex(entry, 0);
	    		            for (int i = 0; i < sIndex.getSize(); i++) {
	    		              results.add((IndexEntry)sIndex.getItem(null, null, i));
	    		            }
	    		            indexResultsModel.setResults(results, pendingSearchText);
	    		            searchVF.addView(subIndexLL);
	    			        // Reuses this same listener, so taps in the panel can open deeper
	    			        // sub-indexes, go back or select leaves.
	    			        subIndexLV.setOnItemClickListener(this);
	    		            // Left slide for pushing this panel, then a right slide preset so the
	    		            // next removal animates back.
	    		            setupIndexAnimation(act, LEFT);
	    	                searchVF.showNext();
	    	    		    setupIndexAnimation(act, RIGHT);
	    	            }
		            
	    			    
	    			 } else {
	    					  // Leaf entries go to the owner through resultSelectHandler, with the
	    					  // entry as msg.obj.
	    					  Message msg = new Message();
		    				  msg.obj = entry;
		    				  resultSelectHandler.sendMessage(msg);
	    	    	}
	    }
	    });
        // Reacts on touch down and returns true, consuming the gesture so the button's own press
        // handling cannot undo the pressed state set by hand.
        this.fulltextRadio.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    	switchToFullTextTab(act, true, true);
				}
				return true;
			}
		});
        this.indexRadio.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    	switchToIndexTab(act, true);
				}
				return true;
			}
		});
        
        searchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				fulltextSearch(act, true);
			}
		});
        
        addView(viewGroup);
	}

    
	/**
	 * Selects the full-text tab by setting pressed state and colours by hand; the analytics event
	 * fires only when switching from the index tab. With runSearch it searches the current field
	 * text.
	 */
	private void switchToFullTextTab(UBActivity act, boolean runSearch, boolean hideKeyboardWhenDoneSearching) {
		if (!fulltextRadio.isPressed()) {
			((UBAndroid) act.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_fulltext, searchET.getText().toString(), act.getClass().getSimpleName(), "");
		}
		indexRadio.setPressed(false);
        indexRadio.setTextColor(Color.BLACK);
        indexRadio.setBackgroundColor(medlBGColor);
        fulltextRadio.setPressed(true);
        fulltextRadio.setTextColor(medlBGColor);
        fulltextRadio.setBackgroundColor(Color.BLACK);
        curTabIndex = 1;
        if (runSearch) {
        	fulltextSearch(act, hideKeyboardWhenDoneSearching);
        }
	}
	
	/**
	 * Selects the index tab, puts the index adapter back on a single-list flipper, and optionally
	 * searches the field text; analytics fires only on an actual switch.
	 */
	private void switchToIndexTab(UBActivity act, boolean runSearch) {
		if (!indexRadio.isPressed()) {
			((UBAndroid) act.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index, searchET.getText().toString(), act.getClass().getSimpleName(), "");
		}
		indexRadio.setPressed(true);
		indexRadio.setTextColor(medlBGColor);
		indexRadio.setBackgroundColor(Color.BLACK);
		fulltextRadio.setPressed(false);
		fulltextRadio.setTextColor(Color.BLACK);
		fulltextRadio.setBackgroundColor(medlBGColor);
		
    	searchVF.removeAllViews();
        searchLV.setAdapter(isrlm);
        searchVF.addView(searchLV);
        curTabIndex = 0;
        if (runSearch) {
        	startSearchThread(searchET.getText().toString());
        }
	}
	
	/**
	 * Opens the full-text tab and searches the field's text.
	 */
	public void fulltextSearchFromRecord(UBActivity act) {
       	curTabIndex = 1;
        fulltextSearch(act, true);
	}

	/**
	 * Restyles the tabs and interrupts any index or suggestion worker. For non-empty text it then
	 * runs FTSearch.multiSearch over the full-text categories on a new thread; empty text only
	 * changes the tabs.
	 */
	private void fulltextSearch(final UBActivity act, final boolean hideKeyboardWhenDoneSearching) {
		fulltextRadio.setPressed(true);
        fulltextRadio.setTextColor(medlBGColor);
        fulltextRadio.setBackgroundColor(Color.BLACK);
        indexRadio.setPressed(false);
        indexRadio.setTextColor(Color.BLACK);
        indexRadio.setBackgroundColor(medlBGColor);
        curTabIndex = 1;

		if (runningSearchThread != null) {
			runningSearchThread.interrupt();
		}
		final String searchText = searchET.getText().toString();
        	if (searchText.length() > 0) {
        		pbrl.setVisibility(View.VISIBLE);
        	    // Created on the calling main thread, so handleMessage runs there and may touch
        	    // the views.
        	    final Handler afterThreadHandler = new Handler() {
        			
        			@SuppressWarnings("unchecked")
        			@Override
        			public void handleMessage(Message m) {
        				ArrayList<SearchResult> results = (ArrayList<SearchResult>)m.obj;
        				
        				// Hits replace the list with the full-text adapter; the keyboard is hidden
        				// only when asked and not in tab mode.
        				if (results.size() > 0) {
                    		if (hideKeyboardWhenDoneSearching) {
                                Context c = getContext();
                                if (c != null && !UBActivity.getTabMode()) {
                                	InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
                                	if (imm != null) {
                                		imm.hideSoftInputFromWindow(searchLV.getWindowToken(), 0);
                                	}
                                }
                    		}
        					srlm.setResults(results);
        					srlm.notifyDataSetInvalidated();
            				searchLV.setAdapter(srlm);
            				searchVF.removeAllViews();
            				searchVF.addView(searchLV);
        				} else {
        					// No hits: show a non-clickable no-results row through the suggestion
        					// adapter and start suggestions with that row, so it stays at the top
        					// if the text is still current.
        					String noResultsMsg = act.getString(R.string.no_results);
        					SuggestedWord sw = new SuggestedWord(noResultsMsg);
        					sw.setClickable(false);
        					
        					searchVF.removeAllViews();
        					searchLV.setAdapter(slm);
        					searchVF.addView(searchLV);
        					
        					ArrayList<SuggestedWord> list = new ArrayList<SuggestedWord>();
        					list.add(sw);
        		        	slm.setResults(list);
							slm.notifyDataSetInvalidated();
							startSuggestionsThread(act, searchText, sw);
        				}
        				pbrl.setVisibility(View.GONE);
        			}
        		};
       		 
				Runnable searchRunnable = new Runnable() {
					
					@Override
					public void run() {
						
						// wait until any running index or suggestion search has finished
						while (waitingOnThread) {
						}
						
						Log.i("fts", "Search Value: " + searchText);
						
						FTSearch search = new FTSearch();
						CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(act);
						ArrayList<ContentCategory> ftsCats = categoriesDB.getFTSCategories(act);
						ArrayList<SearchResult> results = search.multiSearch(act, ftsCats, searchText);
						
						Message m = new Message();
						m.obj = results;
						
						afterThreadHandler.sendMessage(m);
					}
				};
				new Thread(searchRunnable).start();

        	}
	}
	
    /**
     * Sets the flipper's in and out animations for the next view change: LEFT pushes, RIGHT pops,
     * DOWN slides down in and up out, and any other value leaves them as they were.
     */
    private void setupIndexAnimation(Context context, int direction) {
        switch (direction) {
        case LEFT:
        	searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
        	searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
        	break;
        case RIGHT:
        	searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
        	searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
        	break;
        case DOWN:
        	searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slidedownin));
          	searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideupout));
        	break;
        }
        
    }
    
    public int getCurTabIndex() {
    	return curTabIndex;
    }
    
    public String getETText() {
    	// Returns the field's text, or an empty string when the field or its text is null.
    	return (searchET != null && searchET.getText() != null ? (searchET.getText().toString() != null ? searchET.getText().toString() : "") : "");
    }
    
    /**
     * Puts s in the field, which fires the text watcher, then selects the full-text tab for index
     * 1 or the index tab for any other value. A search runs only for non-empty s, and on the
     * full-text tab that search leaves the keyboard up, because hiding is requested only when no
     * search runs. s must not be null.
     */
    public void setCurTabIndex(UBActivity act, int index, String s) {
    	if (searchET != null) {
    		searchET.setText(s, EditText.BufferType.EDITABLE);
    	}
    	
    	boolean doSearch = (s.length() > 0);
    	switch (index) {
    		case 1:
    			switchToFullTextTab(act, doSearch, !doSearch );
    			break;
    		default:
    			switchToIndexTab(act, doSearch);
    			break;
    	}
    }
	/**
	 * Sets the field and requests a normal index search.
	 */
	public void search (String text){
		searchET.setText(text);
		this.startSearchThread(text, false);
	}
	/**
	 * Sets the field and requests a one-shot index search, which on finishing sends the first
	 * result to resultSelectHandler.
	 */
	public void doOneShotSearch(String text) {
		searchET.setText(text);
		this.startSearchThread(text, true);
	}

    public void startSearchThread(String text) {
    	this.startSearchThread(text, false);
    }
    
    /**
     * Records text as pending first, so a running worker picks it up on its next check; if a
     * worker is already running, this returns without starting another.
     */
    private void startSearchThread(String text, boolean oneShotSearch) {
        pendingSearchText = text;
    	
    	// Example: a worker searching "a" is running while the user types "ab" and then "abc".
    	// Both calls only update pendingSearchText, and when "a" finishes, the worker sees "abc"
    	// differs and searches "abc", skipping "ab".
    	if (waitingOnThread) { 
    		return;
    	}

    	searchBtn.setVisibility(View.GONE);
       	this.localOneShotSearch = oneShotSearch;
     	final Context context = this.getContext();
     	pbrl.setVisibility(View.VISIBLE);
       	
        // Runs on the main thread. Null results from an interrupted worker skip the list update
        // but still clear waitingOnThread and the progress bar.
        final Handler afterThreadHandler = new Handler() {
        	
        	@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message message) {
                ArrayList<IndexEntry> results = (ArrayList<IndexEntry>)message.obj;
                if (results != null) {
                    isrlm.setResults(results, pendingSearchText);
        		    isrlm.notifyDataSetInvalidated();
        		   
        		    // With no hits, non-empty text shows a message ending in the pending text plus
        		    // either a full-text hint or a closing quote; empty text hides both the
        		    // message and the list.
        		    if (isrlm.getCount() == 0) {
        		    	if (pendingSearchText.length() > 0) {
        			    	String msg = context.getString(R.string.no_search_results) + pendingSearchText;
        			    	
        			    	if (UBActivity.hasFulltextSearch()) {
	        			    	msg += context.getString(R.string.no_search_results_end);
        			    	} else {
	        			        msg += "\".";
        					} 
        			    	
        			    	messageTV.setText(msg);
        			    	messageTV.setVisibility(View.VISIBLE);
        		        } else {
        		        	messageTV.setVisibility(View.GONE);
        		        }
        		        searchLV.setVisibility(View.GONE);
        		    } else {
        		    	messageTV.setVisibility(View.GONE);
        		        searchLV.setVisibility(View.VISIBLE);
        		    }
                    if (localOneShotSearch) {
                        Message msg = new Message();
                        msg.obj = isrlm.getItem(0);
                        resultSelectHandler.sendMessage(msg);
                    }
                    
        		    // More than one child means sub-index panels are open; they are dropped so the
        		    // fresh results are shown.
        		    if (searchVF.getChildCount() > 1) {
        		        searchVF.removeAllViews();
        		        searchVF.addView(searchLV);
        		    }
                    
                }
                waitingOnThread = false;
                runningSearchThread = null;
    	        pbrl.setVisibility(View.GONE);
       		}
        };
		Runnable searchRunnable = new Runnable() {
			
			@Override
			public void run() {
				boolean doMore;
				String searchThis = pendingSearchText;
				ArrayList<IndexEntry> results = new ArrayList<IndexEntry>();

				// repeat while the search text changed during the search
				do {
					results.clear();
					// Three rank buckets gathered across categories. Each category fills its own
					// bucket list, whose lists are appended by index, so a category may return at
					// most three.
					ArrayList<ArrayList<IndexEntry>> resultBuckets = new ArrayList<ArrayList<IndexEntry>>();
					resultBuckets.add(new ArrayList<IndexEntry>());
					resultBuckets.add(new ArrayList<IndexEntry>());
					resultBuckets.add(new ArrayList<IndexEntry>());
					
					Iterator<CategorySearchItem> it = csiList.values().iterator();
					while (it.hasNext()) {
						CategorySearchItem tempCsi = it.next();
						ArrayList<ArrayList<IndexEntry>> catBuckets = new ArrayList<ArrayList<IndexEntry>>();
						int ret = tempCsi.search(context, catBuckets, searchThis, localOneShotSearch);
						for (int i = 0; i < catBuckets.size(); i++) {
							ArrayList<IndexEntry> bigBucket = resultBuckets.get(i);
							ArrayList<IndexEntry> smallBucket = catBuckets.get(i);
							bigBucket.addAll(smallBucket);
						}
						// In one-shot mode a return of -1 stops the scan of further categories.
						if (localOneShotSearch && ret == -1) {
							break;
						}
					}
				
					for (int i = 0; i < resultBuckets.size(); i++) {
						ArrayList<IndexEntry> bucket = resultBuckets.get(i);
						// Each bucket is sorted by lower-cased name and appended in bucket order,
						// so rank wins over name: buckets ["beta","Alpha"] and ["aardvark"] give
						// Alpha, beta, aardvark.
						Collections.sort(bucket, new Comparator<IndexEntry>() {
							public int compare(IndexEntry entry1, IndexEntry entry2) {
								String str1 = entry1.getName();
								String str2 = entry2.getName();
								return str1.toLowerCase().compareTo(str2.toLowerCase());
							}
						});
						results.addAll(bucket);
					}
					
					// If the text changed during this pass, search again with the newest text and
					// drop one-shot mode.
					if (!pendingSearchText.equals(searchThis)) {
						Log.i("ub", "search again");
						localOneShotSearch = false;
						searchThis = pendingSearchText;
						doMore = true;
					} else {
						doMore = false;
					}
				} while (doMore && !Thread.currentThread().isInterrupted());
				
				// An interrupted worker posts null instead of partial results.
				if (Thread.currentThread().isInterrupted()) {
					results = null;
				}
				Message m = new Message();
				m.obj = results;
				afterThreadHandler.sendMessage(m);
			}
		};
		// Set on the main thread before the start, so calls arriving before the worker begins
		// already see it busy.
		waitingOnThread = true;
		runningSearchThread = new Thread(searchRunnable);
		runningSearchThread.start();
    }

	
	/**
	 * Works like the index search: it records the text, returns if a worker runs, and otherwise
	 * starts a worker that fetches FTAutoComplete suggestions and repeats while the text changes.
	 * suggestedWord, when given, is put in front of the results.
	 */
	private void startSuggestionsThread(Activity act, final String searchString, SuggestedWord suggestedWord) {
		final SuggestedWord notFound = suggestedWord;

		pendingSearchText = searchString;
		Log.i("ub", "suggestionString: " + searchString);
    	if (waitingOnThread) { return; }

        pbrl.setVisibility(View.VISIBLE);
       	final Activity actFinal = act;
    	
        final Handler afterThreadHandler = new Handler() {

        	@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public void handleMessage(Message message) {
                ArrayList results = (ArrayList)message.obj;
                // Null, from an empty last word or an interrupt, becomes an empty list.
                if (results == null) {
                	results = new ArrayList();
                }
                if (notFound != null) {
                	// The not-found row is added only while its text is still the pending one, so
                	// it never sits above suggestions for newer text.
                	if (searchString.equals(pendingSearchText)) {
                		results.add(0,notFound);
                	}
                }
                slm.setResults(results);
                slm.notifyDataSetInvalidated();
                
                waitingOnThread = false;
                runningSearchThread = null;
                pbrl.setVisibility(View.GONE);
       		}
        };
       		 
		Runnable searchRunnable = new Runnable() {
			
			@Override
			public void run() {
				boolean doMore;
				String searchThis = pendingSearchText;
				ArrayList<SuggestedWord> results = new ArrayList<SuggestedWord>();
				
				do {
					CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(actFinal);
					ArrayList<ContentCategory> ftsCats = categoriesDB.getFTSCategories(actFinal);
					FTAutoComplete search = new FTAutoComplete();
					// no suggestions when the last word is empty
					results = (searchThis.replaceAll(".* ", "").length() == 0) ? null : 
						search.getSuggestions(actFinal, ftsCats, searchThis);
				
					if (!pendingSearchText.equals(searchThis)) {
						Log.i("ub", "suggest again");
						searchThis = pendingSearchText;
						doMore = true;
					} else {
						doMore = false;
					}
				} while (doMore && !Thread.currentThread().isInterrupted());
				
				if (Thread.currentThread().isInterrupted()) {
					results = null;
				}
				Message m = new Message();
				m.obj = results;
				afterThreadHandler.sendMessage(m);
			}
		};
		waitingOnThread = true;
		runningSearchThread = new Thread(searchRunnable);
		runningSearchThread.start();
    }
	
	/**
	 * Setting empty text fires the text watcher: it clears suggestions on the full-text tab or
	 * starts an empty index search on the index tab.
	 */
	public void clearEditText() {
		this.searchET.setText("");
		
	}
	
}
