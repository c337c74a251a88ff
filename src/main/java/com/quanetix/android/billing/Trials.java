/*
 * Keeps an encrypted, device-local record of subscription and trial status and reconciles it with
 * a purchase service. processTrialStatus queries the billing service for purchases, picks the
 * newest one and passes its data to Billing.callPurchaseService. The returned JSON reaches
 * processGIAPSJSON through a Handler callback, which updates PropsLoader settings, decides whether
 * a content sync is needed and re-encrypts the server's subscriptions. The record is this
 * Properties object itself, persisted to the kpro file as RSA-encrypted chunks of subscription
 * JSON with one AndroidKeyStore key per chunk, and getCurrentTBs decrypts it back into a map keyed
 * by product id. Results go to the caller's Handler as a Message whose what is a PurchaseStatus
 * ordinal.
 */
package com.quanetix.android.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SplashScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The singleton is itself the Properties table that holds the encrypted chunks, so load, store,
 * propertyNames and remove all act on the persisted record; its keys are expected to be only
 * kpprop0, kpprop1 and so on.
 */
@SuppressWarnings("serial")
public class Trials extends Properties {
	public static final String TRIALMESSAGE_IAA_PARCEL_NAME = "trial_message_iaa";
	
	public static final String TAG = "UB_TRIALS";
	/**
	 * Android keystore provider name, used both to load the KeyStore and as the KeyPairGenerator
	 * provider.
	 */
	private static final String KS_NAME = "AndroidKeyStore"; 
	/**
	 * Loaded in the constructor and stays null if loading fails; all encryption and decryption go
	 * through it.
	 */
	private KeyStore ks = null;
	/**
	 * File name appended to UBActivity.getAppDir; whether this file exists decides if getInstance
	 * reuses the singleton.
	 */
	private static final String FILE_NAME = "kpro";
	/**
	 * Prefix of every key alias; getAliasName builds ubal-suffix-index, one alias per encrypted
	 * chunk.
	 */
	private static final String ALIAS_NAME = "ubal";
	private String aliasNameSuffix;
	/**
	 * X.500 subject for the self-signed certificate that KeyPairGeneratorSpec attaches to each
	 * generated key pair.
	 */
	private static final String CERT_NAME = "CN=SampleApp, O=Sample Publisher Inc";
	/**
	 * Prefix for chunk property keys: chunk n is stored under this prefix followed by n, starting
	 * at 0, and getCurrentTBs reads them back in that order.
	 */
	private static final String PROP_NAME = "kpprop";
	
	public enum SubStatus { LIVE, TRIAL, TRIAL_CANCELLED, EXPIRED }
	/**
	 * A SYNC action from the server forces a content sync in processGIAPSJSON; NONE and CLEAR do
	 * not affect that decision there.
	 */
	public enum DRMAction { NONE, CLEAR, SYNC }
	/**
	 * Ordinals 0, 1 and 2 are sent as Message.what, so reordering these constants changes what
	 * receivers see.
	 */
	public enum PurchaseStatus { has_purchases, nothing_purchased, error }
	
	private static Trials instance = null;
	
