package com.quanetix.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the Play billing service reports it: its purchase data JSON and signature. */
public class Purchase {

    private final String purchaseData;
    private final String signature;
    private long purchaseTime;

    public Purchase(String itemType, String purchaseData, String signature) {
        this.purchaseData = purchaseData;
        this.signature = signature;
        try {
            purchaseTime = new JSONObject(purchaseData).optLong("purchaseTime");
        } catch (JSONException | NullPointerException e) {
            purchaseTime = 0;
        }
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    /** The purchaseTime of the purchase data (ms), 0 when it has none. */
    public long getPurchaseTime() {
        return purchaseTime;
    }
}
