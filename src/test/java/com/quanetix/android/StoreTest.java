package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.PreviewStatus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8's jobs from the preview screen as the app reaches it (no key, unpaid), and their rules. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    static PropsLoader props() {
        return PropsLoader.getProperties(RuntimeEnvironment.getApplication());
    }

    static void meta(String key, String value) {
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData.putString(key, value);
    }

    /** Runs the app until cond holds; the stand-in's replies come on other threads. */
    static void until(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Host.idle(300);
        }
        assertTrue(cond.getAsBoolean());
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity created() {
        return Robolectric.buildActivity(MainActivity.class).create().get();
    }

    /** From the launch until the preview screen has its store buttons. */
    static MainActivity preview() {
        MainActivity a = start();
        until(() -> a.findViewById(R.id.progress_wheel_rl) != null && !a.findViewById(R.id.progress_wheel_rl).isShown());
        return a;
    }

    static boolean shows(Activity a, int stringId) {
        return Host.screenText(a).contains(a.getString(stringId));
    }

    /** The first WebView in a view, an activity's window or a dialog's. */
    static WebView web(Object o) {
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView()
                : o instanceof Dialog ? ((Dialog) o).getWindow().getDecorView() : (View) o;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    static String loaded(WebView wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    static String url(String path) {
        return Host.server.baseUrl() + path;
    }

    /** The page ends its flow by going to ubapp://flow?reply=... (AuthWebView). */
    static boolean pageResult(WebView wv, String flow, String reply) throws Exception {
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "ubapp://" + flow + "?reply=" + URLEncoder.encode(reply, "UTF-8"));
    }

    static Intent started(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static void back(WebView wv, Activity a, String... pages) {
        for (String p : pages) shadowOf(wv).pushEntryToHistory(p);
        a.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
    }

    @Before
    public void host() throws Exception {
        Host.prepare();
    }

    @Test
    public void previewPageThenBackToMainScreen() {
        props().setCreatorId("cqhlilpv");
        MainActivity a = preview();
        a.findViewById(R.id.preview_b).performClick();
        WebView wv = web(a);
        assertEquals(url("store/preview?cid=cqhlilpv&price=cqhlil.sub.annual|$49.99"), loaded(wv));
        back(wv, a, loaded(wv), url("store/preview?cid=cqhlilpv&page=2"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNotNull(started(a, MainActivity.class).getStringExtra(UBActivity.IntentExtraField.bypass_splash_screen.name()));
    }

    @Test
    public void previewKeyIsRefused() {
        props().setProperty(PropsLoader.Property.inventory_id, "cqhlil-inv");
        MainActivity a = preview();
        View b = a.findViewById(R.id.preview_b);
        b.performClick();
        assertTrue(!b.isEnabled() && a.findViewById(R.id.progress_wheel_rl).isShown());
        until(b::isEnabled);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: cqhlil-inv."));
    }

    @Test
    public void restoreOpensSyncOrSaysNoConnection() {
        meta("centrals_app", "true");
        props().setPreviewStatus(PreviewStatus.post_initializing);
        MainActivity a = preview();
        a.findViewById(R.id.restore_b).performClick();
        assertFalse(started(a, SyncActivity.class).getBooleanExtra(SyncActivity.LOGIN_MODE, true));
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a.findViewById(R.id.restore_b).performClick();
        assertTrue(Host.screenText(a).contains("No connection"));
    }

    static View button(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView b = g.getChildAt(i).findViewById(R.id.centrals_sign_in_b);
            if (b.getText().toString().equals(text)) return b;
        }
        throw new AssertionError(text);
    }

    /** A catalog link as RecordViewClient hands it on to its navigation handler. */
    static void navigate(WebView wv, String key, Object value) throws Exception {
        Method m = RecordViewClient.class.getDeclaredMethod("getHandler", RecordViewClient.CallbackType.class);
        m.setAccessible(true);
        Handler h = (Handler) m.invoke(shadowOf(wv).getWebViewClient(), RecordViewClient.CallbackType.navigation);
        Message msg = h.obtainMessage();
        if (value instanceof String) msg.getData().putString(key, (String) value);
        else msg.getData().putParcelable(key, (InAppAction) value);
        h.sendMessage(msg);
    }

    @Test
    public void catalogBuyLinkLaunchesPurchaseAndCancelRestarts() throws Exception {
        MainActivity a = preview();
        button(a.findViewById(R.id.in_app_actions_ll), "Browse all titles").performClick();
        WebView wv = web(a);
        String page = loaded(wv);
        assertEquals(url("store/catalog?cid=cqhlil&price=cqhlil.sub.annual|$49.99&price=cqhlil.sub.monthly|$6.99"), page);
        assertTrue(a.findViewById(R.id.progress_wheel_rl).isShown());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, page);
        assertFalse(a.findViewById(R.id.progress_wheel_rl).isShown());
        back(wv, a, page, page + "#plans");

        navigate(wv, "WEB_LINK", "https://www.medapp.example/plans");
        Host.idle(300);
        assertEquals("https://www.medapp.example/plans", shadowOf(a).getNextStartedActivity().getDataString());
        navigate(wv, "BUY_ACTION", new InAppAction(new JSONObject().put("type", "product"), "cqhlil.sub.annual", "", null, false));
        until(() -> shadowOf(a).getLastIntentSenderRequest() != null);
        assertEquals(1001, shadowOf(a).getLastIntentSenderRequest().requestCode);
        a.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        started(a, MainActivity.class);
    }

    @Test
    public void storeLaunchFailureShowsReasonAndCloses() {
        MainActivity a = preview();
        shadowOf(a).setThrowIntentSenderException(true);
        button(a.findViewById(R.id.in_app_actions_ll), "Annual subscription $49.99").performClick();
        until(() -> shows(a, R.string.store_launch_fail_reason_2));
        ShadowDialog.getLatestDialog().dismiss();
        Host.idle(300);
        assertTrue(a.isFinishing());
    }

    @Test
    public void iapBuyFromIndexGoesThroughProcessInAppAction() throws Exception {
        MainActivity a = preview();
        InAppAction cat = new InAppAction(new JSONObject().put("type", "catalog").put("url", url("store/catalog")), "", "", null, false);
        a.onActivityResult(0, 1, new Intent().putExtra(UBActivity.IntentExtraField.iap_buy.name(), cat));
        assertEquals(url("store/catalog"), loaded(web(a)));
    }

    @Test
    public void activationDialogClosesWhateverTheReply() throws Exception {
        props().setCustomerKey(RuntimeEnvironment.getApplication(), "K1");
        props().setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, url("apis/activate-account?akey=K1"));
        props().setPreviewStatus(PreviewStatus.inactive_key);
        start();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(pageResult(web(d), "sign_in", PalmHelper.readUrl(null, loaded(web(d))))); // the stand-in's refusal
        Host.idle(300);
        assertFalse(d.isShowing());
        assertEquals(PreviewStatus.inactive_key, props().getPreviewStatus());

        MainActivity a = start();
        Dialog d2 = ShadowDialog.getLatestDialog();
        pageResult(web(d2), "sign_in", "{\"customer_key\":\"K2\",\"key_status\":\"active\"}");
        Host.idle(300);
        assertFalse(d2.isShowing());
        assertEquals("K2", props().getCustomerKey());
        assertEquals(PreviewStatus.active_key, props().getPreviewStatus());
        assertTrue(started(a, SyncActivity.class).getBooleanExtra(SyncActivity.PREVIEW_SYNCING, false));
    }

    @Test
    public void startupCheckShowsBillingErrors() {
        Host.billing.purchaseData.add("{\"productId\":\"cqhlil.sub.annual\",\"purchaseTime\":1}");
        Host.billing.signatures.add("sig");
        MainActivity a = start();
        until(() -> shows(a, R.string.query_purchase_fail_reason_3));
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(stubs.PlayBillingStub.BIND_ACTION);
        MainActivity b = start();
        until(() -> shows(b, R.string.query_purchase_fail_reason_1));
    }

    @Test
    public void purchaseResultsFollowTheirRequestAndResultCodes() {
        MainActivity a = created();
        List<String> got = new ArrayList<>();
        Handler h = new Handler(m -> got.add(m.what + "/" + m.arg2 + "/" + m.obj));
        Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "s");
        assertFalse(Billing.doActivityResult(a, 0, Activity.RESULT_OK, paid, h, h));
        assertFalse(Billing.doActivityResult(a, 1001, Activity.RESULT_OK, null, h, h));
        assertFalse(Billing.doActivityResult(a, 1001, Activity.RESULT_CANCELED, null, h, h));
        assertFalse(Billing.doActivityResult(a, 1001, Activity.RESULT_FIRST_USER, new Intent(), h, h));
        assertFalse(Billing.doActivityResult(a, 1001, 5, new Intent().putExtra("RESPONSE_CODE", 6), h, h));
        assertTrue(Billing.doActivityResult(a, 1001, Activity.RESULT_OK, paid, h, h));
        until(() -> got.size() == 4);
        assertEquals("[0/0/null, 2/1/null, 2/5/" + a.getString(R.string.query_purchase_fail_reason_4) + " (result code: 5, response: 6)]", got.subList(0, 3).toString());
        assertTrue(got.get(3).startsWith("2/0/" + a.getString(R.string.query_purchase_fail_reason_3)));
    }

    static String signInReply(String flow) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("flow", flow);
        return HttpConnectivity.httpPost(url("apis/signin"), form);
    }

    @Test
    public void logInShowsAppInitButtonsAndTheirSignInPages() throws Exception {
        MainActivity a = preview();
        a.findViewById(R.id.login_b).performClick();
        ActivityController<SyncActivity> c = Robolectric.buildActivity(SyncActivity.class, started(a, SyncActivity.class)).setup();
        SyncActivity s = c.get();
        ViewGroup buttons = s.findViewById(R.id.centrals_button_group_ll);
        until(() -> buttons.getChildCount() == 2);
        View signIn = button(buttons, "Sign In"), create = button(buttons, "Create Account");
        assertEquals(0xff6aa96a, ((ColorDrawable) signIn.getBackground()).getColor());
        assertEquals(0xff362dab, ((ColorDrawable) create.getBackground()).getColor());
        ViewGroup csi = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);

        signIn.performClick();
        assertEquals(url("store/signin?flow=sign_in&pl=an"), loaded(web(csi.getChildAt(1))));
        s.onBackPressed();
        assertTrue(csi.getChildCount() == 1 && !s.isFinishing());
        create.performClick();
        assertTrue(pageResult(web(csi.getChildAt(1)), "create_account", signInReply("create_account")));
        Host.idle(300);
        assertTrue(shows(s, R.string.medl_create_acct_failure_message));
        signIn.performClick();
        pageResult(web(csi.getChildAt(1)), "sign_in", signInReply("sign_in"));
        Host.idle(300);
        assertTrue(Host.screenText(s).contains("The user name or password is not recognised."));
        assertTrue(csi.getChildCount() == 1 && !props().containsCustomerKey());

        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(s.getResources().getConfiguration());
        assertFalse(s.findViewById(R.id.iv).isShown());
    }

    @Test
    public void onBoardingPageForUsernamePasswordApps() {
        meta("login_method", "username_password");
        MainActivity a = start();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        SyncActivity s = Robolectric.buildActivity(SyncActivity.class, started(a, SyncActivity.class)).setup().get();
        WebView wv = web(s);
        assertEquals(url("apis/apponboard?bid=" + s.getPackageName() + "&pid=&dk=46"), loaded(wv));
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "ubapp://purchases"));
        Host.idle(300);
        assertEquals("No purchases found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRepliesAreHandledAsCentralsSignInSays() throws Exception {
        SyncActivity s = Robolectric.buildActivity(SyncActivity.class).get();
        boolean[] signedIn = {false};
        CentralsSignIn csi = new CentralsSignIn(s, new Handler(m -> signedIn[0] = true), false);
        Field f = CentralsSignIn.class.getDeclaredField("overrideUrlHandler");
        f.setAccessible(true);
        Handler h = (Handler) f.get(csi);
        String[] replies = {"{\"status\":0}", "{\"status\":1}"};
        int[] messages = {R.string.medl_sign_in_failure_message, R.string.medl_invalid_key_message};
        for (int i = 0; i < 2; i++) {
            csi.addView(new View(s));
            h.sendMessage(h.obtainMessage(0, 0, 1, replies[i]));
            Host.idle(200);
            assertTrue(shows(s, messages[i]));
        }
        csi.addView(new View(s));
        h.sendMessage(h.obtainMessage(0, 0, SignInFlag.previewing.ordinal(), "{\"status\":1,\"customer_key\":\"K9\"}"));
        Host.idle(200);
        assertTrue(signedIn[0] && props().getCustomerKey().equals("K9"));
        assertEquals(SignInFlag.previewing, props().getSignInFlag());
        assertEquals(PreviewStatus.active_key, props().getPreviewStatus());
        assertEquals(SignInFlag.none, CentralsSignIn.getSignInFlag(-1));
        assertEquals(SignInFlag.previewing, CentralsSignIn.getSignInFlag(2));
        assertEquals(SignInFlag.none, CentralsSignIn.getSignInFlag(3));
    }
}
