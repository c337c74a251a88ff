/*
 * Connects the app to the Google Play in-app billing service and to the app's own web APIs.
 * getInAppActions fetches the store's action list from the server, asks Google for the price of
 * each listed product id, builds InAppAction objects and posts them in a Bundle to the caller's
 * handler. launchGooglePlay first fetches a payload from the purchase-service API, then starts
 * Google's buy flow with request code 1001. doActivityResult receives that result, and
 * callPurchaseService posts the signed receipt to the server and stores the customer key the
 * server returns. queryPurchasedItems sends the newest owned or expired purchase through the same
 * path, and getAndroidTypes fills a static product-type cache that getGoogleTypeFromCache reads.
 */
package com.quanetix.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing {

    public static final String TAG = "UB_BILLING";
    /**
     * These values are compared with the RESPONSE_CODE integers the Play billing service returns.
     * Only OK is tested directly; the 1 and 2 codes this class sends to handlers in arg1 or what
     * are its own codes, not these.
     */
    public final static int BILLING_RESPONSE_RESULT_OK                    = 0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED         = 1;
    public final static int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE   = 2;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE   = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE      = 4;

    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR       = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR                 = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED    = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED        = 8;

    /**
     * Used to build the launchGooglePlay URL; callPurchaseService writes the same path segment as
     * a literal.
     */
    private final static String PURCHASE_SERVICE_API_NAME = "google_in_app_purchase_service";
    /**
     * Shared static map from product id to inv_type. getAndroidTypes clears it at the start and
     * replaces it with the map it builds; getGoogleTypeFromCache reads it.
     */
    public static HashMap<String, String> productTypeMapCache = new HashMap<String, String>();

    /**
     * The constant names are passed as-is as the item-type strings to getPurchases,
     * getPurchaseHistory and consumePurchase lookups, so their spelling must match what the
     * billing service expects.
     */
    protected enum ItemType {
        inapp, subs
    }

    /**
     * name() of each constant is the key under which getInAppActions stores the preview title and
     * URL in the result Bundle.
     */
    public enum BundleKeys {
        PREVIEW_TITLE, PREVIEW_URL
    }

    /*
        - accepts the in app actions json
        - determine the product ids and split them into inapp and subs lists
        - get price for every product_id from IInAppBillingService
     */

    private static HashMap<String, String> queryPricesFromGoogle(UBActivity activity, final JSONArray json) throws JSONException {
        // Returns an empty map when there is no activity or billing service. getInAppActions
        // treats an empty map as a failure and reports resultCode 2.
        Log.i(TAG, "queryPricesFromGoogle()");
        HashMap<String, String> idToPriceMap = new HashMap<String, String>();
        // get the purchase service
        IInAppBillingService service = activity == null ? null : activity.getBillingService();
        if(service == null) {
            Log.e(TAG, "queryPricesFromGoogle, service is null");
            return idToPriceMap;
        }
        // make a product_id list from the json
        try {
            // getAndroidTypes also refreshes the static productTypeMapCache as a side effect, so
            // each price query resets the cached types.
            int size = json.length();
            ArrayList<String> inappSkuList = new ArrayList<String>();
            ArrayList<String> subsSkuList = new ArrayList<String>();

            //Get hashmap of product ids and types.
            HashMap productTypes = getAndroidTypes(json, PropsLoader.getCreatorId(activity));

            // Each action is sorted into the subs list or the inapp list, because getSkuDetails
            // takes only one item type per call.
            for (int i = 0; i<size; i++) {

                JSONObject o = json.getJSONObject(i);

                // A catalog entry holds several products, either as android-product-list (objects
                // carrying product_id and inv_type) or as product_id (a plain array of id
                // strings). android-product-list wins when both are present.
                if (o.getString("type").equals("catalog")) {
                    JSONArray productIdArray = null;
                    boolean isAndroidList = false;

                    if (o.has("android-product-list")) {
                        productIdArray = o.getJSONArray("android-product-list");
                        isAndroidList = true;
                    } else if (o.has("product_id")) {
                        productIdArray = o.getJSONArray("product_id");
                    } else {
                        Log.e(TAG, "in_app_action json object has neither 'product_id' or 'android-product-list'");
                    }

                    // In the object list, each product's own inv_type decides its list: "subs",
                    // INAPPSUB or INAPPADDON (any case) go to subs, and anything else goes to
                    // inapp.
                    if (isAndroidList) {
                        int productIdArrayLength = productIdArray.length();

                        for(int j = 0; j < productIdArrayLength; j++) {
                            JSONObject obj = productIdArray.getJSONObject(j);
                            String productId = obj.getString("product_id");
                            String type = obj.getString("inv_type");
                            if (type.equalsIgnoreCase("subs") || type.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) || type.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()))
                                subsSkuList.add(productId);
                            else
                                inappSkuList.add(productId);
                        }
                    } else if (productIdArray != null) {
                        //Get the product type.
                        String inApp_type = InAppAction.InAppInventoryType.INAPPSUB.name();
                        // In the plain id array, one inv_type applies to the whole catalog and
                        // defaults to INAPPSUB. So a catalog with no inv_type sends every id to
                        // the subs list, and {"product_id":["a","b"],"inv_type":"inapp"} sends
                        // both to inapp unless getAndroidTypes mapped one of them to "subs".
                        if (o.has("inv_type")) {
                            inApp_type = o.getString("inv_type");
                        }

                        for(int j = 0; j < productIdArray.length(); j++) {
                            String pid = productIdArray.getString(j);

                            //Check and get the product type.
                            String gType = "";
                            // gType stays "" unless getAndroidTypes recorded a type for this exact
                            // id. A recorded "subs" moves the id to the subs list whatever the
                            // catalog-level inv_type says.
                            if(productTypes.containsKey(pid)) {
                                gType = (String)productTypes.get(pid);
                            }

                            if (gType.equalsIgnoreCase("subs") || inApp_type.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) || inApp_type.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()))
                                subsSkuList.add(pid);
                            else
                                inappSkuList.add(pid);
                        }
                    }
                }
                else {
                    // A non-catalog action names a single product. optString turns missing fields
                    // into "", and an empty type falls to the inapp list. INAPPBUNDLERENEWAL
                    // counts as subs here, next to INAPPADDON and INAPPSUB.
                    String iaaType = o.optString("inv_type");
                    String productId = o.optString("product_id");
                    if (iaaType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()) || iaaType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) || iaaType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPBUNDLERENEWAL.name()))
                        subsSkuList.add(productId);
                    else
                        inappSkuList.add(o.optString("product_id"));
                }
            }
            Log.i(TAG, "queryPricesFromGoogle, subsSkuList: " + subsSkuList.size());
            for (String str : subsSkuList)
                Log.i(TAG, " " + str);
            Log.i(TAG, "queryPricesFromGoogle, inappSkuList: " + inappSkuList.size());
            for (String str : inappSkuList)
                Log.i(TAG, " " + str);

            // send skuList to Google, query for price and get json response
            // create the idToPriceMap
            if (inappSkuList.size() > 0) {
                queryPricesFromGoogle(activity, service, inappSkuList, "inapp", idToPriceMap);
            }
            if (subsSkuList.size() > 0) {
                queryPricesFromGoogle(activity, service, subsSkuList, "subs", idToPriceMap);
            }
        } catch(NullPointerException e) {
            // Clearing the map drops any prices already gathered, so the caller sees an empty map
            // and reports resultCode 2.
            e.printStackTrace();
            idToPriceMap.clear();
        }
        return idToPriceMap; // product_id=price
    }

    //Helper method to get product details and price from google play
    private static void queryPricesFromGoogle(Activity activity, IInAppBillingService service, ArrayList<String> skuList, String itemType, HashMap<String, String> idToPriceMap) throws JSONException {
        // Sends the whole skuList in one getSkuDetails call (API version 3) and puts each returned
        // productId and price string into the caller's map, so results from several calls add up.
        // A RemoteException only leaves skuDetails null, which is logged. A DETAILS_LIST entry
        // that is not JSON or lacks productId or price throws JSONException out to the caller.
        Bundle skuDetails = null;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            skuDetails = service.getSkuDetails(3, activity.getPackageName(), itemType, querySkus);
        } catch (RemoteException e) {
            e.printStackTrace();

        }
        Log.i(TAG, "pkgName: " + activity.getPackageName());
        Log.i(TAG, "type: " + itemType);
        Log.i(TAG, "querySkus: " + querySkus);

        if(skuDetails != null) {
            Set<String> keySet = skuDetails.keySet();
            Log.i(TAG, "skuDetails keySet:");
            for (String str : keySet)
                Log.i(TAG, " " + str);
            // When DETAILS_LIST is absent, no prices are added and the RESPONSE_CODE, if present,
            // is only logged.
            ArrayList<String> dlist = skuDetails.getStringArrayList("DETAILS_LIST");
            if(dlist != null) {
                Log.i(TAG, "details list size: " + dlist.size());
                for(String s : dlist) {
                    Log.i(TAG, s);
                    // create json object from string, get "productId" and "price"
                    JSONObject json = new JSONObject(s);
                    String productId = json.getString("productId");
                    String price = json.getString("price");
                    idToPriceMap.put(productId, price);
                }
            } else {
                Log.e(TAG, "dlist is null");
                if(skuDetails.containsKey("RESPONSE_CODE")) {
                    Log.e(TAG, "response code: " + skuDetails.getInt("RESPONSE_CODE"));
                }
            }
        } else {
            Log.e(TAG, "skuDetails is null");
        }
    }

    /**
     * Fetches in-app actions with no extra query parameters and no product id list.
     */
    public static void getInAppActions(final UBActivity activity, final Handler postThreadHandler) {
        getInAppActions(activity, postThreadHandler, null, null);
    }

    /**
     * Builds the inappstore URL and fetches it on a worker through PalmHelper.getWebDataInThread;
     * handler h handles the reply. h's finally block sends one Message to postThreadHandler: arg1
     * is 0, 1 (no response body) or 2 (JSON or price failure), and the data Bundle holds
     * ACTION_LIST, PREVIEW_TITLE and PREVIEW_URL. productIds is read only when the first action is
     * a trialmessage.
     */
    public static void getInAppActions(final UBActivity act, final Handler postThreadHandler, final String extraParams, final ArrayList<String> productIds) {

        // The customer key and sandbox flag are read once here and captured by h, so the
        // InAppAction objects get the values current at call time, not at response time.
        final PropsLoader props = PropsLoader.getProperties(act);

        final String customerKey = props.getCustomerKey();
        final boolean is_sandbox = UBActivity.isSandbox();
        // put inside thread and handler
        final Handler h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // msg.obj is the response body from getWebDataInThread; a null body means nothing
                // came back and is reported as resultCode 1 with an empty action list.
                String result = (String)msg.obj;
                ArrayList<InAppAction> actions = new ArrayList<InAppAction>();
                int resultCode = 0; //0=no error, 1=no connectivity, 2=error

		        String previewTitle = "";
		        String previewUrl = "";

                StringBuffer errorMessage = new StringBuffer();

                try {
                    String jsonStr = result;
                    JSONArray json = null;
                    int numActions = 0;

                    Log.i(TAG, "in-app-actions json: " + jsonStr);
                    if(jsonStr != null) {
                        json = new JSONArray(jsonStr);
                        numActions = json.length();
                    }
                    else {
                        resultCode = 1;
                    }

                    // get detailed  info from google, add price to each object
                    HashMap<String, String> idToPriceMap = new HashMap<String, String>();
                    //Check and see if any of the actions are a trial message.
                    boolean trialMsgExist = false;
                    // Only the first action is checked for type trialmessage. When it is one, the
                    // rest of the array is ignored and the prices come from the productIds
                    // argument, all queried as subs.
                    if (numActions > 0) {
                        JSONObject action = json.getJSONObject(0);
                        String typ = action.getString("type");
                        if (typ.equals("trialmessage")) { //Create the trial message IAA object.
                            trialMsgExist = true;
                            InAppAction iaa = new InAppAction(action, "", "", customerKey, is_sandbox);
                            IInAppBillingService service = act == null ? null : act.getBillingService();
                            // Without a billing service the trial action is not added, so the
                            // caller gets an empty list while resultCode stays 0.
                            if (service != null) {
                                queryPricesFromGoogle(act, service, productIds, "subs", idToPriceMap);

                                //Append prices.
                                String appendStr = "";
                                // Every requested id gets a price parameter. For example, with
                                // productIds ["p1","p2"] and Google returning "$1.99" only for p1,
                                // the URL gains "&price=p1|$1.99&price=p2|-1234".
                                for (String pdInf : productIds) {
                                    String price = idToPriceMap.get(pdInf);
                                    Log.i(TAG, "Billing.getInAppActions(), trialmessage iaa url building, productId: " + pdInf + ", price: " + price);
                                    if (price != null) {
                                        appendStr += "&price=" + pdInf + "|" + price;
                                    } else {
                                        appendStr += "&price=" + pdInf + "|" + -1234;
                                    }
                                }
                                iaa.appendToUrl(appendStr);
                                actions.add(iaa);
                            }
                        }
                    }

                    // Skipped for a trial message, so the trial path's subs query is the only
                    // price query made in that case.
                    if (json != null && !trialMsgExist) {
                        idToPriceMap = queryPricesFromGoogle(act, json);

                        //Get the 1st json object in the array to extract the preview
                        JSONObject firstObj = json.getJSONObject(0);

                        // Preview fields come only from the first object. For an empty array, the
                        // getJSONObject(0) call just above throws JSONException, which yields
                        // resultCode 2 with no actions.
                        if (firstObj.has("preview_title")) //Get the preview Title
                            previewTitle = firstObj.getString("preview_title");
                        if (firstObj.has("preview_url")) //Get the preview Url
                            previewUrl = firstObj.getString("preview_url");

                        // An empty price map (no service, Google failure, or a
                        // NullPointerException while sorting) ends with resultCode 2 and no
                        // actions.
                        if(idToPriceMap.size() > 0) {
                            for(int i=0; i<numActions; i++) {
                                JSONObject action = json.getJSONObject(i);
                                String typ = action.getString("type");
                                if (typ.equals("catalog")) {
                                    JSONArray productIdArray = null;
                                    boolean isAndroidList = false;

                                    if(action.has("android-product-list")) {
                                        isAndroidList = true;
                                        productIdArray = action.getJSONArray("android-product-list");
                                    }
                                    else if(action.has("product_id")) {
                                        productIdArray = action.getJSONArray("product_id");
                                    }
                                    else {
                                        Log.e(TAG, "in_app_action json object has neither 'product_id' or 'android-product-list'");
                                    }

                                    if(productIdArray != null) {
                                        String productIds = "";
                                        String price = "";
                                        String catUrl = "";

                                        // Every product's price is appended to the catalog URL,
                                        // and also to the preview URL when there is one, so both
                                        // carry the same price parameters.
                                        for(int j = 0; j < productIdArray.length(); j++) {
                                            productIds = productIdArray.getString(j);
                                            // For android-product-list, getString(j) returns the
                                            // element's JSON text, so the id is then read from
                                            // that object's product_id.
                                            if(isAndroidList)
                                                productIds = ((JSONObject)productIdArray.get(j)).getString("product_id");
                                            price = idToPriceMap.get(productIds);
                                            Log.i(TAG, "productId: " + productIds + ", price: " + price);
                                            if(price != null) {
                                                catUrl += ("&price=" + productIds + "|" + price);

                                                //If a preview url exists, the product's price is appended to it as well.
                                                if (previewUrl.length() > 0) {
                                                    previewUrl += ("&price=" + productIds + "|" + price);
                                                }
                                            } else {
                                                Log.e(TAG, "catalog price from Google is null, productId: " + productIds);
                                                catUrl += ("&price=" + productIds + "|" + -1234);
                                            }
                                        }
                                        // After the loop, productIds and price hold the last
                                        // product's values. For ["a","b"] with only a priced at
                                        // "$1", catUrl is "&price=a|$1&price=b|-1234", and the
                                        // action gets id "b" with a null price.
                                        InAppAction iaa = new InAppAction(action, productIds, price, customerKey, is_sandbox);
                                        iaa.appendToUrl(catUrl);
                                        iaa.setBuyButtonText(act);
                                        actions.add(iaa);
                                    }
                                } else {
                                    // A single-product action needs a price. When Google returned
                                    // none, resultCode becomes 2 and the loop stops, so later
                                    // actions are dropped while earlier ones stay in the list.
                                    String productId = action.getString("product_id");
                                    String price = idToPriceMap.get(productId);
                                    if(price != null) {
                                        InAppAction iaa = new InAppAction(action, productId, price, customerKey, is_sandbox);
                                        iaa.setBuyButtonText(act);
                                        actions.add(iaa);
                                    } else {
                                        resultCode = 2;
                                        Log.e(TAG, "price from Google is null, productId: " + productId);
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            Log.e(TAG, "Billing.getInAppActions() -> idToPriceMap from google is 0 sized");

                            resultCode = 2; //set the error code
                        }
                    }

                } catch (JSONException e) {
                    // Any JSON error yields resultCode 2, but the actions built before it are
                    // still sent in the finally block.
                    e.printStackTrace();
                    resultCode = 2;
                } finally {
                    Log.i(TAG, "putting actions into parcelableArrayList");
                    for (InAppAction a : actions)
                        Log.i(TAG, " " + a.toString());

                    // Built in the finally block so postThreadHandler gets a reply on every path
                    // through the try, successful or not.
                    Bundle bun = new Bundle();
                    Log.i(TAG, "resultCode: " + resultCode + ", num actions: " + actions.size());
                    bun.putParcelableArrayList("ACTION_LIST", actions);

		            bun.putString(BundleKeys.PREVIEW_TITLE.name(), previewTitle);
		            bun.putString(BundleKeys.PREVIEW_URL.name(), previewUrl);

                    //result code.
                    Message msg2 = new Message();
                    msg2.arg1 = resultCode;
                    // obj is set only for a non-zero result, so receivers should read it only
                    // then.
                    if(resultCode != BILLING_RESPONSE_RESULT_OK)
                        msg2.obj = errorMessage.toString();
                    msg2.setData(bun);

                    postThreadHandler.sendMessage(msg2);
                }
                // With false returned, Handler also calls its own handleMessage, which does
                // nothing for a Handler built only from a callback.
                return false;
            }
        });
        String creatorId = PropsLoader.getCreatorId(act);

        String partnerId = UBActivity.getPartnerId(act);

        // Optional parameters are added only when they apply: freetrial when the app is
        // trial-enabled, ck when the customer key is non-empty, sb in sandbox. extraParams is
        // appended unchanged, so it must bring its own leading "&".
        final String url = props.getBaseUrl(act) + "apis"+ "/" +  "inappstore" +
                "?pid=" + partnerId + "&cid=" + creatorId +
                "&pkg=" + act.getPackageName() +
                (UBActivity.appIsTrialEnabled(act) ? "&freetrial=true" : "") +
		        "&dk=46" +
                "&v=2"+

                (customerKey!=null&&customerKey.length()>0?"&ck="+customerKey:"") +
                (is_sandbox?"&sb=true":"") +
                (extraParams == null ? "" : extraParams);

        // the customer key is masked in the log
        Log.i(TAG, "get in app actions, url: " + (customerKey != null && customerKey.length() > 0 ? url.replace("&ck=" + customerKey, "&ck=***") : url));

        // The fetch is asynchronous; this method returns at once and h runs when the response
        // arrives.
        PalmHelper.getWebDataInThread(url, h);
    }

    //HELPER method to add customer bundle data by making a service call.
    public static int getPurchasesFromBundles(IInAppBillingService service, UBActivity act, ArrayList<Purchase> purchases) throws RemoteException {
        // Appends to the caller's list: inapp purchases first, then subscriptions. A non-OK inapp
        // result is returned at once without querying subs. A null bundle from the service yields
        // -1.
        int result = -1;

        //Get In App Purchases.
        final String action_inapp = ItemType.inapp.name();
        Bundle bundle = service.getPurchases(3, act.getPackageName(), action_inapp, null);
        result = appendPurchases(action_inapp, bundle, purchases);
        if(result != BILLING_RESPONSE_RESULT_OK) { return result; }

        //Get Subscription purchases.
        final String action_subs = ItemType.subs.name();
        bundle = service.getPurchases(3, act.getPackageName(), action_subs, null);
        result = appendPurchases(action_subs, bundle, purchases);

        return result;
    }

    /**
     * Subscriptions only, through getPurchaseHistory (API version 6) with no continuation token,
     * so only the first page of history is read. Returns the response code, or -1 for a null
     * bundle.
     */
    public static int getExpiredPurchasesFromBundles(IInAppBillingService service, UBActivity act, ArrayList<Purchase> purchases) throws RemoteException {

        //Get Subscription purchases.
        Bundle bundle = service.getPurchaseHistory(6, act.getPackageName(), ItemType.subs.name(), null, null);
        int result = appendPurchases(ItemType.subs.name(), bundle, purchases);

        return result;
    }

    //Helper method to convert bundle data to a list of purchases.
    private static int appendPurchases(String type, Bundle bundle, ArrayList<Purchase> purchases) {
        // A null bundle yields -1, and a non-OK RESPONSE_CODE is returned without touching the
        // list. On OK, purchase data and signatures are paired by index, so the two lists must be
        // the same length.
        if(bundle == null) { return -1; }

        int result = bundle.getInt("RESPONSE_CODE");
        if (result == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            int len = data.size();
            for (int i = 0; i < len; i++) { //for each purchase
                Purchase p = new Purchase(type, data.get(i), signatures.get(i));
                purchases.add(p);
            }
        }
        return result;
    }

    /**
     * Reports to postThreadHandler through msg.what: 1 means no purchases (or emulator), and 2
     * means failure with a reason string in obj. When a purchase is found it goes to
     * callPurchaseService, whose handler sends what 0 once the server records it.
     */
    public static void queryPurchasedItems(final UBActivity act, final Handler postThreadHandler) {
        Log.i(TAG, "queryPurchasedItems()");

        IInAppBillingService service = act.getBillingService();

        if (service == null) {
            Log.e(TAG, "queryPurchasedItems, service is null");
            if (postThreadHandler != null) {
                Message msg = new Message();

                // With no billing service on the emulator, the result is reported as "no
                // purchases" rather than as an error.
                if (UBActivity.runningOnEmulator()) {
                    // We are running on the emulator.
                    msg.what = 1;
                } else {
                    msg.what = 2;
                    msg.obj = act.getString(R.string.query_purchase_fail_reason_1);
                }

                postThreadHandler.sendMessage(msg);
            }
            return;
        }

        try {
            ArrayList<Purchase> purchases = new ArrayList<Purchase>();
            int ret = getPurchasesFromBundles(service, act, purchases);

            // A failed query of owned items is reported as an error with no fallback to history.
            if(ret != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "subs and inapp are empty, an error occurred, resp code: " + ret);
                if (postThreadHandler != null) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = act.getString(R.string.query_purchase_fail_reason_2);
                    postThreadHandler.sendMessage(msg);
                }
                return;
            }
            else if(purchases.size() == 0) {
                // Only when both owned lists are empty is subscription history tried, so expired
                // subscriptions can still be sent to the server.
                Log.i(TAG, "subs and inapp are empty, no purchase made yet, attempting to get purchase history for expired subs");
                purchases = new ArrayList<Purchase>();
                ret = getExpiredPurchasesFromBundles(service, act, purchases);
                //If query of expired subscriptions failed OR the result is empty, report it as NO SUBSCRIPTIONS
                if(ret != BILLING_RESPONSE_RESULT_OK || purchases.size() == 0) {
                    if (postThreadHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        postThreadHandler.sendMessage(msg);
                    }
                    return;
                }
            }

            // Only the last purchase in the list is sent. Because inapp purchases are appended
            // before subs, this is the last subscription when any exist, otherwise the last inapp
            // purchase.
            if (purchases.size() > 0) {
                Purchase p = purchases.get(purchases.size() - 1);

                String purchaseData = p.getPurchaseData();
                String signature = p.getSignature();
                Log.i(TAG, "purchaseData: " + purchaseData + ", signature: " + signature);
                // RESULT_OK makes callPurchaseService take its posting path. The responseCode of 0
                // would only appear in its failure message.
                callPurchaseService(act, Activity.RESULT_OK, 0, purchaseData, signature, postThreadHandler, null);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "queryPurchasedItems re: " + e);
            if (postThreadHandler != null) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = act.getString(R.string.query_purchase_fail_reason_2);
                postThreadHandler.sendMessage(msg);
            }
        }
    }

    public static void logOutBundle(Bundle bundle, String label) {
        // The three lists are indexed by the item list's size. A missing list, or a shorter data
        // or signature list, ends the logging with a caught exception instead of crashing.
        try {
            if(bundle != null) {
                int respCode = bundle.getInt("RESPONSE_CODE");
                ArrayList<String> itemList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> sigList  = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                Log.i(TAG, label + ": respCode: " + respCode);
                Log.i(TAG, label + ": itemList.size(): " + itemList.size());
                for(int i=0; i<itemList.size(); i++) {
                    Log.i(TAG, " itemList " + i + ": " + itemList.get(i));
                    Log.i(TAG, " dataList " + i + ": " + dataList.get(i));
                    Log.i(TAG, " sigList " + i + ": " + sigList.get(i));
                }
            }
            else
                Log.i(TAG, label + " IS NULL");
        } catch(NullPointerException e) {
            Log.e(TAG, "logOutBundle npe: " + e.toString());
        }
    }



    /**
     * Without a connection, or with a null action, a no-connection dialog is shown and no purchase
     * starts. Otherwise a payload is fetched from the purchase-service API, and h starts the buy
     * flow and reports arg1 to asynchTaskHandler.
     */
    public static void launchGooglePlay(final UBActivity activity, final InAppAction action, final Handler asynchTaskHandler) {
        Log.i(TAG, "launch GPLAY");
        if(UBActivity.getConnectionType(activity) == -1 || action == null) {
            UBActivity.getNoConnectionDialog(activity, null, true).show();
            return;
        }

        //Analytics
        ((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.iap_view, "", "com.quanetix.android.billing.Billing", "");

        final PropsLoader props = PropsLoader.getProperties(activity);
        final Handler h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String pkgName = activity.getPackageName();
                // msg.obj is the response body of the purchase-service call. A null body returns
                // without sending anything to asynchTaskHandler.
                String ck= (String)msg.obj;

                int arg1Code = 2;

                String jsonEncodedStr = ck;

                if (jsonEncodedStr == null) {
                    return false;
                }

                String json = jsonEncodedStr.trim();

                ck = props.getCustomerKey();
                String deviceID = UBActivity.getDeviceID(activity);
                // The developer payload sent to Google is the server string, the stored customer
                // key and the device id, joined by ":".
                json = json + ":" + ck + ":" + deviceID;
                // b) purchase this product
                Bundle buyIntentBundle = null;
                PendingIntent pendingIntent = null;

                try {
                    IInAppBillingService service = activity.getBillingService();

                    // If billing is not supported for the action's Google type, arg1Code stays 2
                    // and no buy intent is requested.
                    int response = service.isBillingSupported(3, pkgName, action.getGoogleType());


                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // reported when no buy intent can be obtained or it has no pending intent
                        arg1Code = 1;
                        // arg1Code was set to 1 just before, so when no pending intent comes back
                        // the caller receives 1 rather than 0.
                        buyIntentBundle = service.getBuyIntent(3, pkgName,
                                action.getProductId(), action.getGoogleType(), json);


                        Log.i(TAG, "getting buy intent:");
                        Log.i(TAG, " pkg: " + pkgName);
                        Log.i(TAG, " prod id: " + action.getProductId());
                        Log.i(TAG, " google type: " + action.getGoogleType());
                        // the customer key is masked in the log
                        Log.i(TAG, " payload: " + json.replace(":" + ck + ":", ":***:"));

                        Set<String> keySet = buyIntentBundle.keySet();
                        String v = null;
                        Log.i(TAG, "buyIntentBundle keySet:");
                        for (String k : keySet) {
                            Log.i(TAG, "k: " + k);
                            if (buyIntentBundle.get(k) != null) {
                                v = buyIntentBundle.get(k).toString();
                                Log.i(TAG, "v: " + v);
                            }
                        }
                        if (buyIntentBundle != null) {
                            pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            if (pendingIntent == null)
                                Log.e(TAG, "pending intent is null");
                            else {
                                // Request code 1001 must match the value doActivityResult checks,
                                // or the purchase result is ignored.
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                        Integer.valueOf(0));
                                arg1Code = BILLING_RESPONSE_RESULT_OK;
                            }

                        } else {
                            arg1Code = BILLING_RESPONSE_RESULT_OK;
                        }
                    }
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    arg1Code = 2;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // asynchTaskHandler gets exactly one message per handled response; arg1 is 0 once
                // the buy flow has been launched.
                Message msg2 = new Message();
                msg2.arg1 = arg1Code;
                asynchTaskHandler.sendMessage(msg2);

                return false;
            }
        });

        final String url = (props.getBaseUrl(activity) + "apis") + "/"+PURCHASE_SERVICE_API_NAME + "?gn=true";
        PalmHelper.getWebDataInThread(url, h, 3);
    }




    //HELPER method to handle the activity result of a startInAppPurchase result.
    public static boolean doActivityResult(final UBActivity act, int requestCode, int resultCode, Intent data, final Handler postThreadHandler, final Handler purchaseServiceCompletionHandler) {
        // Returns true only when a purchase-service POST has been started. Cancellation, a null
        // intent and other request codes return false.
        Log.i(TAG, "Billing.doActivityResult()");
        if (requestCode == 1001) {
            // A cancelled purchase sends an empty message (what 0) to the completion handler only;
            // postThreadHandler is not told.
            if (resultCode == Activity.RESULT_CANCELED) {
                if(purchaseServiceCompletionHandler != null) { //Send an RESULT CANCELED notificaiton to handler
                    purchaseServiceCompletionHandler.sendEmptyMessage(0);
                }
                return false;
            }

            if (data == null) {
                return false;
            } else {
                // RESPONSE_CODE defaults to 0 when absent; it is used only in
                // callPurchaseService's failure message.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                Log.i(TAG, " responseCode: " + responseCode);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                //Analytics 
                ((UBAndroid)act.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.in_app_billing, "", "com.quanetix.android.billing.Billing", "");

                //If we are on trial mode, the purchase service response is handed to the trials processing.
                if(UBActivity.appIsTrialEnabled(act)) {
                    // In trial mode the server response goes to Trials.processGIAPSJSON instead of
                    // callPurchaseService's own handler, so the customer key is not stored by the
                    // code below.
                    Handler postThreadHandlerTrap = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return Trials.getInstance(act).processGIAPSJSON(act, (String) msg.obj, postThreadHandler, null);
                        }
                    });
                    return callPurchaseService(act, resultCode, responseCode, purchaseData, dataSignature, postThreadHandler, postThreadHandlerTrap);
                } else {
                    return callPurchaseService(act, resultCode, responseCode, purchaseData, dataSignature, postThreadHandler, null);
                }
            }
        }
        return false;
    }

    //HELPER method to make the purchase service call to web.
    protected static boolean callPurchaseService(final UBActivity act, int resultCode, int responseCode, String purchaseData, String dataSignature, final Handler postThreadHandler, final Handler purchaseServiceCompletionHandler) {
        // For RESULT_OK, it POSTs the receipt on a new thread and returns true at once. The server
        // reply goes to purchaseServiceCompletionHandler when one is given, otherwise to h, which
        // stores the key and sends what 0 or what 2. Any other resultCode sends what 2 with arg2
        // set to the result code and returns false.
        Log.i(TAG, "callPurchaseService()");
        if (resultCode == Activity.RESULT_OK) {
            //The purchase succeeded!
            final Handler h = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    String json = (String) msg.obj;
                    // A null response returns before the try, so postThreadHandler gets no message
                    // at all.
                    if (json == null) {
                        Log.i(TAG, "json null");
                        return false;
                    }
                    json = json.trim();
                    Log.i(TAG, "callPurchaseService json length: " + json.length());
                    // Set only after the properties are saved; the finally block uses it to send
                    // the error message on every other path through the try, including a
                    // JSONException.
                    boolean recorded = false;
                    try {
                        JSONObject jo = new JSONObject(json);
                        String customerKey = jo.getString("customer_key");
                        if(customerKey == null) { Log.i(TAG, "customerKey null"); return false;}

                        String keystatus = jo.getString("key_status");
                        String activation_url = jo.getString("activation_url");

                        //set the customer key.
                        PropsLoader.getProperties(act).setCustomerKey(act, customerKey);
                        PropsLoader props = PropsLoader.getProperties(act);
                        //We use the keystatus response value (direct from the web) for all cases.
                        if(keystatus.equalsIgnoreCase("inactive")) {
                            props.setPreviewStatus(PropsLoader.PreviewStatus.inactive_key);
                        }
                        else if (keystatus.equalsIgnoreCase("active")) {
                            props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
                        }
                        // Without an activation URL from the server, one is built from the base
                        // URL. For example, key K gives baseUrl + "apis/activate-account?akey=K".
                        if (activation_url != null && activation_url.length() > 0) {
                            props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, activation_url);
                        } else {
                            final String baseUrl = props.getBaseUrl(act);
                            activation_url = baseUrl + "apis/activate-account?akey=";
                            props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, activation_url + customerKey);
                        }
                        // save persists the key, status and activation URL; until then the changes
                        // exist only in the loaded properties.
                        props.save(act);
                        recorded = true;

                        if(postThreadHandler != null) { //Send an OK notificaiton to handler
                            Message m = new Message();
                            m.what = BILLING_RESPONSE_RESULT_OK;
                            postThreadHandler.sendMessage(m);
                        }
                        return false;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i(TAG, "JSONException: " + e.getMessage());
                    } finally {
                        if(!recorded && postThreadHandler != null) {
                            Message m = new Message();
                            m.what = 2;
                            m.obj = act.getString(R.string.query_purchase_fail_reason_3) + " An error may have occurred recording your purchase receipt from Google. Please try again later, or contact Example Support.";
                            postThreadHandler.sendMessage(m);
                        }
                    }

                    return false;
                }
            });

            final String baseUrl = PropsLoader.getProperties(act).getBaseUrl(act);

            // The URL ends in "?" with no query; the receipt fields travel as POST form pairs.
            final String url = baseUrl + "apis"+ "/"  +  "google_in_app_purchase_service" + "?";

            final String appID = act.getPackageName();
            final HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("appID", appID);
            pairs.put("IN_APP_PURCHASE_DATA", purchaseData);
            pairs.put("IN_APP_DATA_SIGNATURE", dataSignature);

            //ADD thread to make the HTTP POST Call.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "url: " + url);
                        Log.i(TAG, "pairs: ");
                        for (String k : pairs.keySet())
                            Log.i(TAG, " " + k + "=" + pairs.get(k));

                        // An UnknownHostException is only printed, so neither handler gets a
                        // message and the caller waits without a reply.
                        String response = HttpConnectivity.httpPost(url, pairs);

                        Message respMessage = new Message();
                        respMessage.obj = response;
                        // A completion handler replaces h completely, so nothing here stores the
                        // customer key or notifies postThreadHandler in that case.
                        if(purchaseServiceCompletionHandler != null) {
                            purchaseServiceCompletionHandler.sendMessage(respMessage);
                        }
                        else {
                            h.sendMessage(respMessage);
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return true;
        }
        else { //Purchase was not successful
            // obj is left unset for RESULT_CANCELED and RESULT_FIRST_USER. Any other code gets a
            // message such as "... (result code: 2, response: 6)".
            if(postThreadHandler != null) {
                Message msg = new Message();
                msg.what = 2;
                msg.arg2 = resultCode;
                if(resultCode != Activity.RESULT_CANCELED && resultCode != Activity.RESULT_FIRST_USER)
                    msg.obj = act.getString(R.string.query_purchase_fail_reason_4) + " (result code: " + resultCode + ", response: " + responseCode + ")";

                postThreadHandler.sendMessage(msg);
            }
        }
        return false;
    }





    public static boolean isBuyUrl(String url) {
        return url.startsWith("iap://");
    } // all iap URLs begin with "iap://"

    //takes the substring after the last "db?"
    public static String getProductIdFromCatalogButton(String url) {
        String result = "";
        if(url.contains("db?")) {
            int dbIndex = url.lastIndexOf("db?");
            result = url.substring(dbIndex + 3);
        }
        return result;
    }


    //Helper method to get product type from the catalog json.
    public static HashMap getAndroidTypes(JSONArray json, String creatorID) {
        // The cache is cleared first. When the JSON fails to parse, the partial map is returned
        // but the cache stays empty, because the assignment at the end is skipped.
        HashMap<String, String> idTypePair = new HashMap<String, String>();

        productTypeMapCache.clear();

        //Do nothing if the json is null.
        if(json == null) {
            Log.i(TAG, "getAndroidTypes() - json is NULL");
            return idTypePair;
        }

        //Build the hashmap of id and type pairs from the json object.
        try {
            int size = json.length();
            for (int i = 0; i<size; i++) {
                JSONObject o = json.getJSONObject(i);

                JSONArray productIdArray = null;

                // android-product-list takes precedence; each entry must have both product_id and
                // inv_type, or the JSONException stops the whole scan.
                if(o.has("android-product-list")) {
                    productIdArray = o.getJSONArray("android-product-list");

                    int productIdArrayLength = productIdArray.length();

                    for(int j = 0; j < productIdArrayLength; j++)
                    {
                        idTypePair.put(productIdArray.getJSONObject(j).getString("product_id"), productIdArray.getJSONObject(j).getString("inv_type"));
                    }
                }
                else if(o.has("product_id")) {
                    // getString throws when inv_type is missing, which ends the scan for all later
                    // objects too.
                    String id = o.getString("product_id");
                    String type = o.getString("inv_type");
                    if(type != null)
                        idTypePair.put(id, type);
                }
            }
        }
        catch(JSONException e) {
            Log.e(TAG, "Billing.getAndroidTypes()-> " + e.getMessage());
            return idTypePair;
        }

        // The cache becomes the same map instance that is returned, so changes a caller makes to
        // the result also change the cache.
        productTypeMapCache = idTypePair;
        return idTypePair;
    }

    public static String getGoogleTypeFromCache(String productId) {
        // Returns "" for an unknown id, including before any getAndroidTypes call and after a
        // failed one.
        if(productTypeMapCache.containsKey(productId))
            return productTypeMapCache.get(productId);
        else
            return "";
    }


    /**
     * Consumes every owned inapp purchase. postThreadHandler always receives an empty message 0 at
     * the end, whether the service was missing, the query failed or consumption succeeded.
     */
    public static void consumePurchasedItems(final UBActivity act, final Handler postThreadHandler) {
        Log.i(TAG, "consumePurchasedItems()");
        IInAppBillingService service = act.getBillingService();

        if (service == null) {
            Log.e(TAG, "consumePurchasedItems, service is null");
            if (postThreadHandler != null) {
                postThreadHandler.sendEmptyMessage(0);
            }
            return;
        }

        try {
            String pkgName = act.getPackageName();
            Bundle bundle = service.getPurchases(3, pkgName, ItemType.inapp.name(), null);
            consumePurchasedItems(bundle, service, pkgName);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "queryPurchasedItems re: " + e);
        }
        if (postThreadHandler != null) {
            postThreadHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Acts only on a RESPONSE_CODE of 0. Entries that do not parse as JSON are logged and skipped.
     * A RemoteException from one consume ends the loop and is caught by the caller.
     */
    private static void consumePurchasedItems(Bundle bundle, IInAppBillingService service, String packageName) throws RemoteException {
        if (bundle == null) {
            return;
        }

        int response = bundle.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if ((data != null) && (data.size() > 0)) {
                for (String json : data) {
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e("jjj", "consumePurchasedItems, jsonException, purchaseData: " + json);
                    }
                    if (jo != null) {
                        // The token is read from "token", then from "purchaseToken", and is ""
                        // when neither is present.
                        String token = jo.optString("token", jo.optString("purchaseToken"));
                        service.consumePurchase(3, packageName, token);
                    }
                }
            }
        }
    }
}
