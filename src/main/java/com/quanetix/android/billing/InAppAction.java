package com.quanetix.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action of the store's in-app actions reply (apis/inappstore), priced by Billing.
 * Keys read from the action object: "type" (catalog, message, trialmessage; anything else is a
 * product to buy), "title" (button text), "url", "message", "inv_type", and for catalogs
 * "android-product-list" (objects with product_id and inv_type) or "product_id".
 */
public class InAppAction implements Parcelable {

    public enum InAppActionType {
        message, catalog, trialmessage, product
    }

    /** Inventory types the store names in "inv_type"; the first three are subscriptions. */
    public enum InAppInventoryType {
        INAPPSUB, INAPPADDON, INAPPBUNDLERENEWAL, INAPP
    }

    private InAppActionType type;
    private String title;
    private String displayText;
    private String url;
    private String message;
    private String productId;
    private String price;
    private String googleType;

    public InAppAction(JSONObject action, String productId, String price, String customerKey, boolean isSandbox) throws JSONException {
        String typeName = action.getString("type");
        // a trial's notice (the first action of a trial_status reply) is shown as a message
        if (typeName.equals("trialmessage")) {
            typeName = InAppActionType.message.name();
        }
        type = InAppActionType.product;
        for (InAppActionType t : InAppActionType.values()) {
            if (t.name().equals(typeName)) {
                type = t;
            }
        }
        this.productId = productId;
        this.price = price;
        title = action.optString("title", null);
        displayText = title;
        message = action.optString("message", null);
        url = action.optString("url", null);
        if (url != null && url.length() > 0) {
            // the store pages know the customer by the same parameters as the store request
            String params = (customerKey != null && customerKey.length() > 0 ? "&ck=" + customerKey : "")
                    + (isSandbox ? "&sb=true" : "");
            if (params.length() > 0 && !url.contains("?")) {
                params = "?" + params.substring(1);
            }
            url += params;
        }
        String invType = action.optString("inv_type");
        JSONArray list = action.optJSONArray("android-product-list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                if (o.optString("product_id").equals(productId)) {
                    invType = o.optString("inv_type");
                }
            }
        }
        googleType = isSubscription(invType) ? "subs" : "inapp";
    }

    private static boolean isSubscription(String invType) {
        return invType.equalsIgnoreCase("subs")
                || invType.equalsIgnoreCase(InAppInventoryType.INAPPSUB.name())
                || invType.equalsIgnoreCase(InAppInventoryType.INAPPADDON.name())
                || invType.equalsIgnoreCase(InAppInventoryType.INAPPBUNDLERENEWAL.name());
    }

    public void appendToUrl(String s) {
        url = (url == null ? "" : url) + s;
    }

    /** A product's button shows its price after the title. */
    public void setBuyButtonText(UBActivity activity) {
        if (title == null || type != InAppActionType.product || price == null || price.length() == 0) {
            displayText = title;
        } else {
            displayText = title + " " + price;
        }
    }

    public InAppActionType getType() {
        return type;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getGoogleType() {
        return googleType;
    }

    /** Takes an inventory type (INAPPSUB, INAPP, ...) and keeps Play's type for it, as the constructor does. */
    public void setGoogleType(String googleType) {
        this.googleType = isSubscription(googleType) ? "subs" : "inapp";
    }

    protected InAppAction(Parcel in) {
        type = InAppActionType.values()[in.readInt()];
        title = in.readString();
        displayText = in.readString();
        url = in.readString();
        message = in.readString();
        productId = in.readString();
        price = in.readString();
        googleType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeString(title);
        dest.writeString(displayText);
        dest.writeString(url);
        dest.writeString(message);
        dest.writeString(productId);
        dest.writeString(price);
        dest.writeString(googleType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InAppAction> CREATOR = new Creator<InAppAction>() {
        @Override
        public InAppAction createFromParcel(Parcel in) {
            return new InAppAction(in);
        }

        @Override
        public InAppAction[] newArray(int size) {
            return new InAppAction[size];
        }
    };
}
