/*
 * Acts as the launcher screen: it decides at startup whether to show the category home, open the
 * sync activity, show a preview or trial sign-up screen, or ask for key activation, and then
 * builds the home screen. onCreate and preInitTrialProcessing read stored properties such as the
 * sync flags, customer key, preview status and category count. Often after a delayed billing or
 * trial query, they post one START_WITH_* code to initHandler, the single dispatch point that
 * opens sync, shows a dialog or calls init. init builds a tablet or phone layout around a CatsView
 * and wires handlers for taps on categories, records and saved items. onActivityResult and
 * postBillingHandler read what child activities and store flows return to pick the next step, and
 * the static showActionSearch flag drives the search menu item.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.billing.InAppAction.InAppActionType;
import com.quanetix.android.billing.Trials;
import com.quanetix.android.billing.Trials.PurchaseStatus;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.dif.PreviewWebView;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.PreviewStatus;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.view.AppInfoView;
import com.quanetix.android.view.BadgeDrawerToggle;
import com.quanetix.android.view.CatalogWebView;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.FavsAndHistoryView.CallbackType;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;
import com.quanetix.android.view.SearchView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.SyncActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UBActivity{

	/**
	 * Codes sent as Message.what to initHandler. Each one selects one case in its switch.
	 * START_WITH_APP (0) has no case of its own, so it falls to the default branch, which calls
	 * init and builds the home screen.
	 */
	private final int START_WITH_APP = 0;
	private final int START_WITH_SYNC = 1;
	private final int START_WITH_PREVIEW_DIALOG = 2;
	private final int START_WITH_PREVIEW_DIALOG_WITH_RESTORE = 3;
	private final int START_WITH_PREVIEW_ACTIVATE_DIALOG = 4;
	private final int START_WITH_SYNC_LOGIN_MODE = 5;
	private final int START_WITH_TRIAL_DIALOG_WITH_RESTORE = 6;
	private final int START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE = 7;
	/**
	 * Static so other screens can tell whether the home screen is in the foreground. It is set
	 * true in onStart and in some onActivityResult branches, and false in onStop; the
	 * expiry-dialog callbacks in init check it before showing anything.
	 */
	public static boolean activityIsActive = false;
	/**
	 * Set when onCreate has already started the trial check, so the onStart that follows at once
	 * does not start a second one. onStart clears it at its end, so a later return to the screen
	 * checks again.
	 */
	private static boolean preInitCalledFromOnCreate = false;
	/**
	 * Read by onCreateOptionsMenu to show or hide the search action. It is true only for the home
	 * screen, and false while sync, preview, dialog or web-page screens are up. It is static so
	 * showSearchIcon can set it from any activity.
	 */
	private static boolean showActionSearch = false;
	/**
	 * Created only when onCreateDialog first builds the tablet search dialog. Voice results and
	 * full-text requests handled in onActivityResult reuse this instance.
	 */
	private SearchView searchView = null;
	
	// turn this flag to true to test the latest app version check
	private static boolean NOT_LATEST_VER_TEST_OVERRIDE = false; 
	
	private boolean showedActivateDialog = false;

	/**
	 * Web pages shown in place of the whole layout. onBackPressed checks these before anything
	 * else, so Back walks the page history and, when no history is left, restarts this activity
	 * without the splash screen.
	 */
	CatalogWebView cwv = null;
	PreviewWebView pwv = null;
	private WebView wv = null;
	/**
	 * Set when the sync activity reports that initial syncing is done for a single-channel app.
	 * init then syncs the category list instead of jumping into the single category's index, and
	 * clears the flag so later inits jump again.
	 */
	private boolean startUpdatingSingleChannelContent = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        // When the launcher icon or a sync notification starts this activity on top of a task that
        // already exists, this copy finishes. The user returns to the running task instead of
        // going through the startup flow twice. By operator precedence, the launcher test needs
        // both the launcher category and ACTION_MAIN, while the notification test needs only the
        // action.
        if (!isTaskRoot()) {
        	Intent intent = getIntent();
        	String intentAction = intent.getAction();
        	if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN) || intentAction != null && intentAction.equals(IntentExtraField.sync_notification.name())) {
	        	Log.w("ub", "MainActivity is not the root.  Finishing Main Activity instead of launching.");
	            finish();
	            return;
           }
        }
        
        Log.i("jjj", "MainActivity, deviceId: " + UBActivity.getDeviceID(MainActivity.this));
		        
        // Phones are locked to portrait; in tablet mode the default orientation is kept.
        if(!UBActivity.getTabMode())this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		PropsLoader ubProps = PropsLoader.getProperties(this);
		boolean hasCustomerKey = ubProps.containsCustomerKey();
		  		
    	// A read-only external storage state shows the memory-card dialog and stops startup,
    	// because content folders cannot be written.
    	if("mounted_ro".equals(Environment.getExternalStorageState())) {
    		this.showDialog(DialogType.mem_card_unavailable.ordinal());
    		return;
    	}
    	
    	// Empties the app's tmp folder on every launch, so files left by earlier runs do not pile
    	// up.
    	File tmpDir = new File(UBActivity.getDataDir(MainActivity.this) + "/tmp/");
    	deleteDir(tmpDir);
    	
    	// A medline-only build skips all category, preview, trial and sync logic and opens the
    	// medline screen directly.
    	if(this.isMedlApp(this)) {
    		UBActivity.openMedlineActivity(this, new MedlineCategory(this), null); // launch medline app
    	} else {
    		
    		// if savedInstanceState is not null, means we're 'resuming' from a preceding instance in memory
	    	if(savedInstanceState != null && !savedInstanceState.isEmpty()) {
	    		// A recreated activity goes straight to the home screen without re-checking sync,
	    		// preview or trial status. onSaveInstanceState always stores a value, so the
	    		// bundle is never empty here.
	    		initHandler.sendEmptyMessage(this.START_WITH_APP);
	    	}

	    	else {
	    		
	    		// make sure the super user flag is cleared
		    	ubProps.setSuperUser("false", this);

		    	// A sync that was interrupted, with the syncing flag still true, resumes in the
		    	// sync activity.
		    	if(ubProps.getProperty(PropsLoader.Property.syncing, "false").equals("true")) {
		    		initHandler.sendEmptyMessage(this.START_WITH_SYNC);
		    	}
		    	
		    	else if(ubProps.getProperty(PropsLoader.Property.donesyncing, "false").equals("true")
		    			&& !UBActivity.testDRM(this, getDeviceID(this), ubProps.getCustomerKey())) {
		    		// A sync finished earlier, but the DRM test on this device id and customer key
		    		// does not pass, so the user is sent back through sync.
		    		initHandler.sendEmptyMessage(this.START_WITH_SYNC);
		    	}
		    	
		    	else {
					// Trial builds decide the whole path asynchronously in preInitTrialProcessing.
					// The static flag tells the onStart that follows not to run the same check
					// again.
					if(UBActivity.appIsTrialEnabled(this)) {
						this.preInitCalledFromOnCreate = true;
						this.preInitTrialProcessing(false);
					} else {
						// numCats stays 0 if the categories database cannot be read, and a 0 later
						// forces the preview-with-restore or sync path.
						int numCats = 0;
						try {
							numCats = CategoriesDB.getCategoriesDB(MainActivity.this).getNumCats();
						} catch(Exception e) {
							Log.e("jjj", "MainActivity onCreate, trying to get numCats: " + numCats);
						}
						
						// Previewable builds branch on the stored preview status before the normal
						// checks. Each branch that posts a message returns, so only one startup
						// code is sent.
						if (this.appIsPreviewable(this)) {
					
							 PreviewStatus previewStatus = ubProps.getPreviewStatus();
							 if(previewStatus == PreviewStatus.pre_initializing) {
								 
								// Runs one second later, when the status is still
								// pre_initializing. The purchase query replies with what == 1 for
								// an active preview purchase and 0 for none; any other value is
								// treated as an error whose text is in obj.
								final Runnable r = new Runnable() {
									 public void run() {
											Billing.queryPurchasedItems(MainActivity.this, new Handler(new Handler.Callback() {
												public boolean handleMessage(Message msg) {
													boolean preview_purchase_active = msg.what == 1;
													boolean preview_purchase_inactive = msg.what == 0;
													
													Log.i("UB_BILLING", "msg.what: " + msg.what);
													
													if (preview_purchase_inactive) {
	
														// No purchase was found: a key that was entered but
														// is inactive goes to activation; otherwise the
														// preview dialog opens with its restore button.
														if(ubProps.getPreviewStatus() == PreviewStatus.inactive_key) {
										        			initHandler.sendEmptyMessage(START_WITH_PREVIEW_ACTIVATE_DIALOG);
														} else {
															initHandler.sendEmptyMessage(START_WITH_PREVIEW_DIALOG_WITH_RESTORE);
														}

													} else if(preview_purchase_active) {
														// they have purchased the preview product: if we already have a key, go into the app
													 	if(hasCustomerKey) {
													 		initHandler.sendEmptyMessage(START_WITH_APP);
													 	} else {
													 		initHandler.sendEmptyMessage(START_WITH_PREVIEW_DIALOG);
													 	}
													} else {

														// Error branch of the query: obj carries the text
														// shown to the user.
														String errorMessage = (String) msg.obj;
														
														// The dialog's handler does nothing, so after an
														// error startup stops at this dialog and no startup
														// code is posted.
														UBActivity.showInAppErrorMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
															public boolean handleMessage(Message msg) {
																return false;
															}}));
													}
													
													return false;
												}
											})
										);
									 }
								};
								Handler h = new Handler();
								h.postDelayed(r, 1000);	// check billing after a 1 sec delay
								return;
							}
							else if ((isCentralsApp(this) || isUsernamePasswordWebViewApp(this))
										&&
										 (!hasCustomerKey || numCats == 0)
										) {
								// Apps that sign in through a central server or a
								// username/password web page show the preview dialog with restore
								// whenever they have no key or no content.
								initHandler.sendEmptyMessage(this.START_WITH_PREVIEW_DIALOG_WITH_RESTORE);
								return;
							} else if ((previewStatus == PreviewStatus.post_initializing) || previewStatus == PreviewStatus.sign_in_override) {
								// The bypass flag works once: it is removed as soon as it has been
								// read, so only this start skips the preview dialog.
								boolean bypassPreviewDialog = ubProps.getProperty(Property.bypass_preview_dialog, "false").equals("true");
								if (bypassPreviewDialog) {
									ubProps.remove(Property.bypass_preview_dialog);
								}
								if(bypassPreviewDialog) {
									initHandler.sendEmptyMessage(START_WITH_APP);
								} else {
									initHandler.sendEmptyMessage(START_WITH_PREVIEW_DIALOG);
								}
								return;
							} else if (previewStatus == PreviewStatus.inactive_key) {
								// Preview key was entered but is not active yet, so the user is
								// asked to activate it.
								initHandler.sendEmptyMessage(this.START_WITH_PREVIEW_ACTIVATE_DIALOG);
								return;
							}
						}

						// A normal start needs the properties file, a customer key, a finished
						// sync and at least one category. If any one is missing, sync opens. For
						// example, with a key and donesyncing true but 0 categories,
						// START_WITH_SYNC is sent.
						boolean hasXmlFile = ubProps.fileInitiated(this);
						boolean doneSyncing = ubProps.getProperty(PropsLoader.Property.donesyncing, "false").equals("true") ? true : false;
			    		if(!hasXmlFile || !hasCustomerKey || !doneSyncing || numCats == 0) {
				    		initHandler.sendEmptyMessage(this.START_WITH_SYNC);
				    	} else {
				    	
				    		// show the splash screen unless we were asked to bypass it or the categories are still updating
				    		if(getIntent().getStringExtra(IntentExtraField.bypass_splash_screen.name()) == null
				    			&&
			    				!ubProps.getProperty(Property.cats_updating, "false").equals("true")
			    				) {
			    				
			    				// The splash stays for splashScreen.getDuration() milliseconds,
			    				// and then the home screen is built.
			    				splashScreen.setContent(this);
			    				Runnable r = new Runnable() {
			    					public void run() {
			    						initHandler.sendEmptyMessage(START_WITH_APP);
			    					}
			    				};
			    				Handler h = new Handler();
					    		h.postDelayed(r, splashScreen.getDuration());
				    		} else {
	    						initHandler.sendEmptyMessage(START_WITH_APP);
			    			}
			    		}
					}
				}
			}
    	}
    }

    @Override
    public void onStart() {
    	// this customer key is not allowed: remove the content and restart
    	if(PropsLoader.getProperties(this).getCustomerKey().equals("CUSTOMER_KEY_PLACEHOLDER")) {
    		deleteContentAndRestart(null, this);
    		// super.onStart must still be called on this early-return path, because the platform
    		// requires it from every onStart.
    		super.onStart();
    		return;
    	}
    	
    	// Trial status is re-checked when the user returns to this screen. This is skipped right
    	// after onCreate ran the check, and when coming back from a child activity, which
    	// onActivityResult marks through comingBack.
    	if(UBActivity.appIsTrialEnabled(this)) {
    		Log.i("UB_TRIALS", "MainActivity.onStart() preInitCalledFromOnCreate: " + preInitCalledFromOnCreate + ", comingBack: " + comingBack);
    		if(!preInitCalledFromOnCreate && !comingBack) {
    			this.preInitTrialProcessing(true);
    		}
    	}
    	
    	// Reloads favorites and history on every start, so items saved on other screens appear in
    	// the mini panel.
    	if(favsAndHistoryMiniView != null) {
    		favsAndHistoryMiniView.initialize(this, null);
    	}
    	
    	initForu(null, this);
    	// A sync requested from a notification runs here if the home screen has already been
    	// built; init makes the same call for the other case.
    	syncIfRequested();
    	
    	activityIsActive = true;
    	Log.i("jjj", "onStart: activityIsActive: " + activityIsActive);
    	if(catsView != null) {
    		catsView.setActivityIsActive(true);
    	}
    	// Cleared so the next start, for example after the app returns from the background, runs
    	// the trial check again.
    	preInitCalledFromOnCreate = false;
    	super.onStart();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Makes sure the saved bundle is never empty, which is what onCreate tests to take the
    	// quick START_WITH_APP path after recreation.
    	outState.putBoolean("beingDestroyed", true);
    	super.onSaveInstanceState(outState);
    }
    
	/**
	 * Chooses the trial startup path. When called from onCreate, it shows the splash and, after a
	 * delay, asks Trials for purchase status to pick the trial dialog, app, sync or activation.
	 * When called from onStart, it re-checks status only if no sync is running and the user has
	 * not already signed in, and redirects on key status. sign_in_override always leads to the
	 * trial dialog without restore.
	 */
	private void preInitTrialProcessing(final boolean callingFromOnStart) {
		PropsLoader properties = PropsLoader.getProperties(MainActivity.this);
		PreviewStatus previewStatus = properties.getPreviewStatus();
		Log.i("UB_TRIALS", "MainActivity.preInitTrialProcessing(), callingFromOnStart: " + callingFromOnStart + ", previewStatus: " + previewStatus);	

		if(previewStatus == PreviewStatus.sign_in_override) {
			initHandler.sendEmptyMessage(this.START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE);
			Log.i("UB_TRIALS", "MainActivity.preInitTrialProcessing(), previewStatus == sign_in_override");
		}
		else if(callingFromOnStart) {
			Log.i("UB_TRIALS", "MainActivity.preInitTrialProcessing(), calling from onStart, syncing: " + PropsLoader.getProperties(this).getProperty(Property.syncing, "false"));
			// While a sync is still running, nothing is checked; the sync activity owns the flow.
			if(PropsLoader.getProperties(this).getProperty(Property.syncing, "false").equals("true")) {
				// if we're still syncing, just exit without checking trial/subscription status
				Log.i("UB_TRIALS", "MainActivity.preInitTrialProcessing(), still syncing, so exit without checking trial/subscription status");
			}
			else if(previewStatus == PreviewStatus.syncing_done && properties.getSignInFlag() == SignInFlag.sign_in) {  // post-sign-in: nothing to check
				Log.i("UB_TRIALS", "MainActivity.preInitTrialProcessing(), institution_sign_in is true, so exit");
			}
			else {
				// The trial status query is run after a one second delay.
				final Runnable r = new Runnable() {
					public void run() {
						Trials.getInstance(MainActivity.this).processTrialStatus(MainActivity.this, 
							new Handler(new Handler.Callback() {
							public boolean handleMessage(Message msg) {

								PreviewStatus previewStatus = PropsLoader.getProperties(MainActivity.this).getPreviewStatus();
								
								Log.i("UB_TRIALS", "preInitTrialProcessing, callingFromOnStart=true, msg.what: hasPurchases" + ", previewStatus: " + previewStatus + ", showingCWVOrSyncing: " + "");
								
								// an inactive key goes to the activation dialog, an active key goes to syncing
								if(previewStatus == PreviewStatus.inactive_key ||  previewStatus == PreviewStatus.active_key) {
									initHandler.sendEmptyMessage(previewStatus == PreviewStatus.inactive_key ? START_WITH_PREVIEW_ACTIVATE_DIALOG : START_WITH_SYNC);
								}
								
								// The reason-6 text leads to the trial deletion dialog; any other
								// non-empty error text leads to the generic in-app error dialog.
								if(msg.what == PurchaseStatus.error.ordinal()) {
									String errorMessage = (String) msg.obj;
									if(errorMessage != null && errorMessage.length() > 0) {
										
										if(errorMessage.equals(getString(R.string.query_purchase_fail_reason_6))) {
											UBActivity.showTrialDeletionDialog(MainActivity.this, errorMessage);
											
										} else {
									    	UBActivity.showInAppErrorMessageDialog(MainActivity.this, errorMessage, null);
										}
									}
								}
								
								return false;
							}
						}), null);
						
					}
				};
				Handler h = new Handler();
				h.postDelayed(r, 1000);	// check trial status after a 1 sec delay
			}
		} else {
			if(previewStatus == PreviewStatus.syncing_done && properties.getSignInFlag() == SignInFlag.sign_in) {  //if we're post-sign-in we know that all we have to do is direct them to the app
				Log.i("UB_TRIALS", "MainActivity.preInitTrialProcessing(), institution_sign_in, so exit");
				
				// Already signed in with sync done: the splash shows for 2000 ms and then the home
				// screen is built, with no trial query.
				final Runnable r = new Runnable() {
					public void run() {
						initHandler.sendEmptyMessage(START_WITH_APP);
					}
				};
				splashScreen.setContent(this);
	    		Handler h = new Handler();
				h.postDelayed(r, 2000);
				
				
			} else {
				
				// The splash is set inside the delayed runnable and passed to processTrialStatus
				// so it can report progress. This callback moves it to 90 on reply and to 100 when
				// done.
				final Runnable r = new Runnable() {
					public void run() {
						
						splashScreen.setContent(MainActivity.this);

						Trials.getInstance(MainActivity.this).processTrialStatus(MainActivity.this, new Handler(new Handler.Callback() {
								public boolean handleMessage(Message msg) {
									
									splashScreen.setProgress(90);
									PropsLoader properties = PropsLoader.getProperties(MainActivity.this);
									boolean hasPurchases = msg.what == PurchaseStatus.has_purchases.ordinal();

									Log.i("UB_TRIALS", "preInitTrialProcessing(), msg.what: " + msg.what);
									
									// Stays undef if reading the status throws. That falls to the
									// switch default, so nothing is posted in that case.
									PreviewStatus previewStatus = PreviewStatus.undef;
									try{
										previewStatus = properties.getPreviewStatus();
									} catch(Exception e) {
										Log.e("UB_TRIALS", "preInitTrialProcessing, error getting preview status: " + e.toString());
								    	
									}
									
									Log.i("UB_TRIALS", "preInitTrialProcessing, callingFromOnStart=false, msg.what: hasPurchases" + ", previewStatus: " + previewStatus);	

									// first sync not started yet: show the trial dialog
									if (!properties.getProperty(Property.first_sync_started, "false").equals("true")){
										// The restore button is shown only when the query found
										// existing purchases.
										initHandler.sendEmptyMessage(hasPurchases ? START_WITH_TRIAL_DIALOG_WITH_RESTORE : START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE);
									} else { 
										// After the first sync has started: syncing_done opens the
										// home screen, active_key opens sync, inactive_key asks
										// for activation; any other status posts nothing here.
										switch (previewStatus){
										case syncing_done:
											initHandler.sendEmptyMessage(START_WITH_APP);
											break;
										case active_key:
											initHandler.sendEmptyMessage(START_WITH_SYNC);
											break;
										case inactive_key:
											initHandler.sendEmptyMessage(START_WITH_PREVIEW_ACTIVATE_DIALOG);
											break;
										default:
											break;
										}
									}

									if(msg.what == PurchaseStatus.error.ordinal()) {
										String errorMessage = (String) msg.obj;
										if(errorMessage != null && errorMessage.length() > 0) {
											if(errorMessage.equals(getString(R.string.query_purchase_fail_reason_6))) {
												UBActivity.showTrialDeletionDialog(MainActivity.this, errorMessage);
												
											} else {
												
												// a trial status mismatch is not shown when they already have content
												if(MainActivity.this != null) {
													
													// The reason-1 message is dropped only when content
													// and a customer key already exist. For example,
													// with 5 categories and a key no dialog appears;
													// with 0 categories the dialog shows.
													if(errorMessage.equals(MainActivity.this.getString(R.string.query_purchase_fail_reason_1)) &&
														CategoriesDB.getCategoriesDB(MainActivity.this).getNumCats() > 0 &&
														properties.containsCustomerKey()
														) {
													
														// ignore:  trial-status-mismatch
														
													} else {
												    	UBActivity.showInAppErrorMessageDialog(MainActivity.this, errorMessage, null);
													}
												}
											}
										}
									}
									splashScreen.setProgress(100);
									return false;
								}
						}), MainActivity.this.splashScreen
						);
					}
				};
				Handler h = new Handler();
				h.postDelayed(r, 1000);
			}
		}
		
	}

	/*********
	 * 
	 * TRIALS ONLY
	 */
	protected void showDialogIfAnythingIsExpired(final UBActivity activity) {
		
		// Shows, at most once per install, the server's message about expired trial subscriptions.
		// The showed_trial_expired_message property is set only after the dialog has really been
		// shown.
		PropsLoader properties = PropsLoader.getProperties(activity);
		
		// check the showed_trial_expired_message property to ensure we only show it to the user once.
	    boolean showedExpiredMessage = properties.getProperty(Property.showed_trial_expired_message, "false").equals("true");
	    if(showedExpiredMessage) {
			Log.i("UB_TRIALS", "MainActivity.showDialogIfAnythingIsExpired() exiting because we already showed this before");
			return;
		}
	    
		if(UBActivity.appIsTrialEnabled(this)) {
	
			final Trials trials = Trials.getInstance(this);
			
			ArrayList<String> statusIds = new ArrayList<String>();
			ArrayList<String> pids = new ArrayList<String>();
			// Fills both lists: the expired product ids and their status ids.
			trials.getExpiredSubs(pids, statusIds);
			
			Log.i("UB_TRIALS", "showDialogIfAnythingIsExpired(), expProductIds size: " + pids.size());
			
			// Builds the trial_status query parameter. With no expired status ids it sends "true";
			// otherwise it sends the ids joined by commas and removes the trailing comma. For
			// example, ids a and b give "&trial_status=a,b".
			String statusIdsStr = "&trial_status=";
			boolean useNavDrawerInAppAction = false;
			
			if(statusIds.size() == 0) {
				statusIdsStr += "true";
				useNavDrawerInAppAction = true;
			}
			else {
				
				for(String statusId : statusIds) {
					statusIdsStr += statusId + ",";
				}
				statusIdsStr = statusIdsStr.substring(0, statusIdsStr.length() - 1);
			}
			
			Log.i("UB_TRIALS", "showDialogIfAnythingIsExpired(), trialStatusStr: " + statusIdsStr);
			
			// With no expired items, the nav drawer's own in-app action supplies the button text
			// and link. If the drawer has none, the button reads OK and only dismisses.
			final boolean finalUseNavDrawerInAppActionItem = useNavDrawerInAppAction;
			
			Billing.getInAppActions(activity, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					
					ArrayList<InAppAction> actions = null;
					Bundle data = msg.getData();
					if(data != null) {
						// With no Bundle the list is empty and no dialog is shown. Only the first
						// action is used, and only when its type is message.
						actions =  data.getParcelableArrayList("ACTION_LIST");
					} else {
						actions = new ArrayList<InAppAction>();
					}
						
					if(actions.size() > 0) {
						InAppAction action = actions.get(0);
						if(action.getType() == InAppActionType.message) {
							String bText = null; // default will be null
							String url = null;
							
							if(finalUseNavDrawerInAppActionItem) {
								InAppAction drawerAnnualProductAction = drawer.getInAppAction();
								if(drawerAnnualProductAction != null) {
									bText = drawerAnnualProductAction.getDisplayText();
									url = drawerAnnualProductAction.getUrl();
									
								} else {
									bText = "OK";
								}
							} else {
								bText = action.getDisplayText();
								url = action.getUrl();
							}
								
							showDialogIfAnythingIsExpired(activity, action.getMessage(), bText, url);
							
						} else {
							Log.i("UB_TRIALS", "Trials.showDialogIfAnythingIsExpired(), not adding iaa to msg, iaa.getType: " + action.getType());
						}
						
					} else {
						Log.i("UB_TRIALS", "Trials.showDialogIfAnythingIsExpired(), not adding iaa to msg, no iaas");
					}
					
					return false;
				}
			}),
			statusIdsStr, pids);
		}
	}
	
	/**
	 * Shows the notice. With no url the button only dismisses; with a url it replaces the screen
	 * with the catalog page and hides the drawer and search controls. The flag is saved after
	 * show() inside the try, so if BadTokenException is thrown because the window is gone, the
	 * flag stays false and the message can appear on a later run.
	 */
	private void showDialogIfAnythingIsExpired(final UBActivity activity, String msg, String iaActionButtonText, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.notice);
		builder.setMessage(msg);
		
		if(url == null) {
			builder.setPositiveButton(iaActionButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			});
		} else {
			builder.setPositiveButton(iaActionButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					cwv = new CatalogWebView(MainActivity.this, url);
			        setContentView(cwv.getView());
			        hideTopControls();
				}
			});
		}
		
		Dialog alert = builder.create();
		
		try {
			alert.show();
			
			PropsLoader properties = PropsLoader.getProperties(activity);
			properties.setProperty(Property.showed_trial_expired_message, "true");
			properties.save(activity);
			
		} catch (BadTokenException e) {  // the window isn't available to show the dialog, so just swallow & exit. 
		}
	}
	
	
	/**
	 * Catalog actions open their url in a web page that replaces the layout. Every other type
	 * launches the store. A launch status of 1, 2 or 3 maps to a reason string; after the message
	 * dialog closes the activity finishes. Any other status shows nothing.
	 */
	protected void processInAppAction(final InAppAction iap) {
		if (iap.getType() == InAppActionType.catalog){
			cwv = new CatalogWebView(MainActivity.this, iap.getUrl());
			setContentView(cwv.getView());
			hideTopControls();
		} else {
			Billing.launchGooglePlay(MainActivity.this, iap, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					String errorMessage = null;
					int status = msg.arg1;
					if(status == 1) {
						errorMessage = MainActivity.this.getString(R.string.store_launch_fail) + " " + MainActivity.this.getString(R.string.store_launch_fail_reason_1);
					} else if(status == 2) {
						errorMessage = MainActivity.this.getString(R.string.store_launch_fail) + " " + MainActivity.this.getString(R.string.store_launch_fail_reason_2);
					} else if(status == 3) {
						errorMessage = MainActivity.this.getString(R.string.store_launch_fail) + " " + MainActivity.this.getString(R.string.store_launch_fail_reason_3);
					}
					if(errorMessage != null) {
						UBActivity.showMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
							public boolean handleMessage(Message msg) {
								finish();
								return false;
							}
						}));
					}
			
					return false;
				}
			}));
		}
	}
    
    /*********
     * called when the sync activity or index/rec activities finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.i("UB_TRIALS", "MainActivity.onActivityResult");
    	
    	// Tells onStart that this start is a return from a child activity, so it skips the trial
    	// check.
    	comingBack = true;
    	
    	// In a medline-only build this activity only hosts medline. It always finishes, and it
    	// restarts the app through its launch intent when reset_app was returned.
    	if(isMedlApp(MainActivity.this)) {

    		finish();
    		
    		Bundle extras = null;
    		if(data != null) {
	    		extras = data.getExtras();
    		}
    		
    		if(extras != null && extras.getString(IntentExtraField.reset_app.name()) != null) {
    			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
    		    startActivity(i);
    		}
    		return;
    	}
    	
    	PropsLoader properties = PropsLoader.getProperties(this);
    	// While a sync is still running, this screen closes and leaves the flow to the sync
    	// activity.
    	if(properties.getProperty(Property.syncing, "false").equals("true")) {
    		// still syncing: exit
    		finish();
    		return;
    	}

    	boolean isSingleChannelApp = isSingleChannel(this);
    	
    	if(isSingleChannelApp) {
    		// Single-channel apps have no category list to fall back to, so a result with no data,
    		// such as the user backing out of the only index, closes the app.
    		if(data == null) {
    			finish();
    			return;
    		}
    		
    		Bundle extras = data.getExtras();
    		
    		// The child asked for a sync, so the sync activity opens in its default mode.
    		if(extras != null && (extras.getString(IntentExtraField.sync_start.name())) != null) {
	    		UBActivity.openSyncActivity(this, false, false, false, false);	
	    	    return;	
	    	}

    		// initial syncing is done: start updating the single channel content
			if(extras != null && extras.getBoolean(IntentExtraField.initial_syncing_done.name(), false)) {
				// The flag makes init sync the category list instead of reopening the index.
				this.startUpdatingSingleChannelContent = true;
				init();
		    	return;
			}
			
			else if(extras != null && (extras.getString(IntentExtraField.preview_syncing.name())) != null) {
	    		init();	
	    	    return;	
	    	}
	    	
			else if (this.appIsPreviewable(this)) {
				// For previewable apps, Billing.doActivityResult handles purchase results. When it
				// returns true, postBillingHandler or the restart handler carries on, and nothing
				// else here runs.
				if (Billing.doActivityResult(this, requestCode, resultCode, data, postBillingHandler, 
					new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							finish();
							Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
				    	    startActivity(i);
							return false;
						}})
					)) {
					return;
				}
			}
	    	
	    	InAppAction iap;
	    	// A purchase button chosen in a child screen is carried out here.
	    	if(extras != null && (iap = (InAppAction) extras.getParcelable(UBActivity.IntentExtraField.iap_buy.name())) != null) {
	    		this.processInAppAction(iap);
	    		return;
	    	}
	    	
	    	else {
				// Any other single-channel result re-runs init, which reopens the index of the
				// first category.
				init();
		    	return;
	    	}
		} 

		// The steps below are for multi-channel apps: badges refresh, the drawer checks for a
		// newer app version, and tablets re-sync favorites.
		this.refreshBadgeUI();

    	isLatestAppVersionCheck(this, drawer);
    	
    	if(getTabMode() == true) {
    		SyncFavorites.getSyncFavorites(this).sync(false, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					if (favsAndHistoryMiniView != null){
						favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
					}
					return false;
				}
    		})
    		);
    	}
    	
    	// speech recognition result
    	if(requestCode == SearchView.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            // The first recognised phrase is searched and the tablet search dialog is shown with
            // its results.
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0){
            	String searchString = matches.get(0);
            	searchView.search(searchString);
            	showDialog(UBActivity.DialogType.search.ordinal());
            }
    		return;
    	}
    	// full-text search from a record (tablets): the search dialog on its full-text tab
    	if(data != null && data.getStringExtra(SearchActivity.FTS_TEXT) != null) {
    		showDialog(UBActivity.DialogType.search.ordinal());
    		// Tab index 1 is the full-text tab; the text comes from the extra.
    		searchView.setCurTabIndex(this, 1, data.getStringExtra(SearchActivity.FTS_TEXT));
    		return;
    	}
		
	    // Same billing handling as the single-channel branch: a true result means Billing consumed
	    // this result.
	    if (this.appIsPreviewable(this)
				&&
				(Billing.doActivityResult(this, requestCode, resultCode, data, postBillingHandler, 
					new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							finish();
							Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
				    	    startActivity(i);
							return false;
						}})
					)
				))
		{
			return;
		}
    	
    	Bundle extras = null;
    	if(data != null) {
    		extras = data.getExtras();
    	}
    	
    	if(extras != null) {
    		if((extras.getString(IntentExtraField.sync_start.name())) != null) {
	    		UBActivity.openSyncActivity(this, false, false, false, false);
	    	    return;	
	    	}
    		// sync_check does not return, so the extras below are still checked in the same pass.
    		if (extras.getBoolean(IntentExtraField.sync_check.name())){
    			this.callOpenSync();
    		}
    		
    		// open the category that was passed back
    		Category cat = extras.getParcelable(IntentExtraField.category.name());
    		if(cat != null) {
    			if(cat instanceof MedlineCategory) {
    				UBActivity.openMedlineActivity(MainActivity.this, (MedlineCategory) cat, null);
    			} else {
	    			Intent i = new Intent();
		    		// Tablets open the combined index-and-record screen; phones open the index
		    		// screen.
		    		Class<?> activityClass = getTabMode() ? IndexAndRecActivity.class : IndexActivity.class;
		    		i.setClass(this, activityClass);
		    		i.putExtra(IntentExtraField.category.name(), cat);
		    		this.startActivityForResult(i, 0);
    			}
	    	    return;	
	    	}
    		
    		InAppAction iap = null;
    		// A purchase button chosen in a child screen is carried out here.
    		if((iap = (InAppAction)extras.getParcelable(IntentExtraField.iap_buy.name())) != null) {
    			this.processInAppAction(iap);
	    	    return;	
    		}
	    		
    		else if(extras.getString(IntentExtraField.go_index.name()) != null) {
    			// -1 is passed when no category code was returned.
    			int catCode = extras.getInt(IntentExtraField.cat_code.name(), -1);
    			
    			IndexActivity.openIndexIfNew(this, null, catCode, -1, false);
    			return;
    		}
	    	
    		else if (extras.getString(IntentExtraField.go_home.name()) != null){
	    	    // Handle Home button calls
	    	 	activityIsActive = true;
	    	    // Back on the home screen, the category download states are refreshed and the
	    	    // category view is marked active again.
	    	    initCatDownloadStates();
	    	    if (catsView != null){
	    	    	catsView.setActivityIsActive(true);
	    	    }
	    	    return;
	    	 } else if((extras.getString(IntentExtraField.preview_syncing.name())) != null) {
	    		init();
	    		return;
	    	 } else if((extras.getString(IntentExtraField.reset_app.name())) != null) {
	    		// Restarts the whole app from its launch intent after a reset.
	    		finish();
	    		Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
	    	    startActivity(i);
	    	    return;
	    	 } else {
				// initial syncing is done: start the app
				if(extras.getBoolean(IntentExtraField.initial_syncing_done.name(), false)) {
					init();
				}
			}
    	}
    	// no extras were returned
		else {
			// With no extras, for example after plain Back from a child, the screen becomes active
			// again. With zero categories the app folder is deleted and the app restarts from its
			// launch intent. numCats is read only when a key exists; otherwise it is 0.
			this.activityIsActive = true;
			boolean hasCustomerKey = PropsLoader.getProperties(this).containsCustomerKey();
			int numCats = hasCustomerKey ? CategoriesDB.getCategoriesDB(this).getNumCats() : 0;

			if(numCats == 0) {
				File d = new File(UBActivity.getAppDir(this));
				UBActivity.deleteDir(d);
	    		finish();
	    		Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
	    	    startActivity(i);
			}
	    	initCatDownloadStates();
	    	if (catsView != null){
	    		catsView.setActivityIsActive(true);
    	    }
		}
		
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The single dispatch point for startup. Its Handler is created on the main thread with the
	 * activity, so every branch runs on the UI thread. showActionSearch is true only for
	 * START_WITH_APP, and invalidateOptionsMenu rebuilds the menu so the search item matches. The
	 * default branch covers START_WITH_APP and any code not listed.
	 */
	private Handler initHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			
			showActionSearch = msg.what == START_WITH_APP;
			invalidateOptionsMenu();

			switch(msg.what) {
			case START_WITH_SYNC: {
				openSyncActivity(MainActivity.this, false, false, false, false);
				break;
			}
			case START_WITH_PREVIEW_DIALOG: {
				showPreviewDialog(false, false);
				break;
			}
			case START_WITH_PREVIEW_DIALOG_WITH_RESTORE: {
				showPreviewDialog(false, true);
				break;
			}
			case START_WITH_PREVIEW_ACTIVATE_DIALOG: {
				showActivatePreviewKeyDialog(MainActivity.this);	
				break;
			}
			case START_WITH_SYNC_LOGIN_MODE: {
				openSyncActivity(MainActivity.this, false, true, false, false);
				break;
			}
			case START_WITH_TRIAL_DIALOG_WITH_RESTORE: {
				showPreviewDialog(true, true);
				break;
			}
			case START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE: {
				showPreviewDialog(true, false);
				break;
			}
			default:
				init();				
			}
			return false;
		}
	});
	
	protected void init() {
		String customerKey = PropsLoader.getProperties(this).getCustomerKey();
		
		//**** trials only ****
		// an active key is moved on to syncing_done here
		if(UBActivity.appIsTrialEnabled(this)) {
			PropsLoader ubProps = PropsLoader.getProperties(this);
			PreviewStatus previewStatus = ubProps.getPreviewStatus();
			// An active trial key becomes syncing_done when the home screen is built;
			// preInitTrialProcessing reads that status on later starts.
			if (previewStatus == PreviewStatus.active_key){
				ubProps.setPreviewStatus(PreviewStatus.syncing_done);
				ubProps.save(this);
			}
		}

        ForuProfile foruProfile = ForuProfile.getInstance(this);
        // Registered under this class's name. Profile changes refresh the category badges and the
        // favorites mini panel, which lists saved searches.
        foruProfile.addListener(MainActivity.class.getName(), new ForuProfile.ForuProfileChangedListener(){
        	public void onForuProfileChanged(int type, int id) {
        		MainActivity.this.refreshBadgeUI();
        		if (favsAndHistoryMiniView != null) favsAndHistoryMiniView.initialize(MainActivity.this, null); // the panel lists the saved searches
        	}
        });

        
		
    	if(getTabMode() == true) {
    		// Tablet path. CatsView gets three handlers: one for taps on an in-app action or a
    		// category, one to refresh the favorites panel, and one to show the expiry notice.
    		catsView = new CatsView(this, 
	    			new Handler(new Handler.Callback() {
	    				public boolean handleMessage(Message msg) {
	    					Object tag = msg.obj;
	    					if(tag instanceof InAppAction) {						
	    						InAppAction iap = (InAppAction) tag;
	    						if(iap != null) {
	    							processInAppAction(iap);
	    						}
	    					} else {
	    						Category cat = (Category) tag;
	    						if(cat != null) {
	    							// check if cat is clickable, if not, bail.
	    							if(!cat.getIsClickable()) {
	    								// Returns true for a category that cannot be clicked, so
	    								// nothing opens.
	    								return true;
	    							}
			    					else if(cat instanceof MedlineCategory) {
	    								UBActivity.openMedlineActivity(MainActivity.this, (MedlineCategory) cat, null);
	    							} else {
		    							Intent i = new Intent();
					    				i.setClass(MainActivity.this, IndexAndRecActivity.class);
					    				i.putExtra(IntentExtraField.category.name(), cat);
					    				MainActivity.this.startActivityForResult(i, 0);
	    							}
	    						}
	    					}
	    					return false;
	    				}
    				}),
    				new Handler(new Handler.Callback() {
    					public boolean handleMessage(Message msg) {
    						// refresh the favs and history view on the main screen if it's there
    						if (favsAndHistoryMiniView != null){
    							favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
    						}
							return false;
    					}
    				}),
    				new Handler(new Handler.Callback() {
    					public boolean handleMessage(Message msg) {

							// The expiry notice is shown only while the home screen is in the
							// foreground.
							if(MainActivity.this.activityIsActive) {
								showDialogIfAnythingIsExpired(MainActivity.this);
							}
							return false;
						}
	    			}
	    		)
	    	);
	    	
	    	// The layout has to be set before catsView.init and the findViewById calls below,
	    	// because they look up views in it.
	    	this.setContentView(R.layout.main_activity_rl_tab);
	    	
	    	catsView.init(this);
			
	    	this.setupTabletActionBar(this, new OnClickListener() {
				public void onClick(View v) {
					MainActivity.this.callOpenSync();
				}
			}, false);
	    	
			this.setUpActionBar();

			this.showTopControls();
    		
	    	catsView.setNavDrawer(drawer);
                
			RelativeLayout favsAndHistoryContainerRL = (RelativeLayout) findViewById(R.id.favs_and_history_container_rl);

			// ***** favs and history ****
	    	HashMap<CallbackType, Handler> handlers = new HashMap<CallbackType, Handler>();
    		
			// A record tap opens the exam screen for type 2 records and the combined
			// index-and-record screen for all others.
			handlers.put(CallbackType.rec_click, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Record r = (Record) msg.obj;
					if(r != null) {
						Intent i = new Intent();

						Class<?> activityClass = r.getType(MainActivity.this) == 2 ? ExamActivity.class : IndexAndRecActivity.class;
						i.setClass(MainActivity.this, activityClass);
						i.putExtra(IntentExtraField.record.name(), r);
						MainActivity.this.startActivityForResult(i, 0);
					}
					return false;
				}})
			);
    		// View-all opens the favorites screen on its history or notes tab, chosen by the click
    		// type.
    		handlers.put(CallbackType.view_all, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					ViewAllClickType vaClickType = (ViewAllClickType) msg.obj;
					UBActivity.openFavoritesActivity(MainActivity.this, vaClickType == ViewAllClickType.history, vaClickType == ViewAllClickType.notes);
					return false;
				}})
			);

    		// A saved search that has a feed url opens medline with that url. Every other saved
    		// item, and any search without a url, opens medline plainly.
    		handlers.put(CallbackType.medline_click, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					
					MedlineDBSavable medlineDBSavable = (MedlineDBSavable) msg.obj;
					if (medlineDBSavable != null){
                        MedlineCategory mc = new MedlineCategory(MainActivity.this);
                        MainActivity ctxt = MainActivity.this;
                    	boolean opened = false;
					
                    	if(medlineDBSavable instanceof SearchData) {
                    		SearchData sd = (SearchData) medlineDBSavable;

	                        ForuProfile foruProfile = ForuProfile.getInstance(ctxt);
	                        String savedSearchUrl = foruProfile.getSavedSearchFeedUrl(ctxt, sd);
	            			if(savedSearchUrl != null) {
	            				UBActivity.openMedlineActivity(ctxt, mc, medlineDBSavable, false, false, null, null, savedSearchUrl);
	            				opened = true;
	            			}
	            		}
	                    if (!opened)
	                    	UBActivity.openMedlineActivity(ctxt, mc, medlineDBSavable);
					}
					return false;
				}
			})
		);
    		
			// The popup-dialog handlers are added after the mini view is created, because their
			// factories take that view.
			favsAndHistoryMiniView = new FavsAndHistoryMiniView(this, favsAndHistoryContainerRL, handlers);
			
			handlers.put(CallbackType.fav_popup_dialog, SavedItemActivity.getFavPopupDialogHandler(this, favsAndHistoryMiniView, null));
			handlers.put(CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(this, favsAndHistoryMiniView, null));
			
			SyncFavorites sf = SyncFavorites.getSyncFavorites(this);
			// Favorites are synced, and the panel is reloaded when the sync reports back.
			sf.sync(false, new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                	favsAndHistoryMiniView.initialize(MainActivity.this, null);
                    return false;
                }
            }));

            NotesDB.getInstance(this).syncOrCreateAndSync(this, null);
			
    		// The app info web view is created only when the customer key is not empty. Its url is
    		// built from the base url, key, creator id, platform "antab" and language.
    		if (customerKey.length() > 0){
    			String creatorId = PropsLoader.getCreatorId(this);
    			String baseUrl = PropsLoader.getProperties(this).getBaseUrl(this);
    			
    	    	AppInfoView appInfoView = new AppInfoView(this, (WebView)findViewById(R.id.app_info_wv), (TextView)findViewById(R.id.app_info_no_data_tv), null, baseUrl + "messages/transmissions?id=" + customerKey + "&cid=" + creatorId + "&pl=" + "antab" + "&lg=" + AppInfoView.getLanguage(this));	
    		}
		} else {
			// Phone path. Favorites, notes and history categories open the favorites screen on the
			// matching tab; medline categories open medline; other clickable categories open the
			// index screen.
			catsView = new CatsView(this, 
	    			new Handler(new Handler.Callback() {
	    				public boolean handleMessage(Message msg) {
	    					Object tag = msg.obj;
	    					Category cat = null;
	    					if(tag instanceof InAppAction) {						
	    						InAppAction iap = (InAppAction) tag;
	    						if(iap != null) {
	    							processInAppAction(iap);
	    						}
	    					} else {
	    						cat = (Category) tag;
		    					if(!cat.getIsClickable()) {
									return false;
								}
								else if(cat instanceof MedlineCategory) {
	    							UBActivity.openMedlineActivity(MainActivity.this, (MedlineCategory) cat, null);
	    							return false;
	    						}
				    			Intent i = new Intent();
				    			if(cat instanceof FavoritesCategory || cat instanceof NotesCategory || cat instanceof HistoryCategory) {
				    				boolean gotoHistory = cat instanceof HistoryCategory;
				    				boolean gotoNotes = cat instanceof NotesCategory;
	
				    				UBActivity.openFavoritesActivity(MainActivity.this, gotoHistory, gotoNotes);
				    				return false;
				    			} 
				    			i.setClass(MainActivity.this, IndexActivity.class);
				    			i.putExtra(IntentExtraField.category.name(), cat);
				    			MainActivity.this.startActivityForResult(i, 0);
	    					}
	    					return false;
	    				}
    				}),
    				null,
    				new Handler(new Handler.Callback() {
    					public boolean handleMessage(Message msg) {

							if(MainActivity.this.activityIsActive) {
								showDialogIfAnythingIsExpired(MainActivity.this);
							}
							return false;
						}
	    			}
	    		)
	    	);
	    	
	    	// A single-channel app skips the category list and opens its first category directly.
	    	// This does not happen while the categories are still updating, or when the start flag
	    	// asks for a sync first.
	    	boolean isSingleChannelApp = UBActivity.isSingleChannel(this, true);
	    	
	    	Log.i("ub", "isSingleChannel: " + isSingleChannelApp);
	    	if(isSingleChannelApp && !catsView.getCatsStillUpdating() && !startUpdatingSingleChannelContent) {
		    		
				ContentCategory cat = CategoriesDB.getCategoriesDB(this).getCategoryByIndex(0);
	    		Intent i = new Intent();
	    		i.setClass(this, IndexActivity.class);
	    		i.putExtra(IntentExtraField.category.name(), cat);
	    		this.startActivityForResult(i, 0);
	    		return;
	    	}
	
	    	if(startUpdatingSingleChannelContent) {
	    		// The flag is cleared before the sync, so the next init goes straight to the index
	    		// again.
	    		startUpdatingSingleChannelContent = false;
	    		catsView.sync(this);
	    	}
	    		
	    		
			// The layout has to be set before catsView.init, the action bar setup and the
			// findViewById calls below.
			this.setContentView(R.layout.main_activity_ll);
			
			catsView.init(this);
	
			this.setupPhoneActionBar(this);
			
			this.setUpActionBar();
	    	
			catsView.setNavDrawer(drawer);

			this.swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		    // Pull-to-refresh on the category list is delivered to this activity as the refresh
		    // listener.
		    this.swipeLayout.setOnRefreshListener(this);
			
			this.showTopControls();
	    	RelativeLayout catsRL = (RelativeLayout) findViewById(R.id.cats_rl);
	    	catsRL.removeAllViews();
	    	// The cats container is emptied first so the category view is never added twice when
	    	// init runs again.
	    	catsRL.addView(catsView);
	    	
	    	catsView.setActivityIsActive(true);

		}
    	
    	// With a key present and a long time since the last sync, the user is reminded to sync.
    	if(customerKey != null && customerKey.length() > 0 && Profile.longTimeSinceLastSync(this)) {
    		this.showYouShouldSyncDialog();
    	}
    	syncIfRequested();
	}

	// a sync that a notification stored (NotifActivity) starts once the main screen is shown
	private void syncIfRequested() {
		PropsLoader ubProps = PropsLoader.getProperties(this);
		// The flag is cleared before syncing, so each stored request starts exactly one sync.
		if(catsView != null && ubProps.getDoSync()) {
			ubProps.setDoSync(false, this);
			catsView.sync(this);
		}
	}
	
	/**
	 * Asks the server whether this build is the latest, sending key, device id, build, platform
	 * and creator id. Only the exact string "false" in has_latest_version turns on the drawer's
	 * update item and a badge "1", after rebuilding the drawer. A null reply, a JSON error or any
	 * other value clears the item and the badge.
	 */
	public static void isLatestAppVersionCheck(final Activity activity, final NavDrawer drawer) {
		if (drawer == null) return;
		
		PropsLoader ubProps = PropsLoader.getProperties(activity);
		String customerKey = ubProps.getCustomerKey();
		String baseUrl = ubProps.getBaseUrl(activity);
		
		String txtUrl = baseUrl + "apis/latest-app-check-api?id=" + customerKey+ "&hid=" + getDeviceID(activity) + "&v=" + UBActivity.getBuildString(activity) + "&pl=" + UBActivity.getPlatform(activity) + "&f=" + PropsLoader.getCreatorId(activity);
		PalmHelper.getWebDataInThread(txtUrl, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {  
		    	
				// The test flag replaces the server reply with a fixed out-of-date answer.
				String reply = NOT_LATEST_VER_TEST_OVERRIDE ? "{status: 1, has_latest_version: false}" : (String) msg.obj;
				Resources r = activity.getResources();
				
				boolean hasLatestVersion = true;
				if(reply != null) {
					try {
						JSONObject json = new JSONObject(reply);
						String hasLatestVersionValue = json.getString("has_latest_version");
						if(hasLatestVersionValue != null && hasLatestVersionValue.equals("false")) {
							drawer.setShowUpdateApp(true);
							DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
				    		ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
				    		drawer.init(activity, drawerLayout, drawerList);
				    		hasLatestVersion = false;
							BadgeDrawerToggle badgeDt = drawer.getToggle();
							if (badgeDt != null){
								badgeDt.setBadgeEnabled(true);
								badgeDt.setBadgeText("1");
							}
						} 

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Log.i("jjj", "hasLatestVersion: " +hasLatestVersion);
				if (hasLatestVersion){
					drawer.setShowUpdateApp(false);
					BadgeDrawerToggle badgeDt = drawer.getToggle();
					if (badgeDt != null){
						badgeDt.setBadgeEnabled(false);
						badgeDt.setBadgeText("");
					}
				}
				
		    	return false;
		    }})
		);
	}
	
	
	protected Dialog onCreateDialog(int id) {
		// The id is a DialogType ordinal. Only the search dialog is built here; every other type
		// is built by the base class.
		DialogType type = DialogType.values()[id];
		switch(type) {
			case search : {
				LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.search_view_ll, null);
				LinearLayout filterView = (LinearLayout) getLayoutInflater().inflate(R.layout.search_filter_ll_tab, null);
				
				final Dialog d = new Dialog(this, R.style.right_arrow_dialog_style);
				
				// A chosen index entry is opened as a record, carrying its search string when it
				// has one. The search text is then cleared and the dialog dismissed.
				searchView = new SearchView(this, v, filterView, null, new Handler(new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						IndexEntry ie = (IndexEntry)msg.obj;
						if(ie != null) {
							Record rec = Record.createRecord(MainActivity.this, ie.getUrl(), CategoriesDB.getCategoriesDB(MainActivity.this).getCategory(MainActivity.this, ie.getCatCode()), null);
							if(ie.getSearchString() != null) {
								rec.setSearchString(ie.getSearchString());
							}
							
							Intent i = new Intent();
							MainActivity c = MainActivity.this;
							// Type 2 records open the exam screen; otherwise tablets open the
							// combined screen and phones open the record screen.
							Class<?> activityClass = rec.getType(MainActivity.this) == 2 ? ExamActivity.class : UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class;

							i.setClass(c, activityClass);
							i.putExtra(IntentExtraField.record.name(), rec);
							
							if(rec.getType(MainActivity.this) == 2) {
								i.putExtra(UBActivity.IntentExtraField.exam_link.name(), UBActivity.IntentExtraField.url);
							}
							
							c.startActivityForResult(i, 0);
							searchView.search("");
							d.dismiss();
						}
						return false;
					}
				}));
				
				// voice search: the spoken words come back with request code 15589
				View mic = v.findViewById(R.id.search_voice_btn);
				mic.setVisibility(View.VISIBLE);
				mic.setOnClickListener(new View.OnClickListener() {
					public void onClick(View b) {
						Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						startActivityForResult(i, SearchView.VOICE_RECOGNITION_REQUEST_CODE);
					}
				});
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(searchView);
				d.setCanceledOnTouchOutside(true);
				WindowManager.LayoutParams wmlp = d.getWindow().getAttributes();

			    DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
			    // Sizes follow screen density, with scale = densityDpi / 160. For example, at 320
			    // dpi the dialog is 640 x 800 pixels, offset 20 pixels from the right and 74 from
			    // the top, with the background dimmed by half.
			    float scale = dm.densityDpi / 160f;
			    
			    wmlp.width = dm.densityDpi * 2;
			    wmlp.height = (int) (dm.densityDpi * 2.5);	
			    wmlp.x = (int) (scale * 10);   //x position
			    wmlp.y = (int) (scale * 37);   //y position
			    wmlp.gravity =  Gravity.TOP | Gravity.RIGHT;
			    wmlp.dimAmount = 0.5f;
			    wmlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			    d.getWindow().setAttributes(wmlp);
				// The keyboard opens together with the dialog, so the user can type at once.
				d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				return d;
			}
			default : return super.onCreateDialog(id);
		}
	}


    protected void showPreviewDialog(final boolean trialEnabled, final boolean showRestore) {

    	// With no connection, the offline dialog is shown, and the app goes to the home screen
    	// only if a key and categories already exist.
    	if(getConnectionType(this) == -1) {
			
			try {
				getNoConnectionDialog(this, null, true).show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("ub_", e.toString());
			}
			
			// if we already have content, go into the app
			PropsLoader p = PropsLoader.getProperties(this);
			boolean hasCustomerKey = p.containsCustomerKey();
			int numCats = hasCustomerKey ? CategoriesDB.getCategoriesDB(this).getNumCats() : 0;
			if(hasCustomerKey && numCats > 0) {
				showSearchIcon(this);
				init();
			}
			return;
		}
    	
    	// Username/password apps never see this screen; the sync activity opens in its login mode
    	// instead.
    	if(this.isUsernamePasswordWebViewApp(this)) {
    		openSyncActivity(this, true, true, true, showRestore);
			return;
    	}
    	
		PropsLoader properties = PropsLoader.getProperties(this);
		if(properties.getPreviewStatus() == PropsLoader.PreviewStatus.sign_in_override) {
			Log.i("jjj", "preview status is 4, setting it back to 0 and opening sync activity");
			// sign_in_override is turned back to pre_initializing before the sign-in screen opens
			// in login mode.
			properties.setPreviewStatus(PreviewStatus.pre_initializing);
			openSyncActivity(this, false, true, false, false);
			return;
		}

    	// The progress wheel stays visible until the in-app actions reply arrives.
    	final RelativeLayout previewDialogView = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.preview_dialog_rl, null);
    	final RelativeLayout progRL = (RelativeLayout) previewDialogView.findViewById(R.id.progress_wheel_rl);
    	progRL.setVisibility(View.VISIBLE);
    	final TextView versionTV = ((TextView) previewDialogView.findViewById(R.id.version_tv));
    	String ver = "ver " + UBActivity.getBuildString(this);
    	versionTV.setText(ver);
    	
    	
    	// Restore mode or a reply with no data gives an empty action list and no preview title, so
    	// no action buttons are added.
    	Handler inAppActionsCB = new Handler(new Handler.Callback() {
    		public boolean handleMessage(Message msg) {  
		    	
		    	Bundle data = msg.getData();
		    	int status = msg.arg1;
		    	
				ArrayList<InAppAction> actions = null;
				String previewTitle = "";
				
				if(data == null || showRestore) {
					actions = new ArrayList<InAppAction>();
				} else {
					actions =  data.getParcelableArrayList("ACTION_LIST");
					previewTitle = data.getString(Billing.BundleKeys.PREVIEW_TITLE.name());
				}
				progRL.setVisibility(View.GONE);
				
				final Button loginButton = (Button) previewDialogView.findViewById(R.id.login_b);
				
				loginButton.setOnClickListener(new OnClickListener() {
				 	public void onClick(View v) {
						UBActivity.openSyncActivity(MainActivity.this, false, true, false, false);
					}
				});
				
				final Button previewB = (Button) previewDialogView.findViewById(R.id.preview_b);
				final Button restoreB = (Button) previewDialogView.findViewById(R.id.restore_b);
				restoreB.setOnClickListener(new OnClickListener() {
				 	public void onClick(View v) {
				 		
				 		if(getConnectionType(MainActivity.this) == -1) {
							
							try {
								getNoConnectionDialog(MainActivity.this, null, true).show();
							} catch (WindowManager.BadTokenException e) {
								Log.e("ub_", e.toString());
							}
						
						} else {
							UBActivity.openSyncActivity(MainActivity.this, false, false, false, false);
				 		}
					}
				});
				
				// In trial mode the preview button is always hidden and restore shows only when
				// asked for. Otherwise exactly one of preview and restore is visible.
				if(trialEnabled) {
					previewB.setVisibility(View.GONE);
					restoreB.setVisibility(showRestore ? View.VISIBLE : View.GONE);
					
				} else {
					previewB.setVisibility(showRestore ? View.GONE : View.VISIBLE);
					restoreB.setVisibility(showRestore ? View.VISIBLE : View.GONE);
					
					if(previewTitle != null && !previewTitle.equals("")) {
						previewB.setText(previewTitle);
					}
					
					// The preview button opens the preview url if the reply had one. Failing that,
					// it enters the app if content exists; otherwise it requests a new preview
					// key.
					previewB.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String previewUrl = "";
							if(data != null) {
								previewUrl = data.getString(Billing.BundleKeys.PREVIEW_URL.name());
							}
							
							// if we got a preview url, show it (otherwise falls thru to getting a pre key async)
							if(previewUrl != null && !previewUrl.equals("")) {
								pwv = new PreviewWebView(MainActivity.this, previewUrl);
			    				setContentView(pwv.getView());
			    				hideTopControls();
							}
							// if we already have content, go into the app
							else 	if (PropsLoader.getProperties(MainActivity.this).containsCustomerKey()
								&& CategoriesDB.getCategoriesDB(MainActivity.this).getNumCats() > 0) {
							
								showSearchIcon(MainActivity.this);
								init();
							}
							
							// otherwise request a new preview key
							else {
								if(UBActivity.getConnectionType(MainActivity.this) == -1) {
						
									try {
										UBActivity.getNoConnectionDialog(MainActivity.this, null, true).show();
									} catch (WindowManager.BadTokenException e) {
										Log.e("ub_", e.toString());
									}
								} else {
									// Expects JSON with status "1" and a customer_key. On success
									// it stores the key, sets post_initializing, saves, and opens
									// sync in preview mode. Any other reply shows a toast with the
									// inventory id.
									Handler getNewKeyAndGoCB = new Handler(new Handler.Callback() {
										public boolean handleMessage(Message msg) {
											previewB.setEnabled(true); // reset the btn
											progRL.setVisibility(View.GONE);
											String customerKey = null;
											
											String txt = (String) msg.obj;
											if(txt != null) {
												try {
													JSONObject json = new JSONObject(txt);
													String status = json.getString("status");
													if(status != null && status.equals("1")) {
														customerKey = json.getString("customer_key");
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
											
											if(customerKey != null && customerKey.length() > 0) {
												PropsLoader.getProperties(MainActivity.this).setCustomerKey(MainActivity.this, customerKey);
												PropsLoader.getProperties(MainActivity.this).setPreviewStatus(PropsLoader.PreviewStatus.post_initializing);
												PropsLoader.getProperties(MainActivity.this).save(MainActivity.this);
												UBActivity.openSyncActivity(MainActivity.this, true, false, false, false);
											} else {
												Toast.makeText(MainActivity.this, "Error: " + UBActivity.getInventoryId(MainActivity.this) + ".  Please contact Example Vendor Support.", Toast.LENGTH_LONG).show();
											}
											return false;
										}
									});

									// The button is disabled and the wheel shown while the request
									// runs; the callback enables the button again.
									previewB.setEnabled(false); // disable the btn.
									progRL.setVisibility(View.VISIBLE);
									String preKeyUrl = PropsLoader.getProperties(MainActivity.this).getBaseUrl(MainActivity.this) + "apis/jop?ivid=" + UBActivity.getInventoryId(MainActivity.this) + "&order-source=app&sf=true";
									Log.i("jjj", "req preview key, url: " + preKeyUrl);
									PalmHelper.getWebDataInThread(preKeyUrl, getNewKeyAndGoCB);
								}
							}
							
							
						}
				 	});
				
				}
				
				// SETUP THE OTHER IN APP ACTIONS
				LinearLayout centralsLL = (LinearLayout) previewDialogView.findViewById(R.id.in_app_actions_ll);
				TextView noActionsTV = (TextView) previewDialogView.findViewById(R.id.no_actions_tv);
			
				// Status 1 and 2 show a no-actions message in non-trial mode and add no buttons.
				// Any other status adds one button for each action that has display text.
				if(status == 1) {
					
					if(!trialEnabled) {
						noActionsTV.setVisibility(View.VISIBLE);
						noActionsTV.setText(R.string.no_actions_message_unbound);
					}
					
				} else if(status == 2) {
					if(!trialEnabled) {
						noActionsTV.setVisibility(View.VISIBLE);
						noActionsTV.setText(R.string.no_actions_message_google);
					}
				} else {
					
					noActionsTV.setVisibility(View.GONE);
					for(final InAppAction action : actions) {
						final String centralsActionButtonText = action.getDisplayText();
						if (centralsActionButtonText != null){
							FrameLayout centralsFL = (FrameLayout) getLayoutInflater().inflate(R.layout.centrals_sign_in_buttons_fl, null);
							Button b = (Button) centralsFL.findViewById(R.id.centrals_sign_in_b);
							b.setText(centralsActionButtonText);
							b.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									if (action.getType() == InAppActionType.catalog){
										
										cwv = new CatalogWebView(MainActivity.this, action.getUrl());
								        setContentView(cwv.getView());
								        hideTopControls();
								        
									} else {
											
										Billing.launchGooglePlay(MainActivity.this, action, new Handler(new Handler.Callback() {
											public boolean handleMessage(Message msg) {
												String errorMessage = null;
												int status = msg.arg1;
												if(status == 1) {
													errorMessage = MainActivity.this.getString(R.string.store_launch_fail) + " " + MainActivity.this.getString(R.string.store_launch_fail_reason_1);
												} else if(status == 2) {
													errorMessage = MainActivity.this.getString(R.string.store_launch_fail) + " " + MainActivity.this.getString(R.string.store_launch_fail_reason_2);
												} else if(status == 3) {
													errorMessage = MainActivity.this.getString(R.string.store_launch_fail) + " " + MainActivity.this.getString(R.string.store_launch_fail_reason_3);
												}
												if(errorMessage != null) {
													UBActivity.showMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
														public boolean handleMessage(Message msg) {
															finish();
															return false;
														}
													}));
												}
										
												return false;
											}
										}));
									}
									
								}
							});
							centralsLL.addView(centralsFL);
						}
					}
				}
				
				
    			return false;
    		}
    		

    	});
    
    	getString(R.string.full_app_name);
    	
    	// The screen is replaced before the actions are requested, and the callback fills in this
    	// view when they arrive.
    	setContentView(previewDialogView);
    	this.hideTopControls();
    	if(getTabMode()) {
    		this.setupTabletActionBar(this, null, true);
    	} else {
    		this.setupPhoneActionBar(this);
    	}
			
    	
    	Billing.getInAppActions(this, inAppActionsCB);
	}
    
    // the preview period is over - if they have put in their key and we know it's not current.
    private void showActivatePreviewKeyDialog(final UBActivity activity) {
    	
    	// With no connection, only the offline dialog is shown.
    	if(getConnectionType(activity) == -1) {
			
    		getNoConnectionDialog(activity, null, true).show();
			return;
		}
    	
    	// The sign-in page url comes from a stored property. Tablets use a plain dialog and phones
    	// use the large dialog style.
    	String preKeyActivateUrl = PropsLoader.getProperties(activity).getProperty(Property.PRE_KEY_ACTIVATE_URL, "");
    	final Dialog d;
    	
    	if(getTabMode()) {
    		d = new Dialog(activity);
    	} else {
    		d = new Dialog(activity, R.style.large_dialog_style);
    	}
 
    	SyncActivity.showSignInDialog(this, d, preKeyActivateUrl, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Expects JSON with customer_key and key_status. The key is stored, and an
				// inactive or active status sets the matching preview status while any other value
				// leaves it unchanged; sync then opens. A missing field or bad JSON skips all of
				// this, and the dialog still closes.
				String json = (String) msg.obj;
				Log.i("jjj", "json " + (json != null ? "received" : "null"));
				if(json != null && json.length() > 0) {
					try {
						JSONObject obj = new JSONObject(json);
						String customerKey = obj.getString("customer_key");
						String keyStatus = obj.getString("key_status");
						
						PropsLoader.getProperties(activity).setCustomerKey(activity, customerKey);
						PropsLoader p = PropsLoader.getProperties(activity);
						if(keyStatus.equalsIgnoreCase("inactive")) {
							p.setPreviewStatus(PreviewStatus.inactive_key);
						} else if(keyStatus.equalsIgnoreCase("active")) {
							p.setPreviewStatus(PreviewStatus.active_key);
						}
						p.save(activity);
						UBActivity.openSyncActivity(activity, true, false, false, false);
						
		    			
					} catch (JSONException e) {
					}
				}
				
				d.dismiss();
				
				
				return false;
			}
		}));
    	
    	
    }

    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	// A null item is reported as handled, so nothing else processes it.
    	if(item == null) {
    		return true;
    	}
    	
    	if(item.getItemId() == R.id.action_search) {
    		this.showSearchDialog();
    		return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
   
    private void showSearchDialog() {
    	
    	// Tablets show the search dialog. Phones open the search screen for a result, and its
    	// full-text extra is handled in onActivityResult.
    	if (getTabMode()){
    		this.showDialog(DialogType.search.ordinal());
		} else {
    		Intent i = new Intent();
    		i.setClass(this, SearchActivity.class);
    		this.startActivityForResult(i, 0);
		}
    }
    
    public static void showSearchIcon(Activity activity) {
    	// Static so other activities can bring back the search action after they enter the app.
    	showActionSearch = true;
    	activity.invalidateOptionsMenu();
	}
    
	public void showTopControls() {
		// Turns on the drawer indicator, the home-as-up arrow, the custom action bar view and the
		// search item.
		showActionSearch = true;
		
		if(drawer != null) {
			BadgeDrawerToggle bt = drawer.getToggle();
			if (bt != null){
				bt.setDrawerIndicatorEnabled(true);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null){
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowCustomEnabled(true);
			}
		}
	    invalidateOptionsMenu();
	}
	
	public void hideTopControls() {
		// Turns off all four controls while web pages, the preview screen or the sync screen fill
		// the window.
		showActionSearch = false;
		
		if(drawer != null) {
			BadgeDrawerToggle bt = drawer.getToggle();
			if (bt != null){
				bt.setDrawerIndicatorEnabled(false);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null){
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowCustomEnabled(false);
			}
		}
	    invalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main, menu);
	    Log.i("jjj", "MainActivity, onCreateOptionsMenu, showActionSearch: " + showActionSearch);
	    
	    MenuItem menuItem = menu.findItem(R.id.action_search);
	    // The menu has to be rebuilt through invalidateOptionsMenu for a change to
	    // showActionSearch to show.
	    menuItem.setVisible(showActionSearch);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	}
	
	@Override 
	public void onStop() {
		super.onStop();
		// Cleared after super.onStop, so the expiry callbacks stop showing dialogs while the
		// screen is hidden.
		activityIsActive = false;
		
		if(catsView != null) {
			catsView.setActivityIsActive(false);
		}
		
		Log.i("jjj", "activityIsActive: " + activityIsActive);
	}
	
	public static void setupTabletActionBar(AppCompatActivity activity, View.OnClickListener iconClick, boolean useLogo) {
		// Tablet action bar: with useLogo the logo is shown and gets the click listener; otherwise
		// the title icon is shown, tinted black, and gets it.
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	
	    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
	    RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.action_bar_title_tab, null);
	    Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
			
		ImageView iconIv = (ImageView) v.findViewById(R.id.title_icon);
		ImageView iconUBLogoIv = (ImageView) v.findViewById(R.id.unbound_logo_icon);
	
		if (useLogo){
			iconIv.setVisibility(View.GONE);
			iconUBLogoIv.setVisibility(View.VISIBLE);
			if (iconClick != null){
				iconUBLogoIv.setOnClickListener(iconClick);
			}
		}
		else {
			iconUBLogoIv.setVisibility(View.GONE);
			iconIv.setVisibility(View.VISIBLE);
			iconIv.setColorFilter(Color.BLACK);
			if (iconClick != null){
				iconIv.setOnClickListener(iconClick);
			}
		}
		
		actionBar.setCustomView(v);
	}

	public static void setupPhoneActionBar(AppCompatActivity activity) {
		// Phone action bar: a fixed banner image in a custom view, with no click handling.
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
			
	    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
	    RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.action_bar_title, null);
	
	    Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
		
		ImageView iconIv = (ImageView) v.findViewById(R.id.title_icon);
		iconIv.setImageResource(R.drawable.img_unbound_medicine_banner_color);
		
		actionBar.setCustomView(v);
	}
	
	
	@Override
	public void onBackPressed() {
		Log.i("jjj", "MainActivity, onBackPressed");
		Intent i;
		// The catalog page is checked before the preview page. When either has no history left, it
		// is dropped and this activity restarts without the splash screen, which brings back the
		// normal startup screen.
		if (cwv != null){
			if (cwv.canGoBack()){
				cwv.goBack();
			}else {
				cwv = null;
				this.finish();
				i = new Intent();
				i.setClass(this, MainActivity.class);
				i.putExtra(UBActivity.IntentExtraField.bypass_splash_screen.name(), UBActivity.IntentExtraField.bypass_splash_screen.name());
				this.startActivity(i);
			}
		} else if (pwv != null){
			if (pwv.canGoBack()){
				pwv.goBack();
			}else {
				pwv = null;
				this.finish();
				i = new Intent();
				i.setClass(this, MainActivity.class);
				i.putExtra(UBActivity.IntentExtraField.bypass_splash_screen.name(), UBActivity.IntentExtraField.bypass_splash_screen.name());
				this.startActivity(i);
			}
		} else {
			super.onBackPressed();	
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

    private void initCatDownloadStates(){
	     if(catsView != null) {
	    	 catsView.initCatDownloadStates(this);
	     }
	}
    
    /**
     * Handles results of store flows. A non-error reply whose JSON key_status is "active", the
     * default when the field is absent, opens sync. Otherwise arg2 2 shows any error text and arg2
     * 1 stays silent; both then either reshow the preview dialog, while still pre or post
     * initializing with restore if purchases exist, or enter the app. Any other arg2, for example
     * 0, shows the activation dialog.
     */
    private Handler postBillingHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			
			boolean error = msg.what == Trials.PurchaseStatus.error.ordinal();
			
			if(!error) {
				String jsonResult = (String) msg.obj;
				if(jsonResult != null && jsonResult.length() > 0) {
					try {
						JSONObject r = new JSONObject(jsonResult);
						String status = r.optString("key_status", "active");
						if(status.equals("active")) {

							openSyncActivity(MainActivity.this, false, false, false ,false);
						    return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			
			boolean hasPurchases = msg.what == Trials.PurchaseStatus.has_purchases.ordinal();
			Log.i("UB_BILLING", "doActResult msg.what[" + msg.what + "]");

			
			boolean showActivateDialog = true;
			String errorMessage = null;
			
			if(msg.arg2 == 2) {
				if(msg.obj != null) {
					errorMessage = (String) msg.obj;
					UBActivity.showInAppErrorMessageDialog(MainActivity.this, errorMessage, null);
				}
				showActivateDialog = false;
			} else if(msg.arg2 == 1) {
				showActivateDialog = false;
			}
    		
			if(showActivateDialog) {
				Log.i("UB_BILLING", "about to show activate key dialog");
				showActivatePreviewKeyDialog(MainActivity.this);
			} else {
				PropsLoader properties = PropsLoader.getProperties(MainActivity.this);

				final PreviewStatus previewStatus = properties.getPreviewStatus();
				
				if(previewStatus == PreviewStatus.pre_initializing || previewStatus == PreviewStatus.post_initializing) {
					Log.i("UB_BILLING", "coming back from google play intent, product not purchased yet, about to show preview dialog");
					showPreviewDialog(UBActivity.appIsTrialEnabled(MainActivity.this), hasPurchases);
				} else {
					Log.i("UB_BILLING", "coming back from google play intent, product PURCHASED, starting app");
					showSearchIcon(MainActivity.this);
					init();
				}
			}
			
			return false;
		}
	});
          
	private void refreshBadgeUI() {
		Log.i("jjj", "refreshing badges for main activity");
		if (catsView != null){
			// The category view redraws its badge counts from its own data.
			catsView.notifyCatsModelDataChanged();
		}
	}
}
