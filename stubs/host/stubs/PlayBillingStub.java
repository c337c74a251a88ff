/*
 * Stand-in for the Play Store's billing service (not Google's code): the binder that the host hands
 * to the app's bind of "com.android.vending.billing.InAppBillingService.BIND". It answers as for a
 * user who has bought nothing: no purchases, no history, billing supported for Play's item types
 * (inapp, subs; any other gets 3, billing unavailable), prices for the asked SKUs that
 * stubs/data/play-prices.json lists, and a buy intent (with the asked sku and type) whose purchase
 * screen is cancelled.
 * Only code among the tests may add purchases (the public lists below).
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class PlayBillingStub extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** Purchase data JSON strings and their signatures; empty unless a test fills them. */
    public final ArrayList<String> purchaseData = new ArrayList<>();
    public final ArrayList<String> signatures = new ArrayList<>();

    private final Context context;
    private final JSONObject prices;

    public PlayBillingStub(Context context) throws IOException, JSONException {
        this.context = context;
        this.prices = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/play-prices.json").toPath()), StandardCharsets.UTF_8));
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String pkg, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            String price = prices.optString(sku, null);
            if (price != null) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type)
                        + ",\"price\":" + JSONObject.quote(price) + "}");
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String pkg, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return b;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String pkg, String type, String token, Bundle extra) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String pkg, String type) {
        return playType(type) ? 0 : 3;
    }

    /** Play knows only these item types; for any other it answers 3, billing unavailable. */
    private static boolean playType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String pkg, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (!playType(type)) {
            b.putInt("RESPONSE_CODE", 3);
            return b;
        }
        // The purchase screen is a plain activity intent; the host returns RESULT_CANCELED for it.
        Intent screen = new Intent(Intent.ACTION_VIEW).setPackage("com.android.vending").putExtra("sku", sku).putExtra("type", type);
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String pkg, String token) {
        return 8; // item not owned
    }
}
