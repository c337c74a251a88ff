/*
 * Hosts the account sign-in UI as a RelativeLayout whose top child is the web view currently on
 * screen. Apps that use username and password get an onboarding web view straight away. All others
 * inflate a button panel that is filled from the server's appinit JSON, and a tapped button stacks
 * a sign-in web view on top. Both kinds of web view report back through overrideUrlHandler, which
 * pops the top view, stores the returned customer key and sign-in flag, and only then signals
 * signedInHandler. The awv field tracks the overlay, and goBack and dismissDialog pop it.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.sync.AuthWebView;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralsSignIn extends RelativeLayout {
    public static final int HANDLER_FLAG_CREATE_ACCT = 1;
    public static final int HANDLER_FLAG_SIGN_IN = 2;
    public static final int HANDLER_FLAG_USE_JSON_MESSAGE = 0;
    private static final String TAG = "Ub_CentralsSignIn";
    private UBActivity activity;
    private AuthWebView awv = null;
    private Context context;
    private Handler signedInHandler = null;
    private int numButtons = 0;
    /**
     * Gets the web view's result: arg1 picks the failure text for account creation, arg2 is the
     * sign-in flag index, and obj is the JSON reply.
     */
    private Handler overrideUrlHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String errorMessage;
            int arg1 = msg.arg1;
            OnBoardingWebView.SignInFlag signInFlag = CentralsSignIn.getSignInFlag(msg.arg2);
            String json = (String) msg.obj;
            Log.i(CentralsSignIn.TAG, "CentralsSignIn overrideUrlHandler, " + ((json == null || json.length() <= 0) ? "empty or null json" : "json received"));
            // The top child is removed before the JSON is checked, so the web view overlay is gone
            // whatever the outcome, even with an empty reply.
            CentralsSignIn.this.removeViewAt(CentralsSignIn.this.getChildCount() - 1);
            CentralsSignIn.this.awv = null;
            if (json == null || json.length() <= 0) {
                return false;
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optInt("status") != 1) {
                    // An arg1 of 1 matches HANDLER_FLAG_CREATE_ACCT and always shows the fixed
                    // create-account failure text. Sign-in failures show the server's message when
                    // there is one and the generic text when it is empty.
                    if (arg1 == 1) {
                        UBActivity.showMessageDialog(CentralsSignIn.this.activity, CentralsSignIn.this.activity.getString(R.string.medl_create_acct_failure_message), null);
                    } else if ((errorMessage = jsonObject.optString("message")) == null || errorMessage.length() <= 0) {
                        UBActivity.showMessageDialog(CentralsSignIn.this.activity, CentralsSignIn.this.activity.getString(R.string.medl_sign_in_failure_message), null);
                    } else {
                        UBActivity.showMessageDialog(CentralsSignIn.this.activity, errorMessage, null);
                    }
                    return false;
                }
                String customerKey = jsonObject.optString("customer_key");
                if (customerKey == null || customerKey.length() == 0) {
                    UBActivity.showMessageDialog(CentralsSignIn.this.activity, CentralsSignIn.this.activity.getString(R.string.medl_invalid_key_message), null);
                    return false;
                }
                // The key is set first. The flag and preview status are then set on the
                // properties, and save runs last so that all of them are written together before
                // the owner is told.
                PropsLoader.getProperties(CentralsSignIn.this.activity).setCustomerKey(CentralsSignIn.this.activity, customerKey);
                PropsLoader properties = PropsLoader.getProperties(CentralsSignIn.this.activity);
                // The flag is stored as its ordinal in string form; an out-of-range arg2 has
                // already been mapped to none.
                properties.setProperty(PropsLoader.Property.sign_in_flag, "" + signInFlag.ordinal());
                properties.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
                properties.save(CentralsSignIn.this.activity);
                CentralsSignIn.this.signedInHandler.sendEmptyMessage(0);
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
    });

    public CentralsSignIn(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returns true only when the appinit reply parses and its status string is "1". A null reply
     * gives false, and so do a missing status or any exception during the fetch.
     */
    public static boolean showCentralsSignIn(UBActivity activity) {
        boolean show = false;
        String url = PropsLoader.getProperties(activity).getBaseUrl(activity) + "apis/appinit?bid=" + activity.getApplicationContext().getPackageName();
        try {
            String response = PalmHelper.readUrl(null, url);
            if (response != null) {
                try {
                    String status = new JSONObject(response).getString("status");
                    if (status != null && status.equals("1")) {
                        show = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return show;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The username-and-password branch ends the constructor early, so the button panel in vg is
     * inflated but never added in that case.
     */
    public CentralsSignIn(final UBActivity activity, Handler signedInHandler, final boolean hasPurchases) {
        super(activity);
        this.signedInHandler = signedInHandler;
        this.activity = activity;
        this.context = activity.getApplicationContext();
        String baseUrl = PropsLoader.getProperties(activity).getBaseUrl(activity);
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.vg = (ViewGroup) layoutInflater.inflate(R.layout.centrals_sign_in_ll, null);
        String packageName = activity.getApplicationContext().getPackageName();
        if (UBActivity.isUsernamePasswordWebViewApp(activity)) {
            String onBoardingUrl = baseUrl + "apis/apponboard?bid=" + packageName + "&pid=" + UBActivity.getPartnerId(activity) + "&dk=46";
            Log.i(TAG, "CentralsSignIn 1, webview url: " + onBoardingUrl);
            // Handler given to the onboarding view: it opens sync when hasPurchases was passed as
            // true and otherwise shows a short toast.
            this.awv = new OnBoardingWebView(activity, onBoardingUrl, hasPurchases, this.overrideUrlHandler, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (activity != null) {
                        if (hasPurchases) {
                            UBActivity.openSyncActivity(activity);
                            return false;
                        } else {
                            Toast.makeText(activity, "No purchases found", 0).show();
                            return false;
                        }
                    }
                    return false;
                }
            }), 0);
            addView(this.awv.getView());
            return;
        }
        addView(this.vg, layoutParams);
        final LinearLayout buttonsLayout = (LinearLayout) this.vg.findViewById(R.id.centrals_button_group_ll);
        String appInitUrl = baseUrl + "apis/appinit?bid=" + packageName;
        Log.i(TAG, "CentralsSignIn 2, webview url: " + appInitUrl);
        // The appinit JSON is fetched off the calling thread, and the button panel stays empty
        // until the callback runs. A status other than "1" or a JSON error leaves it empty.
        PalmHelper.getWebDataInThread(appInitUrl, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String json = (String) msg.obj;
                if (json != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String status = jsonObject.getString("status");
                        if (status != null && status.equals("1")) {
                            JSONArray actions = (JSONArray) jsonObject.get("action");
                            CentralsSignIn.this.numButtons = actions.length();
                            // In phone landscape the image is hidden unless there is exactly one
                            // button; onConfigurationChanged applies the same rule again after
                            // rotation.
                            if (!UBActivity.getTabMode() && UBActivity.isLandscape(activity) && CentralsSignIn.this.numButtons != 1) {
                                CentralsSignIn.this.vg.findViewById(R.id.iv).setVisibility(View.GONE);
                            }
                            for (int i = 0; i < actions.length(); i++) {
                                FrameLayout buttonLayout = (FrameLayout) layoutInflater.inflate(R.layout.centrals_sign_in_buttons_fl, null);
                                Button button = (Button) buttonLayout.findViewById(R.id.centrals_sign_in_b);
                                String title = actions.getJSONObject(i).getString("title");
                                button.setText(title);
                                // A title equal to "sign in", ignoring case, gets the first color,
                                // and every other title gets the second.
                                button.setBackgroundColor(Color.parseColor(title.equalsIgnoreCase("sign in") ? "#6aa96a" : "#362dab"));
                                // The URL is captured as a final local so each button's click
                                // listener opens its own action, with pl=an appended.
                                final String buttonUrl = actions.getJSONObject(i).getString("url") + "&pl=an";
                                Log.i("jjj", "CentralsSignIn button url: " + buttonUrl);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Each tap stacks a new sign-in web view as the top child;
                                        // overrideUrlHandler or dismissDialog later removes it.
                                        CentralsSignIn.this.awv = new SignInWebView(activity, buttonUrl, CentralsSignIn.this.overrideUrlHandler, 0, true);
                                        CentralsSignIn.this.addView(CentralsSignIn.this.awv.getView());
                                    }
                                });
                                buttonsLayout.addView(buttonLayout);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true marks the message as fully handled by this callback.
                return true;
            }
        }));
    }

    private ViewGroup vg;

    /**
     * Returns false without removing anything in tab mode or when no web view is showing.
     * Otherwise it pops the top child and shows the action bar again.
     */
    public boolean dismissDialog() {
        if (UBActivity.getTabMode() || this.awv == null) {
            return false;
        }
        removeViewAt(getChildCount() - 1);
        this.awv = null;
        this.activity.getSupportActionBar().show();
        return true;
    }

    @Override // android.view.View
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (!UBActivity.getTabMode() && UBActivity.isLandscape(this.activity) && this.numButtons != 1) {
            this.vg.findViewById(R.id.iv).setVisibility(View.GONE);
        } else {
            this.vg.findViewById(R.id.iv).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The web view first gets a chance to step back through its own history. If it can't, a second
     * child is taken as a stacked overlay and removed, so in onboarding mode, with only one child,
     * this returns false.
     */
    public boolean goBack() {
        AuthWebView authWebView = this.awv;
        if (authWebView == null || !authWebView.goBackInWebView()) {
            if (getChildCount() == 2) {
                removeViewAt(1);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * An index below zero or past the last value maps to none; for example, -1 returns none.
     */
    public static OnBoardingWebView.SignInFlag getSignInFlag(int index) {
        OnBoardingWebView.SignInFlag none = OnBoardingWebView.SignInFlag.none;
        return (index < 0 || index >= OnBoardingWebView.SignInFlag.values().length) ? none : OnBoardingWebView.SignInFlag.values()[index];
    }
}
