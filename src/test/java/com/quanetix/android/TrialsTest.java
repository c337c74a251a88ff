package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.quanetix.android.billing.Subscription;
import com.quanetix.android.billing.Trials;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.sync.UpdateService;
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

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import stubs.Host;

import static com.quanetix.android.StoreTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9's jobs with the trial flavor switched on (the manifest's trial_enabled), and their rules. */
@RunWith(RobolectricTestRunner.class)
public class TrialsTest {

    final List<String> got = new ArrayList<>();
    final Handler h = new Handler(m -> got.add(m.what + "/" + m.arg1 + "/" + m.obj));

    @Before
    public void trialFlavor() throws Exception {
        Host.prepare();
        meta("trial_enabled", "true");
    }

    /** A subscription as the purchase service lists it. */
    static String sub(String prod, String status, String exp, int cat) {
        return "{\"subscription_status\":\"" + status + "\",\"expiration_date\":\"" + exp + "\",\"product_id\":\"" + prod
                + "\",\"inv_id\":\"cqhlil-" + cat + "\",\"drm_action\":\"NONE\",\"catcodes\":[" + cat + "]}";
    }

    static Subscription s(String status, String exp) throws Exception {
        return new Subscription(new JSONObject(sub("p", status, exp, 1)));
    }

    /** The reply a real purchase service would send. */
    static String reply(String... subs) {
        return "{\"customer_key\":\"TK\",\"key_status\":\"active\",\"subscriptions\":[" + String.join(",", subs) + "]}";
    }