	/**
	 * Loads any existing kpro file into this table, or writes an empty one so that the file exists
	 * afterwards; IO errors are only printed and leave the table empty.
	 */
	private Trials(Context context) {
		String fileName = UBActivity.getAppDir(context) + FILE_NAME;
    	File kFile = new File(fileName);
    	InputStream inputStream;
    	try {
    		if (kFile.exists()) {
    			inputStream = new DataInputStream(new FileInputStream(fileName));
				load(inputStream); 
				inputStream.close(); 
    		} else {
    			// if file doesn't exist let save create it
    			this.save(context);
    		}
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
		try {
			// ks.load(null) must run before the AndroidKeyStore can list or read entries; if it
			// fails, ks remains null.
			ks = KeyStore.getInstance(KS_NAME);
			ks.load(null);
		} catch (KeyStoreException e) {
			Log.e(TAG, "Trials(), " + e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Trials(), " + e.toString());
		} catch (CertificateException e) {
			Log.e(TAG, "Trials(), " + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "Trials(), " + e.toString());
		} 
		// alias names carry the last part of the package name
		String fullAppId = context.getPackageName();
		// For a package name such as a.b.c the suffix is c, which gives aliases like ubal-c-0; a
		// name with no dot is used whole, because lastIndexOf returns -1.
		aliasNameSuffix = fullAppId.substring(fullAppId.lastIndexOf('.') + 1);
	}
	
	/**
	 * Rebuilds the instance when the kpro file has been deleted, so the in-memory table never
	 * outlives its file; the new instance then writes the file again with no entries.
	 */
	public static Trials getInstance(Context context) {
		if (!kFileExists(context)) {		// start over when the key file is missing
			instance = null; 
		}
		
		if (instance == null) {
			instance = new Trials(context);
		}
		
		return instance;
	}
	
	private static boolean kFileExists(Context context) {
		return new File(UBActivity.getAppDir(context) + FILE_NAME).exists();
	}
	
	/**
	 * True only for a file that exists but has zero bytes; a file written by save with no entries
	 * still holds the header lines that Properties.store writes.
	 */
	private static boolean kFileIsEmpty(Context context) {
		File kFile = new File(UBActivity.getAppDir(context) + FILE_NAME);
		if (kFile.exists() && kFile.length() == 0) {
			return true;	
		}
		
		return false;
	}
	
	/**
	 * Reports the account state to postThreadHandler. It checks connectivity, fetches the billing
	 * service with one retry after 500 ms, and reads current purchases, or expired purchase
	 * history if there are none. It then hands the newest purchase to the purchase service, whose
	 * reply is handled asynchronously by processGIAPSJSON, while failures are posted directly. The
	 * calling thread must have a Looper, because a Handler is created on it to receive the reply,
	 * and it must be allowed to block during the sleep.
	 */
	public void processTrialStatus(UBActivity ubActivity, Handler postThreadHandler, SplashScreen splashScreen) {  
		final UBActivity uba = ubActivity;
		Context context = uba.getApplicationContext(); 
		
		// A connection type of -1 means no network; in that case an expired trial or a missing or
		// zero-length kpro file is reported as error with reason 6, and the billing query below
		// still runs.
		if (UBActivity.getConnectionType(uba) == -1) {
			Log.i(TAG, "processTrialStatus NO CONNECTION!");
			// is trial expired?
			if (getIsAnyTrialExpired() || !Trials.kFileExists(context) || kFileIsEmpty(context)) {
				Message msg = new Message();
				msg.what = PurchaseStatus.error.ordinal(); 
				msg.obj = uba.getString(R.string.query_purchase_fail_reason_6);
				postThreadHandler.sendMessage(msg);
			}
		}

		Log.i(TAG, "queryPurchasedItems()");

		IInAppBillingService service = uba.getBillingService();
		if (service == null) {
			try {
				// wait a bit
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			service = uba.getBillingService();
			if (service == null) {
				Log.e(TAG, "queryPurchasedItems, service is null");
				if (postThreadHandler != null) {
					Message msg = new Message();
					if (UBActivity.runningOnEmulator()) {
						// The codes 1 and 2 match the ordinals of nothing_purchased and error, so
						// an emulator without billing is reported as having no purchases, and a
						// device as an error with reason 1.
						msg.what = 1;
					} else {
						msg.what = 2; 
						msg.obj = uba.getString(R.string.query_purchase_fail_reason_1);
					}
					postThreadHandler.sendMessage(msg); 
				}
			}
			return;
		}

		try {
			ArrayList<Purchase> purchases = new ArrayList<Purchase>();

			if (splashScreen != null) { splashScreen.setProgress(10); }
			// Fills purchases and returns the billing response code; any non-zero code is reported
			// as error reason 2, whatever the list holds.
			int responseCode = Billing.getPurchasesFromBundles(service, uba, purchases);
			if (splashScreen != null) { splashScreen.setProgress(20); }

			if (responseCode != 0) {
				Log.e(TAG, "subs and inapp are empty, an error occurred, resp code: " + responseCode);
				if (postThreadHandler != null) {
					Message msg = new Message();
					msg.what = PurchaseStatus.error.ordinal(); 
					msg.obj = uba.getString(R.string.query_purchase_fail_reason_2);
					postThreadHandler.sendMessage(msg); 
				}
				return;
			}

			if (purchases.size() == 0) {
				Log.i(TAG, "subs and inapp are empty, no purchase made yet, attempting to get purchase history for expired subs");
				
				ArrayList<Purchase> purchases2 = new ArrayList<Purchase>();
				// Expired history is fetched in every case except when testing is on with the
				// no_content test type.
				if (!TrialsTesting.ON || (TrialsTesting.ON && !(TrialsTesting.TEST_TYPE == TrialsTesting.TestType.no_content))) {
					Billing.getExpiredPurchasesFromBundles(service, uba, purchases2);
				}
				
				if (splashScreen != null) { splashScreen.setProgress(25); }

				if (purchases2.size() > 0) {
					// History purchases replace the empty list, so the same newest-purchase
					// selection below applies to expired subscriptions.
					purchases = purchases2;
				} else {
					// no purchases have been made yet
					if (postThreadHandler != null) {
						Log.i(TAG, "0 purchases (not even history purchases)");
						Message msg = new Message();
						msg.what = PurchaseStatus.nothing_purchased.ordinal(); 
						postThreadHandler.sendMessage(msg); 
						// With a null postThreadHandler this branch falls through, but the list is
						// empty, so nothing more happens.
						return;
					} 
				}
			}

			// process purchases
			if (purchases.size() > 0) {
				// Picks the purchase with the largest time. The strict comparison keeps the first
				// of equal times, so for times 100, 300 and 300 the first 300 entry wins.
				long latestPurchaseTime = Long.MIN_VALUE;
				Purchase latestPurchase = null; 
				for (Purchase p : purchases) {
					long purchaseTime = p.getPurchaseTime();
					if (purchaseTime > latestPurchaseTime) {
						latestPurchaseTime = purchaseTime;
						latestPurchase = p; 
					}
				}

				if (latestPurchase != null) {
					String purchaseData = latestPurchase.getPurchaseData();
					String signature = latestPurchase.getSignature();
					Log.i(TAG, "purchaseData received: " + (purchaseData != null) + ", signature received: " + (signature != null));

					// call the purchase service
					Handler customPostThreadHandler = 
						new Handler(new Handler.Callback() {
							// Runs on the thread that created this Handler when a reply arrives;
							// msg.obj is the raw JSON text, possibly null, and processGIAPSJSON's
							// return value becomes the callback's handled flag.
							public boolean handleMessage(android.os.Message msg) { 
								String serviceJSON = (String)msg.obj;
								if (splashScreen != null) { splashScreen.setProgress(70); }
								return processGIAPSJSON(uba, serviceJSON, postThreadHandler, splashScreen);
							}
						});

					// The fake_jsons test type skips the network call and feeds a canned JSON to
					// the same callback.
					if (TrialsTesting.ON && TrialsTesting.TEST_TYPE == TrialsTesting.TestType.fake_jsons) {
						callPurchaseServiceTest(customPostThreadHandler);
					} else {
						if (splashScreen != null) { splashScreen.setProgress(60); }
						int a = -1;
						int b = 0;
						Billing.callPurchaseService(uba, a, b, purchaseData, signature, postThreadHandler, customPostThreadHandler);
					}

				}
			}


		} catch (RemoteException e) {
			// A RemoteException from the billing service is reported as error reason 2, the same
			// as a non-zero response code.
			e.printStackTrace();

			Log.e(TAG,"queryPurchasedItems re: " + e);

			if (postThreadHandler != null) {
				Message msg = new Message();
				msg.what = PurchaseStatus.error.ordinal(); 
				msg.obj = uba.getString(R.string.query_purchase_fail_reason_2);
				postThreadHandler.sendMessage(msg);            	
			}
		} 
	}

	/**
	 * Posts exactly one Message to postThreadHandler when it is non-null, from the finally block,
	 * so a JSON parse failure is still reported. what is the PurchaseStatus ordinal, arg1 is 1
	 * when a content sync was forced, and obj carries the JSON on success or an error text. Always
	 * returns false.
	 */
	public boolean processGIAPSJSON(UBActivity ubActivity, String json, Handler postThreadHandler, SplashScreen splashScreen) {
		final UBActivity uba = ubActivity;
		final Handler pth = postThreadHandler;
		
		Message msg = new Message();
		PurchaseStatus purchaseStatus = PurchaseStatus.error;
		boolean sync = false;
		// Cleared only for an empty reply with an expired or missing local record; the receipt
		// notice and JSON are then left off the error text.
		boolean appendReceipt = true;
		ArrayList<String> expiredInvCatCodes = new ArrayList<String>();

		try {
			if (json == null || json.length() == 0) {
				Log.i(TAG, "processGIAPSJSON sample purchase service json is NULL!");
				// is trial expired?
				if (getIsAnyTrialExpired() || !kFileExists(uba) || kFileIsEmpty(uba)) {
					msg.obj = uba.getString(R.string.query_purchase_fail_reason_6);
					appendReceipt = false;
				} else {
					purchaseStatus = PurchaseStatus.nothing_purchased;
				}
			} else {
				JSONObject obj;
				json = json.trim();
				Log.i(TAG, "processGIAPSJSON, callPurchaseService json received");
				Log.i(TAG, "processGIAPSJSON, callPurchaseService json length: " + json.length());
				obj = new JSONObject(json);
				String customerKey = obj.optString("customer_key");
				// optString yields an empty string for a missing key, so an absent customer_key is
				// reported as error reason 5 and no settings are changed.
				if (customerKey.length() == 0) {
					Log.i(TAG, "processGIAPSJSON, customerKey null");
					msg.obj = uba.getString(R.string.query_purchase_fail_reason_5);
				} else {
					// A missing key_status counts as active; the value only matters when a sync is
					// forced, where it chooses active_key or inactive_key.
					String status = obj.optString("key_status", "active");
					boolean active = status.equalsIgnoreCase("active");

					String activationURL = obj.optString("activation_url");
					// save the new customer key and force a sync if the preview key isn't done syncing
					PropsLoader.getProperties(uba).setCustomerKey(uba, customerKey);
					PropsLoader props = PropsLoader.getProperties(uba);
					if (props.getPreviewStatus() == PropsLoader.PreviewStatus.syncing_done) {
						sync = false; 
					} else {
						sync = true;
						Log.i(TAG, "props preview status: " + props.getPreviewStatus().name() + ", forcing sync");
					}
					if (activationURL != null && activationURL.length() > 0) {
						props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, activationURL);
					} else {
						// Without an activation_url, the URL is derived: for base URL B and key K
						// the stored value is B followed by apis/activate-account?akey=K.
						String bURL = props.getBaseUrl(uba);
						props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, bURL + "apis/activate-account?akey=" + customerKey);
					}

					JSONArray subs = obj.optJSONArray("subscriptions");
					if (subs != null) {
						int count = subs.length(); 
						// Keyed by product id, so a later entry with the same product_id replaces
						// an earlier one.
						HashMap<String, Subscription> serverTBs = new HashMap<String, Subscription>(); 
						// Snapshot of the decrypted local record, compared with the server list
						// below before anything is re-encrypted.
						HashMap<String, Subscription> currentlyEncTBsMap = getCurrentTBs();
						
						for (int i = 0; i < count; i++) {
							JSONObject tbJSONObj = subs.getJSONObject(i);
							Subscription tb = new Subscription(tbJSONObj);
							Trials.SubStatus tbSubStatus = tb.getSubStatus();
							DRMAction drmAction = tb.getDrmAction(); 
							
							Log.i(TAG, "processGIAPSJSON(), adding sub to encrypt: " + tb.getProdId() + ", exp: " + tb.getExpDate() + ", " + tbSubStatus.toString());

							if (drmAction == DRMAction.SYNC) {
								// clear / sync
								Log.i(TAG, "drmAction: " + drmAction.name() + ", forcing sync");
								sync = true;
							} 
							
							serverTBs.put(tb.getProdId(), tb);
						}
						
						// Must run before encryptAllSubs rewrites the local record, because it
						// finds new trials by comparing against the old local ids.
						logFirebaseEvent(uba, serverTBs, currentlyEncTBsMap);
						
						// Only status, DRM action or product-set differences force a sync here; a
						// change in another field, such as the expiry date, only triggers
						// re-encryption below.
						if (compareLocalWithServer(serverTBs, currentlyEncTBsMap)) {
							sync = true;
							Log.i(TAG, "processGIAPSJSON(), serverProdIds are different from what's stored locally, forcing sync");
						}
						
						// re-encrypt the server's subscriptions into kpro when they differ from the stored ones
						if (compareLocalWithServerPlus(serverTBs, currentlyEncTBsMap)) {
							Log.i(TAG, "processGIAPSJSON(), compareLocalWithServerPlus found subs were different"); 
							encryptAllSubs(uba, serverTBs, splashScreen); 
						}
					}
					
					if (sync) {
						// force a resync of the charts
						props.setPreviewStatus(active ? PropsLoader.PreviewStatus.active_key : PropsLoader.PreviewStatus.inactive_key); 
						// arg1 of 1 tells the receiver that a sync was forced.
						msg.arg1 = 1;
					} else {
						msg.arg1 = 0;
					}
					// Reached whenever a customer key is present, whether or not the reply listed
					// subscriptions.
					purchaseStatus = PurchaseStatus.has_purchases; 
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();

			Log.i(TAG, "JSONException: " + e.getMessage()); 
		} finally {
			// Persists the customer key, activation URL and preview status on every path, errors
			// included.
			PropsLoader.getProperties(uba).save(uba);

			Log.i(TAG, "Trials.processGIAPSJSON(), finishing, sync: " + sync + ", expInvIds: " + expiredInvCatCodes.size());

			if (pth != null) {
				msg.what = purchaseStatus.ordinal(); 
				// An error text defaults to reason 3, which covers the JSONException path, and
				// unless appendReceipt is false it gets a fixed receipt notice plus the raw JSON
				// or "is null".
				if (purchaseStatus == PurchaseStatus.error) {
					if (msg.obj == null) {
						msg.obj = uba.getString(R.string.query_purchase_fail_reason_3);
					}
					if (appendReceipt) {
						msg.obj = msg.obj + " An error occurred recording your purchase receipt from Google. Please try again later, or contact Sample Publisher. JSON: " + (json == null ? "is null" : json);
					}
				} else {
					// On success the receiver gets the trimmed JSON; for nothing_purchased it gets
					// the null or empty input.
					msg.obj = json;
				}
				pth.sendMessage(msg);
			}
		}
		
		return false; 
	}

	/**
	 * Delivers TrialsTesting.fakeJSONs at index CUR_JSON from a new thread; the Handler runs the
	 * callback on the thread that owns its Looper.
	 */
	private static void callPurchaseServiceTest(final Handler customPostThreadHandler) {
		new Thread(new Runnable() {
			public void run() {
				String fakeJSON = TrialsTesting.fakeJSONs[TrialsTesting.CUR_JSON];
				Message msg = new Message(); 
				msg.obj = fakeJSON;
				if (customPostThreadHandler != null) {
					customPostThreadHandler.sendMessage(msg); 
				}
			}
		}).start();
	}

	/**
	 * True when a sync-relevant difference exists: a server product missing locally, a shared
	 * product whose status or DRM action differs, or extra local products. After the loop every
	 * server id is known locally, so a larger local map means it holds ids the server dropped; for
	 * example, server {A, B} and local {A, B, C} gives 3 > 2, which is true.
	 */
	private boolean compareLocalWithServer(HashMap<String, Subscription> serverTBs, HashMap<String, Subscription> localTBs) {
		Iterator<String> it = serverTBs.keySet().iterator();
		while (it.hasNext()) {
			String curServerProdId = it.next();
			if (localTBs.containsKey(curServerProdId)) {
				Subscription ss = serverTBs.get(curServerProdId);
				Subscription ls = localTBs.get(curServerProdId);
				if (!ss.getSubStatus().equals(ls.getSubStatus()) || !ss.getDrmAction().equals(ls.getDrmAction())) {
					return true;  
				}
			} else {
				// a server prod id wasn't found locally
				return true;
			}
		}
		
		return localTBs.size() > serverTBs.size(); 
	}
	
	/**
	 * Same walk as compareLocalWithServer, but it compares the whole toString form, so a change to
	 * any serialized field counts; a true result makes processGIAPSJSON re-encrypt the server map.
	 */
	private boolean compareLocalWithServerPlus(HashMap<String, Subscription> serverTBs, HashMap<String, Subscription> localTBs) {
		Iterator<String> it = serverTBs.keySet().iterator();
		while (it.hasNext()) {
			String curServerProdId = it.next();
			if (localTBs.containsKey(curServerProdId)) {
				Subscription ss = serverTBs.get(curServerProdId);
				Subscription ls = localTBs.get(curServerProdId);
				if (!ss.toString().equals(ls.toString())) {
					return true;  
				}
			} else {
				// a server prod id wasn't found locally
				return true;
			}
		}
		
		return localTBs.size() > serverTBs.size(); 
	}

	/**
	 * Checks statuses whose name begins with trial, that is TRIAL and TRIAL_CANCELLED:
	 * TRIAL_CANCELLED is always expired, and TRIAL is expired once its expiration date has passed.
	 * LIVE and EXPIRED entries are ignored, and an empty or undecryptable record yields false.
	 */
	public boolean getIsAnyTrialExpired() {
		HashMap<String, Subscription> tbMap = getCurrentTBs();
		
		Iterator<String> it = tbMap.keySet().iterator();
		while (it.hasNext()) {
			Subscription ts = tbMap.get(it.next());
			boolean isTrial = ts.getSubStatus().name().toLowerCase().startsWith("trial");
			if (isTrial && isExpired(ts, true)) { 
				Log.i(TAG, "getIsAnyTrialExpired(), tb is expired: " + ts.toString()); 
				return true;
			} else {
				Log.i(TAG, "getIsAnyTrialExpired(), isTrial: " + isTrial + ", tb is not expired or is not a trial: " + ts.toString()); 
			}
		}
		
		return false;
	}
	
	/**
	 * True if every stored subscription is expired by status or, for TRIAL, by date; returns false
	 * at the first one that is not. An empty record yields true.
	 */
	public boolean getAreAllTBsExpired() {
		HashMap<String, Subscription> tbMap = getCurrentTBs();
		
		Iterator<String> it = tbMap.keySet().iterator();
		while (it.hasNext()) {
			Subscription ts = tbMap.get(it.next());
			if (isExpired(ts, true)) { 
				Log.i(TAG, "getAreAllTBsExpired(), tb is expired: " + ts.toString());
			} else {
				Log.i(TAG, "getAreAllTBsExpired(), tb is not expired: " + ts.toString()); 
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * TRIAL_CANCELLED and EXPIRED are expired by status alone. TRIAL is date-checked only when
	 * shouldBeTrial is true; otherwise TRIAL counts as not expired, and LIVE never does.
	 */
	private boolean isExpired(Subscription tb, boolean shouldBeTrial) {
		Trials.SubStatus tbSubStatus = tb.getSubStatus();
		
		if (tbSubStatus == Trials.SubStatus.TRIAL_CANCELLED || tbSubStatus == Trials.SubStatus.EXPIRED) {
			return true;
		} else if (shouldBeTrial && tbSubStatus == Trials.SubStatus.TRIAL) {
			// The date is parsed in the device's default time zone and compared with the current
			// time, so an expiry one second in the past already makes this true.
			Date expDate = strToDate(tb.getExpDate());
			Calendar calendar = Calendar.getInstance();
			return calendar.getTime().after(expDate);
		}

		return false;
	}
	
	// returns true if any categories were deleted
	public boolean deleteSubsIfExpired(Context context, HashMap<String, Subscription> tbMap, ArrayList<String> expiredInvIds) {
		if (tbMap == null) {
			tbMap = getCurrentTBs();
		}
		ArrayList<Subscription> remainingSubs = new ArrayList<Subscription>(); 
		boolean hadRemovedCat = false;
		Iterator<String> it = tbMap.keySet().iterator();
		while (it.hasNext()) {
			Subscription ts = tbMap.get(it.next());
			if (isExpired(ts, true)) { 
				Log.i(TAG, "deleteSubsIfExpired(), tb is expired: " + ts.toString());
				// return true if any cat code was deleted
				if (deleteAllCatCodesInJSONArray(context, ts)) {
					hadRemovedCat = true;
				}
				if (expiredInvIds != null) {
					expiredInvIds.add(ts.getInvId());
				}
			} else {
				Log.i(TAG, "deleteSubsIfExpired(), tb is not expired: " + ts.toString());
			}
			remainingSubs.add(ts);
		}
		
		// re-encrypt the subscriptions into this prop
		encryptAllSubs(context, tbMap, null);
		
		return hadRemovedCat; 
	}
	
	/**
	 * Attempts deletion for every cat code even after one succeeds, and returns true if any
	 * deleteCatDB call reported a deletion.
	 */
	private boolean deleteAllCatCodesInJSONArray(Context c, Subscription tb) {
		boolean hadRemovedCat = false; 
		Iterator<Integer> it = tb.getCatCodes().iterator();
		while (it.hasNext()) {
			int catCode = it.next();
			// delete cat db
			if (CategoriesDB.getCategoriesDB(c).deleteCatDB(c, catCode)) {
				hadRemovedCat = true; 
			}
		}
		
		return hadRemovedCat; 
	}

	/**
	 * Counts the stored property names and reads kpprop0 up to kppropN-1 in index order, which
	 * relies on encryptAllSubs leaving only those keys. It then decrypts and joins them back into
	 * one JSON array, and builds a map in which a later duplicate product id wins. A parse failure
	 * is caught and yields an empty map.
	 */
	private HashMap<String, Subscription> getCurrentTBs() {
		HashMap<String, Subscription> tbMap = new HashMap<String, Subscription>(); 
		
		ArrayList<String> encryptedProps = new ArrayList<String>();
		Enumeration<?> e = this.propertyNames();
		int i = 0;
		while (e.hasMoreElements()) {
			String propName = PROP_NAME + i;
			String curEncProp = this.getProperty(propName); 
			encryptedProps.add(curEncProp); 
			i++;
			Object o = e.nextElement();
		} 
		
		if (encryptedProps.size() > 0) {
			String decryptedStr = decryptString(encryptedProps); 
			Log.i(TAG, "getCurrentTBs(), decryptedStr: " + decryptedStr);
			if (decryptedStr != null) {
				JSONObject tbJSONObj; 
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(decryptedStr);
					int count = jsonArray.length(); 
					for (int j = 0; j < count; j++) {
						tbJSONObj = jsonArray.getJSONObject(j); 
						Subscription tb = new Subscription(tbJSONObj); 
						tbMap.put(tb.getProdId(), tb);
					}
				} catch (JSONException el) {
					el.printStackTrace();
				}
			}
		}
		
		return tbMap;
	}

	/**
	 * Adds the product id and inv id of the first subscription that is expired by status, then
	 * stops, so each list gains at most one element; map iteration order decides which one.
	 */
	public void getExpiredSubs(ArrayList<String> expProdIds, ArrayList<String> expInvIds) {
		HashMap<String, Subscription> tbMap = getCurrentTBs();
		Iterator<String> it = tbMap.keySet().iterator();
		while (it.hasNext()) {
			Subscription ts = tbMap.get(it.next());
			if (isExpired(ts, false)) { 	// only checking the status, not the trial expiration date
				expProdIds.add(ts.getProdId());
				expInvIds.add(ts.getInvId());
				return;
			}
		}
	}

	/**
	 * Joins each Subscription's toString with commas inside brackets, so two entries S1 and S2
	 * give [S1,S2]. toString must therefore yield JSON object text that getCurrentTBs can parse
	 * back. A null or empty map gives an empty string, which clears the record.
	 */
	private void encryptAllSubs(Context context, HashMap<String, Subscription> tbMap, SplashScreen splashScreen) { 
		String strToEncrypt = "";
		if (tbMap != null && tbMap.size() > 0) { 
			strToEncrypt = strToEncrypt + "[";
			Iterator<String> it = tbMap.keySet().iterator();
			while (it.hasNext()) {
				Subscription ts = tbMap.get(it.next());
				strToEncrypt = strToEncrypt + ts.toString() + ","; 
			}
			strToEncrypt = strToEncrypt.substring(0, strToEncrypt.length()-1);
			strToEncrypt = strToEncrypt + "]";
		}
		
		encryptAllSubs(context, strToEncrypt, splashScreen); 
	}
	
	private void encryptAllSubs(Context context, JSONArray jsonArray) { 
		encryptAllSubs(context, jsonArray.toString(), null);
	}
	
	/**
	 * Encrypts first, then removes every existing property, writes chunk i under kpprop followed
	 * by i, and saves the file. Removing all keys first leaves the table holding only the new
	 * chunks, as getCurrentTBs requires. If encryption stops partway, only the chunks produced so
	 * far are stored.
	 */
	private void encryptAllSubs(Context context, String strToEncrypt, SplashScreen splashScreen) {
		ArrayList<String> encryptedStrings = encryptString(context, strToEncrypt, splashScreen);
		Log.i(TAG, "encryptAllSubs(). strToEncrypt: " + strToEncrypt);
		
		ArrayList<String> propKeys = new ArrayList<String>();
		Enumeration<?> e = this.propertyNames();
		while (e.hasMoreElements()) {
			String propName = "" + e.nextElement();
			propKeys.add(propName);
		}
		
		Iterator<String> it = propKeys.iterator();
		while (it.hasNext()) {
			String propKey = it.next();
			this.remove(propKey);
		}
		
		it = encryptedStrings.iterator();
		int i = 0;
		while (it.hasNext()) {
			String propName = PROP_NAME + i;
			this.setProperty(propName, it.next());
			i++;
		}
		this.save(context);
	}

	// advances the splash screen's progress bar by up to 20% while encrypting
	private ArrayList<String> encryptString(Context context, String strToEncrypt, SplashScreen splashScreen) {
		ArrayList<String> encryptedStrings = new ArrayList<String>();
		if (strToEncrypt == null || strToEncrypt.isEmpty()) {
			return encryptedStrings;
		}
		
		try {
			// clear all previous keys in the keystore
			Enumeration<String> aliases = ks.aliases(); 
			while (aliases.hasMoreElements()) {
				ks.deleteEntry(aliases.nextElement());
			}
			
			// break the string into 200 char chunks to encrypt one at a time
			ArrayList<String> chunks = new ArrayList<String>(); 
			// A 450-character string yields chunks of 200, 200 and 50 characters, encrypted under
			// indexes 0, 1 and 2. Each chunk must fit one RSA PKCS#1 block, whose plaintext limit
			// is the modulus length in bytes minus 11; the chunk is encoded as UTF-8, so 200 ASCII
			// characters are 200 bytes.
			do {
				int maxAllowableEnc = Math.min(200, strToEncrypt.length());
				chunks.add(strToEncrypt.substring(0, maxAllowableEnc));
				strToEncrypt = strToEncrypt.substring(maxAllowableEnc); 
			} while (strToEncrypt.length() > 0);
			
			int progressIncrementer = -1; 
			if (splashScreen != null && chunks.size() > 0) {
				// Splits a 20-point budget across the chunks: 3 chunks give 6 points each, and 25
				// chunks give 0, which is raised to 1.
				progressIncrementer = 20 / chunks.size();
				if (progressIncrementer < 1) {
					progressIncrementer = 1;
				}
			}
			
			Iterator<String> itChunks = chunks.iterator();
			int idx = 0; 
			while (itChunks.hasNext()) {
				String curChunk = itChunks.next();
				// encrypt this chunk with its own key and add it to the return array
				String aliasName = createAlias(context, idx);
				// createAlias returns null when the alias already exists or key generation fails;
				// such a chunk is skipped and idx is not advanced, so the next chunk uses the same
				// index.
				if (aliasName != null) {
					PrivateKey privateKey = (PrivateKey) ks.getKey(aliasName, null);
					RSAPublicKey publicKey = (RSAPublicKey) ks.getCertificate(aliasName).getPublicKey();
					// The AndroidOpenSSL provider is named explicitly for public-key encryption,
					// whereas decryptString lets the default provider lookup choose.
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
					cipher.init(Cipher.ENCRYPT_MODE, publicKey);
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
					cipherOutputStream.write(curChunk.getBytes("UTF-8"));
					cipherOutputStream.close();
					byte[] vals = outputStream.toByteArray();
					// Base64 DEFAULT output contains line breaks; Properties.store escapes them,
					// and decryptString decodes with the same flag.
					encryptedStrings.add(Base64.encodeToString(vals, Base64.DEFAULT));
					idx++;
					
					if (splashScreen != null && progressIncrementer != -1) {
						int curProgress = splashScreen.getCurProg();
						// Progress is no longer raised once it reaches 90; at 88 with an increment
						// of 6 it becomes 94 and then stays there.
						if (curProgress < 90) {
							curProgress += progressIncrementer; 
							splashScreen.setProgress(curProgress);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "encryptString(), " + e.toString());
		}
		
		return encryptedStrings;
	}
	
	// returns the alias name only if a new key pair was generated for it
	private String createAlias(Context context, int idx) {
		String aliasName = getAliasName(idx);
		
		try {
			if (!ks.containsAlias(aliasName)) {
				Log.i(TAG, "Trials(), generating alias");
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 1000);
				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
												.setAlias(aliasName)
												.setSubject(new X500Principal(CERT_NAME))
												.setSerialNumber(BigInteger.ONE)
												.setStartDate(start.getTime())
												.setEndDate(end.getTime())
												.build();
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KS_NAME);
				generator.initialize(spec);
				generator.generateKeyPair();
				return aliasName;
			}
		} catch (KeyStoreException e) {
			Log.e(TAG, "Trials(), " + e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Trials(), " + e.toString());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Decrypts each Base64 chunk with the private key of the alias at the same index and joins the
	 * UTF-8 texts in list order, so chunk order must match the order used when encrypting. Any
	 * failure, such as a missing alias, ends the loop and returns the text decoded so far, which
	 * is empty if nothing was decoded; the result is never null.
	 */
	private String decryptString(ArrayList<String> encryptedStrings) {
		String strToDecrypt = "";
		
		try {
			int idx = 0;
			Iterator<String> itEncryptedStrings = encryptedStrings.iterator();
			while (itEncryptedStrings.hasNext()) {
				String curEnc = itEncryptedStrings.next(); 
				
				// decrypt this chunk 
				String aliasName = getAliasName(idx);
				// getEntry yields null for an unknown alias; the next call then throws, and the
				// outer handler catches it.
				KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(aliasName, null);
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
				CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(curEnc, Base64.DEFAULT)), cipher);
				ArrayList<Byte> vals = new ArrayList<Byte>();
				int nextByte;
				// The plaintext length is not known in advance, so bytes are collected one by one
				// until the stream ends and then copied into an array.
				while ((nextByte = cipherInputStream.read()) != -1) {
					vals.add((byte) nextByte);
				} 
	
				byte[] bytes = new byte[vals.size()];
				for (int i = 0; i < bytes.length; i++) {
				    bytes[i] = vals.get(i);
				}
				strToDecrypt = strToDecrypt + new String(bytes, 0, bytes.length, "UTF-8");
				
				idx++;
			}
		} catch (Exception e) {
			Log.e(TAG, "decryptString(), " + e.toString());
		}
		
		return strToDecrypt;
	}
	
	/**
	 * Writes the whole table to the kpro file, creating the file first if needed; IO errors are
	 * only printed.
	 */
	private void save(Context context) {
		String fileName = UBActivity.getAppDir(context) + FILE_NAME;
    	File kFile = new File(fileName);
    	FileOutputStream outputStream;
    	try {
    		if (!kFile.exists()) {
    			kFile.createNewFile();
    		}
    		if (kFile.exists()) {
    			outputStream = new FileOutputStream(fileName);
    			this.store(outputStream, "");
    			outputStream.flush();
    			outputStream.close(); 
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Parses text of the form yyyy-MM-dd HH:mm:ss, or a date alone, which gives midnight;
	 * non-numeric parts return null. Calendar.set keeps the current milliseconds, and the time
	 * zone is the device default.
	 */
	private static Date strToDate(String strDate) {
		Calendar calendar = Calendar.getInstance();
		String[] hourSplit = strDate.split(" ");
		int hrs = 0;
		int min = 0;
		int sec = 0;
		int yrs = 0;
		int month = 0;
		int day = 0;
		
		// With anything other than exactly two space-separated parts, the time stays at 00:00:00.
		if (hourSplit.length == 2) {
			String[] timeSplit = hourSplit[1].split(":");	// something like: 19:53:12
    		try {
				hrs = Integer.parseInt(timeSplit[0]);
				min = Integer.parseInt(timeSplit[1]);
				sec = Integer.parseInt(timeSplit[2]);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		
		if (hourSplit.length > 0) {
			String[] dateSplit = hourSplit[0].split("-");	// something like: 2015-09-08
    		try {
				yrs = Integer.parseInt(dateSplit[0]);
				month = Integer.parseInt(dateSplit[1]);
				day = Integer.parseInt(dateSplit[2]);
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			return null;
		}
		
		// Calendar months start at 0, so month 9 in the text becomes 8 here.
		calendar.set(yrs, month-1, day, hrs, min, sec);
		
		return calendar.getTime();
	}
	
	private String getAliasName(int idx) {
		return ALIAS_NAME + "-" + aliasNameSuffix + "-" + idx; 
	}
	
	/**
	 * Logs one iap_trial analytics event for each server product in TRIAL status that was not in
	 * the old local record; for example, server trials {A, B} with local {A} logs one event, and
	 * every event carries the same arguments.
	 */
	private void logFirebaseEvent(UBActivity ubActivity, HashMap<String, Subscription> serverTBs, HashMap<String, Subscription> localTBs) {
		ArrayList<String> newTrialProdIds = new ArrayList<String>(); 
		
		Iterator<String> itServerTBs = serverTBs.keySet().iterator();
		while (itServerTBs.hasNext()) {
			String curServerProdId = itServerTBs.next(); 
			Subscription ss = serverTBs.get(curServerProdId);
			if (ss.getSubStatus() == Trials.SubStatus.TRIAL) {
				newTrialProdIds.add(curServerProdId); 
			}
		}
		
		Set<String> localTBKeys = localTBs.keySet();
		Iterator<String> itnewTrialProdIds = newTrialProdIds.iterator();
		while (itnewTrialProdIds.hasNext()) {
			String curSCProdId = itnewTrialProdIds.next();
			if (!localTBKeys.contains(curSCProdId)) {
				UBAndroid ubAndroid = ((UBAndroid)ubActivity.getApplication());
				ubAndroid.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.iap_trial, "", Trials.class.getName(), ""); 
			}
		}
	}

	/**
	 * Encrypts a fixed three-entry array, two of whose entries share a product id, then logs the
	 * decrypted map, which holds two entries because it keeps one per product id. It replaces the
	 * stored record and all keys.
	 */
	public void testENCDEC(UBActivity activity) {
		final UBActivity ubActivity = activity;
		Context context = ubActivity.getApplicationContext();
		try {
			JSONArray arr = new JSONArray("[\n" + 
			"   {\n" + 
			"     \"subscription_status\": \"TRIAL\",\n" + 
			"     \"expiration_date\": \"2019-01-15 09:26:16\",\n" + 
			"     \"product_id\": \"in_app_jhpsych_sub\",\n" + 
			"     \"inv_id\": \"faf\",\n" + 
			"     \"drm_action\": \"NONE\",\n" + 
			"     \"catcode\": 546,\n" + 
			"     \"catcodes\": [546]\n" + 
			"   },\n" + 
			"   {\n" + 
			"     \"subscription_status\": \"TRIAL\",\n" + 
			"     \"expiration_date\": \"2019-01-16 09:26:16\",\n" + 
			"     \"product_id\": \"in_app_jhabx_sub\",\n" + 
			"     \"inv_id\": \"xvs\",\n" + 
			"     \"drm_action\": \"NONE\",\n" + 
			"     \"catcode\": 479,\n" + 
			"     \"catcodes\": [479]\n" + 
			"   },\n" + 
			"   {\n" + 
			"     \"subscription_status\": \"TRIAL\",\n" + 
			"     \"expiration_date\": \"2019-01-16 09:26:16\",\n" + 
			"     \"product_id\": \"in_app_jhabx_sub\",\n" + 
			"     \"inv_id\": \"xvs\",\n" + 
			"     \"drm_action\": \"NONE\",\n" + 
			"     \"catcode\": 479,\n" + 
			"     \"catcodes\": [479]\n" + 
			"   }\n" + 
			" ]");
			encryptAllSubs(context, arr);
			
			HashMap<String, Subscription> tbMap = getCurrentTBs();
			Iterator<String> it = tbMap.keySet().iterator();
			while (it.hasNext()) {
				String t = it.next();
				Subscription ts = tbMap.get(t);
				Log.i(TAG, ts.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	/**
	 * Logs each decrypted stored subscription without changing the record.
	 */
	public void testDEC() {
		HashMap<String, Subscription> tbMap = getCurrentTBs();
		Iterator<String> it = tbMap.keySet().iterator();
		while (it.hasNext()) {
			String t = it.next();
			Subscription ts = tbMap.get(t);
			Log.i(TAG, ts.toString());
		}
	}
}
