/*
 * Parses one subscription object from the purchase service into final fields, and toString writes
 * those fields back as JSON. The constructor maps the status and DRM action strings to Trials enum
 * constants, and any name it can't map becomes a JSONException. It also builds the category code
 * list from "catcodes", or from a lone "catcode" when the list is absent.
 */
package com.quanetix.android.billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A subscription as the purchase service lists it. Keys: subscription_status, expiration_date,
 * product_id, inv_id, drm_action, catcode, catcodes. toString gives the same JSON back.
 */
public class Subscription {

    private final Trials.SubStatus subStatus;
    private final Trials.DRMAction drmAction;
    private final String expDate;
    private final String prodId;
    private final String invId;
    private final Integer catCode;
    private final ArrayList<Integer> catCodes = new ArrayList<Integer>();

    public Subscription(JSONObject json) throws JSONException {
        try {
            // valueOf needs the upper-cased name, so "active" becomes ACTIVE; an absent drm_action
            // is read as "NONE". A missing subscription_status or product_id throws JSONException.
            subStatus = Trials.SubStatus.valueOf(json.getString("subscription_status").toUpperCase());
            drmAction = Trials.DRMAction.valueOf(json.optString("drm_action", "NONE").toUpperCase());
        } catch (IllegalArgumentException e) {
            // Rethrowing keeps JSONException as the only exception callers of the constructor have
            // to handle.
            throw new JSONException("unknown subscription status or drm action: " + json);
        }
        expDate = json.optString("expiration_date");
        prodId = json.getString("product_id");
        invId = json.optString("inv_id");
        catCode = json.has("catcode") ? json.getInt("catcode") : null;
        // "catcodes" takes precedence: {"catcode":5} gives [5], while
        // {"catcode":5,"catcodes":[7,8]} gives [7,8].
        JSONArray codes = json.optJSONArray("catcodes");
        if (codes != null) {
            for (int i = 0; i < codes.length(); i++) {
                catCodes.add(codes.getInt(i));
            }
        } else if (catCode != null) {
            catCodes.add(catCode);
        }
    }

    public Trials.SubStatus getSubStatus() {
        return subStatus;
    }

    public Trials.DRMAction getDrmAction() {
        return drmAction;
    }

    public String getProdId() {
        return prodId;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getInvId() {
        return invId;
    }

    public Collection<Integer> getCatCodes() {
        // Returns the internal list itself, so a caller's changes alter this subscription.
        return catCodes;
    }

    @Override
    public String toString() {
        try {
            JSONObject o = new JSONObject();
            o.put("subscription_status", subStatus.name());
            o.put("expiration_date", expDate);
            o.put("product_id", prodId);
            o.put("inv_id", invId);
            o.put("drm_action", drmAction.name());
            // "catcode" is written only when it was read, so parsing this output again keeps it
            // absent.
            if (catCode != null) {
                o.put("catcode", catCode.intValue());
            }
            o.put("catcodes", new JSONArray(catCodes));
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
