package com.quanetix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.utility.PropsLoader;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8's jobs from the preview screen, as the app reaches it: no key, unpaid start-up check. */
@RunWith(RobolectricTestRunner.class)
public class PreviewScreenTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PropsLoader props() {
        return PropsLoader.getProperties(app());
    }

    /** Runs the app until cond holds (replies of the server stand-in may be slow), at most 20 s. */
    static void until(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Host.idle(300);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** The app from its launch until the preview screen has its store buttons. */
    static MainActivity preview() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> a.findViewById(R.id.progress_wheel_rl) != null && a.findViewById(R.id.progress_wheel_rl).getVisibility() == View.GONE);
        return a;
    }

    static View click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        return v;
    }

    static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Before
    public void host() throws Exception {
        Host.prepare();
    }

    @Test
    public void previewPageWalksBackThenMainScreen() {
        props().setCreatorId("cqhlilpv");
        props().save(app());
        MainActivity a = preview();
        click(a, R.id.preview_b);
        WebView wv = web(a.getWindow().getDecorView());
        String url = shadowOf(wv).getLastLoadedUrl();
        assertEquals(Host.server.baseUrl() + "store/preview?cid=cqhlilpv&price=cqhlil.sub.annual|$49.99", url);
        shadowOf(wv).pushEntryToHistory(url);
        shadowOf(wv).pushEntryToHistory(url + "&page=2");
        a.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra(UBActivity.IntentExtraField.bypass_splash_screen.name()));
    }

    @Test
    public void previewKeyRefusedShowsError() {
        props().setProperty(PropsLoader.Property.inventory_id, "cqhlil-inv");
        props().save(app());
        MainActivity a = preview();
        View b = click(a, R.id.preview_b);
        assertFalse(b.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress_wheel_rl).getVisibility());
        until(b::isEnabled);
        assertEquals(View.GONE, a.findViewById(R.id.progress_wheel_rl).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: cqhlil-inv."));
        assertFalse(props().containsCustomerKey());
    }

    @Test
    public void restoreOpensSyncOrSaysNoConnection() {
        app().getApplicationInfo().metaData.putString("centrals_app", "true");
        props().setPreviewStatus(PropsLoader.PreviewStatus.post_initializing);
        props().save(app());
        MainActivity a = preview();
        assertEquals(View.GONE, a.findViewById(R.id.preview_b).getVisibility());
        click(a, R.id.restore_b);
        Intent sync = shadowOf(a).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        assertFalse(sync.getBooleanExtra(SyncActivity.LOGIN_MODE, true));
        shadowOf(app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(a, R.id.restore_b);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(Host.screenText(a).contains("No connection"));
    }

    static View button(Activity a, String text) {
        ViewGroup g = a.findViewById(R.id.in_app_actions_ll);
        for (int i = 0; i < g.getChildCount(); i++) {
            android.widget.Button b = g.getChildAt(i).findViewById(R.id.centrals_sign_in_b);
            if (b.getText().toString().equals(text)) return b;
        }
        throw new AssertionError(text);
    }

    /** A catalog page's link as RecordViewClient hands it on (its navigation handler). */
    static void navigate(WebView wv, String key, Object value) throws Exception {
        java.lang.reflect.Method m = com.quanetix.android.record.RecordViewClient.class.getDeclaredMethod("getHandler", com.quanetix.android.record.RecordViewClient.CallbackType.class);
        m.setAccessible(true);
        android.os.Handler h = (android.os.Handler) m.invoke(shadowOf(wv).getWebViewClient(), com.quanetix.android.record.RecordViewClient.CallbackType.navigation);
        android.os.Bundle data = new android.os.Bundle();
        if (value instanceof String) data.putString(key, (String) value); else data.putParcelable(key, (android.os.Parcelable) value);
        android.os.Message msg = h.obtainMessage();
        msg.setData(data);
        h.sendMessage(msg);
    }

    @Test
    public void catalogBuyLinkLaunchesPurchaseAndCancelRestarts() throws Exception {
        MainActivity a = preview();
        button(a, "Browse all titles").performClick();
        WebView wv = web(a.getWindow().getDecorView());
        String url = shadowOf(wv).getLastLoadedUrl();
        assertEquals(Host.server.baseUrl() + "store/catalog?cid=cqhlil&price=cqhlil.sub.annual|$49.99&price=cqhlil.sub.monthly|$6.99", url);
        View wheel = a.findViewById(R.id.progress_wheel_rl);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        assertEquals(View.GONE, wheel.getVisibility());
        shadowOf(wv).pushEntryToHistory(url);
        shadowOf(wv).pushEntryToHistory("iap-less page");
        a.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());

        navigate(wv, "WEB_LINK", "https://www.medapp.example/plans");
        Host.idle(300);
        assertEquals("https://www.medapp.example/plans", shadowOf(a).getNextStartedActivity().getDataString());

        com.quanetix.android.billing.InAppAction buy = new com.quanetix.android.billing.InAppAction(
                new org.json.JSONObject().put("type", "product"), "cqhlil.sub.annual", "", null, false);
        navigate(wv, "BUY_ACTION", buy);
        until(() -> shadowOf(a).getLastIntentSenderRequest() != null);
        assertEquals(1001, shadowOf(a).getLastIntentSenderRequest().requestCode);
        a.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeLaunchFailureShowsReasonAndCloses() {
        MainActivity a = preview();
        shadowOf(a).setThrowIntentSenderException(true);
        button(a, "Annual subscription $49.99").performClick();
        until(() -> Host.screenText(a).contains(a.getString(R.string.store_launch_fail_reason_2)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        Host.idle(300);
        assertTrue(a.isFinishing());
    }

    @Test
    public void iapBuyFromIndexOpensCatalog() throws Exception {
        MainActivity a = preview();
        com.quanetix.android.billing.InAppAction cat = new com.quanetix.android.billing.InAppAction(
                new org.json.JSONObject().put("type", "catalog").put("url", Host.server.baseUrl() + "store/catalog?cid=cqhlil"), "", "", null, false);
        a.onActivityResult(0, 1, new Intent().putExtra(UBActivity.IntentExtraField.iap_buy.name(), cat));
        assertEquals(Host.server.baseUrl() + "store/catalog?cid=cqhlil", shadowOf(web(a.getWindow().getDecorView())).getLastLoadedUrl());
    }

    static String get(String path) throws Exception {
        return com.quanetix.android.utility.PalmHelper.readUrl(null, Host.server.baseUrl() + path);
    }

    static boolean pageResult(WebView wv, String flow, String reply) throws Exception {
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "ubapp://" + flow + "?reply=" + java.net.URLEncoder.encode(reply, "UTF-8"));
    }

    @Test
    public void activationDialogClosesOnRefusalAndStoresAKey() throws Exception {
        props().setCustomerKey(app(), "K1");
        String activate = Host.server.baseUrl() + "apis/activate-account?akey=K1";
        props().setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, activate);
        props().setPreviewStatus(PropsLoader.PreviewStatus.inactive_key);
        props().save(app());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        WebView wv = web(d.getWindow().getDecorView());
        assertEquals(activate, shadowOf(wv).getLastLoadedUrl());
        assertTrue(pageResult(wv, "sign_in", get("apis/activate-account?akey=K1")));
        Host.idle(300);
        assertFalse(d.isShowing());
        assertEquals(PropsLoader.PreviewStatus.inactive_key, props().getPreviewStatus());

        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        pageResult(web(d.getWindow().getDecorView()), "sign_in", "{\"customer_key\":\"K2\",\"key_status\":\"active\"}");
        Host.idle(300);
        assertFalse(d.isShowing());
        assertEquals("K2", props().getCustomerKey());
        assertEquals(PropsLoader.PreviewStatus.active_key, props().getPreviewStatus());
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra(SyncActivity.PREVIEW_SYNCING, false));
    }

    @Test
    public void startupCheckShowsBillingErrors() {
        Host.billing.purchaseData.add("{\"productId\":\"cqhlil.sub.annual\",\"purchaseTime\":1,\"purchaseToken\":\"t\"}");
        Host.billing.signatures.add("sig");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> Host.screenText(a).contains(a.getString(R.string.query_purchase_fail_reason_3)));

        shadowOf(app()).declareActionUnbindable(stubs.PlayBillingStub.BIND_ACTION);
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> Host.screenText(b).contains(b.getString(R.string.query_purchase_fail_reason_1)));
    }

    @Test
    public void purchaseResultsFollowTheirRequestAndResultCodes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        java.util.List<String> got = new java.util.ArrayList<>();
        android.os.Handler h = new android.os.Handler(m -> got.add(m.what + "/" + m.arg2 + "/" + m.obj));
        Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "s");
        assertFalse(Billing.doActivityResult(a, 0, Activity.RESULT_OK, paid, h, h));
        assertFalse(Billing.doActivityResult(a, 1001, Activity.RESULT_OK, null, h, h));
        assertFalse(Billing.doActivityResult(a, 1001, Activity.RESULT_CANCELED, null, h, h));
        assertFalse(Billing.doActivityResult(a, 1001, Activity.RESULT_FIRST_USER, new Intent(), h, h));
        assertFalse(Billing.doActivityResult(a, 1001, 5, new Intent().putExtra("RESPONSE_CODE", 6), h, h));
        assertTrue(Billing.doActivityResult(a, 1001, Activity.RESULT_OK, paid, h, h));
        until(() -> got.size() == 4);
        assertEquals("0/0/null", got.get(0));
        assertEquals("2/1/null", got.get(1));
        assertEquals("2/5/" + a.getString(R.string.query_purchase_fail_reason_4) + " (result code: 5, response: 6)", got.get(2));
        assertTrue(got.get(3).startsWith("2/0/" + a.getString(R.string.query_purchase_fail_reason_3)));
    }
}