    static Object call(Object on, String name, Object... args) throws Exception {
        for (Method m : Trials.class.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (m.getName().equals(name) && p.length == args.length && (p.length < 2 || p[1].isPrimitive() || p[1].isInstance(args[1]))) {
                m.setAccessible(true);
                return m.invoke(on, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
    }

    @Test
    public void firstStartShowsTrialScreenOrBillingError() {
        MainActivity a = preview();
        assertFalse(a.findViewById(R.id.preview_b).isShown() || a.findViewById(R.id.restore_b).isShown());
        assertTrue(a.findViewById(R.id.login_b).isShown());
        shadowOf(a.getApplication()).declareActionUnbindable(stubs.PlayBillingStub.BIND_ACTION);
        MainActivity b = start();
        until(() -> shows(b, R.string.query_purchase_fail_reason_1));
    }

    @Test
    public void subscriptionsAreKeptEncryptedAndForceSyncWhenChanged() throws Exception {
        MainActivity a = created();
        String a1 = sub("cqhlil.sub.annual", "TRIAL", "2999-01-01 00:00:00", 101), b1 = sub("cqhlil.sub.monthly", "LIVE", "2999-01-01", 102);
        Trials.getInstance(a).processGIAPSJSON(a, reply(a1, b1), h, null);
        assertEquals("TK", props().getCustomerKey());
        assertEquals(url("apis/activate-account?akey=TK"), props().getProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, ""));
        Properties kpro = new Properties();
        kpro.load(new FileInputStream(UBActivity.getAppDir(a) + "kpro"));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertTrue(kpro.getProperty("kpprop1") != null && ks.containsAlias("ubal-cqhlil-1"));

        Field f = Trials.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Trials next = Trials.getInstance(a);
        HashMap<?, ?> stored = (HashMap<?, ?>) call(next, "getCurrentTBs");
        assertEquals(new Subscription(new JSONObject(b1)).toString(), stored.get("cqhlil.sub.monthly").toString());
        assertEquals(2, stored.size());

        props().setPreviewStatus(PreviewStatus.syncing_done);
        next.processGIAPSJSON(a, reply(a1, b1), h, null);
        next.processGIAPSJSON(a, reply(a1.replace("TRIAL", "TRIAL_CANCELLED"), b1), h, null);
        next.processGIAPSJSON(a, "{}", h, null);
        next.processGIAPSJSON(a, "", h, null);
        Host.idle(300);
        assertEquals("0/1/" + reply(a1, b1), got.get(0));
        assertEquals("0/0/" + reply(a1, b1), got.get(1));
        assertTrue(got.get(2).startsWith("0/1/") && props().getPreviewStatus() == PreviewStatus.active_key);
        assertTrue(got.get(3).startsWith("2/0/" + a.getString(R.string.query_purchase_fail_reason_5)));
        assertEquals("2/0/" + a.getString(R.string.query_purchase_fail_reason_6), got.get(4));
    }

    @Test
    public void laterStartsRecheckTheStatus() {
        props().setCustomerKey(RuntimeEnvironment.getApplication(), "TK");
        props().setPreviewStatus(PreviewStatus.active_key);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        until(() -> a.findViewById(R.id.login_b) != null);
        c.pause().stop().restart().resume();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        started(a, SyncActivity.class);

        props().setPreviewStatus(PreviewStatus.inactive_key);
        c.pause().stop().restart().resume();
        until(() -> web(ShadowDialog.getLatestDialog()) != null);

        props().setPreviewStatus(PreviewStatus.syncing_done);
        props().setProperty(PropsLoader.Property.sign_in_flag, "" + SignInFlag.sign_in.ordinal());
        Host.billing.purchaseData.add("{\"productId\":\"cqhlil.sub.annual\",\"purchaseTime\":1}");
        Host.billing.signatures.add("sig");
        c.pause().stop().restart().resume();
        Host.idle(3000);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(shows(a, R.string.query_purchase_fail_reason_5));
    }

    @Test
    public void expiredTrialNoticeShowsOnceAndOpensCatalog() throws Exception {
        MainActivity a = preview();
        Trials.getInstance(a).processGIAPSJSON(a, reply(sub("cqhlil.sub.annual", "EXPIRED", "2020-01-01", 101)), null, null);
        a.showDialogIfAnythingIsExpired(a);
        until(() -> Host.screenText(a).contains("Your free trial of Pocket Drug Guide has ended."));
        ok();
        assertEquals(url("store/catalog?cid=cqhlil&ck=TK&price=cqhlil.sub.annual|$49.99"), loaded(web(a)));
        Object shown = ShadowDialog.getLatestDialog();
        a.showDialogIfAnythingIsExpired(a);
        Host.idle(1000);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineExpiredTrialIsDeleted() throws Exception {
        MainActivity a = created();
        Trials t = Trials.getInstance(a);
        t.processGIAPSJSON(a, reply(sub("cqhlil.sub.annual", "TRIAL", "2020-01-01 00:00:00", 101)), null, null);
        UpdateService.writeTitleDB(UBActivity.getDataDir(a), new String(Files.readAllBytes(new File(Host.server.data, "titles/101.json").toPath())));
        CategoriesDB.resetInstance();
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        t.processTrialStatus(a, h, null);
        Host.idle(300);
        assertEquals("2/0/" + a.getString(R.string.query_purchase_fail_reason_6), got.get(0));

        UBActivity.showTrialDeletionDialog(a, a.getString(R.string.query_purchase_fail_reason_6));
        ok();
        assertFalse(new File(UBActivity.getDataDir(a), "101.db").exists());
        assertTrue(a.isFinishing());
        started(a, MainActivity.class);
    }

    @Test
    public void purchaseInTrialModeGoesThroughTrials() {
        MainActivity a = preview();
        a.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "s"));
        until(() -> web(ShadowDialog.getLatestDialog()) != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(props().containsCustomerKey());
    }

    @Test
    public void trialRules() throws Exception {
        Trials t = Trials.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(new Date(115, 8, 8, 19, 53, 12).getTime() / 1000, ((Date) call(null, "strToDate", "2015-09-08 19:53:12")).getTime() / 1000);
        assertEquals(new Date(115, 8, 8).getTime() / 1000, ((Date) call(null, "strToDate", "2015-09-08")).getTime() / 1000);
        assertNull(call(null, "strToDate", "x-09-08"));

        Subscription past = s("TRIAL", "2020-01-01 00:00:00"), future = s("TRIAL", "2999-01-01 00:00:00");
        assertEquals("true false false true true false", call(t, "isExpired", past, true) + " " + call(t, "isExpired", past, false)
                + " " + call(t, "isExpired", future, true) + " " + call(t, "isExpired", s("TRIAL_CANCELLED", "2999-01-01"), false)
                + " " + call(t, "isExpired", s("EXPIRED", "2999-01-01"), false) + " " + call(t, "isExpired", s("LIVE", "2020-01-01"), true));

        HashMap<String, Subscription> local = new HashMap<>(), server = new HashMap<>();
        local.put("p", future);
        server.put("p", past); // another date: only ...Plus sees it
        assertEquals("false true false", call(t, "compareLocalWithServer", server, local) + " "
                + call(t, "compareLocalWithServerPlus", server, local) + " " + call(t, "compareLocalWithServerPlus", local, local));
        server.put("p", s("LIVE", "2999-01-01 00:00:00"));
        assertEquals(true, call(t, "compareLocalWithServer", server, local));
        server.put("p", future);
        server.put("q", future);
        assertEquals("true true", call(t, "compareLocalWithServer", server, local) + " " + call(t, "compareLocalWithServer", local, server));

        call(t, "encryptAllSubs", RuntimeEnvironment.getApplication(), "[" + sub("a", "EXPIRED", "2020-01-01", 1) + "," + sub("b", "TRIAL_CANCELLED", "2020-01-01", 2) + "]", null);
        ArrayList<String> prods = new ArrayList<>(), invs = new ArrayList<>();
        t.getExpiredSubs(prods, invs);
        assertEquals(1, invs.size());
        assertEquals(prods.get(0).equals("a") ? "cqhlil-1" : "cqhlil-2", invs.get(0));
    }
}
