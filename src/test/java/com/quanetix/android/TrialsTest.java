/*
 * Robolectric tests of Trials with the trial_enabled meta-data set, using StoreTest's static
 * helpers to start screens, wait and read dialogs. sub, reply and stored build purchase-service
 * JSON and store it the way the app does; call reaches Trials' private methods by reflection, and
 * ok confirms a dialog. The tests cover the first start, subscriptions kept across a restart and
 * the result codes of processGIAPSJSON, later starts by preview status, the expired-trial notice,
 * deletion of a lapsed trial's title, a purchase in trial mode, and the expiry and compare rules.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.quanetix.android.billing.Subscription;
import com.quanetix.android.billing.Trials;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.utility.PropsLoader.PreviewStatus;
import com.quanetix.android.utility.PropsLoader.Property;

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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.Host;

import static com.quanetix.android.StoreTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Trials, with the trial flavor switched on (the manifest's trial_enabled), and their rules. */
@RunWith(RobolectricTestRunner.class)
public class TrialsTest {

	@Before
	public void trialFlavor() throws Exception {
		Host.prepare();
		meta("trial_enabled", "true");
	}

	/** A subscription as the purchase service lists it. */
	static String sub(String prod, String status, String exp, int cat) {
		// The category code goes into both inv_id and catcodes, so one argument ties the
		// subscription to one title.
		return "{\"subscription_status\":\"" + status + "\",\"expiration_date\":\"" + exp + "\",\"product_id\":\"" + prod
				+ "\",\"inv_id\":\"cqhlil-" + cat + "\",\"drm_action\":\"NONE\",\"catcodes\":[" + cat + "]}";
	}

	static Subscription s(String status, String exp) throws Exception {
		return new Subscription(new JSONObject(sub("p", status, exp, 1)));
	}

	/** The reply a real purchase service would send. */
	static String reply(String... subs) {
		return "{\"customer_key\":\"demo\",\"key_status\":\"active\",\"subscriptions\":[" + String.join(",", subs) + "]}";
	}

	/** Subscriptions stored as the app stores a purchase service reply. */
	static UBActivity stored(String subs) {
		// The activity is only built, with no lifecycle run, since Trials just needs it as a
		// context; a null handler means nothing is posted.
		UBActivity a = Robolectric.buildActivity(SyncActivity.class).get();
		Trials.getInstance(a).processGIAPSJSON(a, reply(subs), null, null);
		return a;
	}

	/** Calls Trials' private method of that name. */
	static Object call(Object on, String name, Object... args) throws Exception {
		// Methods are matched by name only, so the arguments must fit the first method of that
		// name that getDeclaredMethods returns; if no method has the name, NoSuchMethodException
		// is thrown.
		for (Method m : Trials.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(on, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static AlertDialog ok(AlertDialog d) {
		// The click is followed by an idle so the button's action has run before the caller reads
		// the dialog.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(300);
		return d;
	}

	@Test
	public void firstTrialStart() {
		MainActivity a = preview();
		// On the preview screen only the sign-in button shows.
		assertFalse(a.findViewById(R.id.preview_b).isShown() || a.findViewById(R.id.restore_b).isShown());
		assertTrue(a.findViewById(R.id.login_b).isShown());
		// With the billing service unbindable, the next start cannot query purchases and shows
		// fail reason 1.
		shadowOf(a.getApplication()).declareActionUnbindable(stubs.PlayBillingStub.BIND_ACTION);
		MainActivity b = start();
		until(() -> shows(b, R.string.query_purchase_fail_reason_1));
	}

	@Test
	public void subscriptionsKept() throws Exception {
		String a1 = sub("cqhlil.sub.annual", "TRIAL", "2999-01-01 00:00:00", 101), b1 = sub("cqhlil.sub.monthly", "LIVE", "2999-01-01", 102);
		UBActivity a = stored(a1 + "," + b1);
		// Storing the reply also stores the account activation URL for its customer key.
		assertEquals(url("apis/activate-account?akey=demo"), props().getProperty(Property.PRE_KEY_ACTIVATE_URL, ""));
		Field f = Trials.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Clearing the static instance makes getInstance build a new Trials that reads what was
		// stored, as a fresh app start would.
		f.set(null, null);
		Trials next = Trials.getInstance(a); // the next start decrypts kpro's chunks
		HashMap<?, ?> kept = (HashMap<?, ?>) call(next, "getCurrentTBs");
		// Both subscriptions are kept, and the monthly one equals b1 parsed again; toString and
		// size are joined into one string so a single assertEquals checks both.
		assertEquals(new Subscription(new JSONObject(b1)) + " 2", kept.get("cqhlil.sub.monthly") + " " + kept.size());

		List<String> got = new ArrayList<>();
		// Each message is recorded as what/arg1/obj in arrival order, one per reply below.
		Handler h = new Handler(m -> got.add(m.what + "/" + m.arg1 + "/" + m.obj));
		props().setPreviewStatus(PreviewStatus.syncing_done);
		// The four replies are: the stored set unchanged, the trial turned TRIAL_CANCELLED, an
		// object with no fields, and an empty string.
		for (String r : new String[] { reply(a1, b1), reply(a1.replace("TRIAL", "TRIAL_CANCELLED"), b1), "{}", "" }) {
			next.processGIAPSJSON(a, r, h, null);
		}
		Host.idle(300);
		assertEquals("0/0/" + reply(a1, b1), got.get(0));
		// A changed set gives arg1 1 and moves the preview status from syncing_done to active_key.
		assertTrue(got.get(1).startsWith("0/1/") && props().getPreviewStatus() == PreviewStatus.active_key);
		// The empty object gives what 2 with fail reason 5, and the empty string gives what 2 with
		// fail reason 6.
		assertTrue(got.get(2).startsWith("2/0/" + a.getString(R.string.query_purchase_fail_reason_5)));
		assertEquals("2/0/" + a.getString(R.string.query_purchase_fail_reason_6), got.get(3));
	}

	@Test
	public void laterStarts() throws Exception {
		props().setCustomerKey(RuntimeEnvironment.getApplication(), "demo");
		props().setPreviewStatus(PreviewStatus.inactive_key);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		until(() -> a.findViewById(R.id.login_b) != null);
		// An inactive key shows a web dialog when the activity comes back.
		c.pause().stop().restart().resume();
		until(() -> web(ShadowDialog.getLatestDialog()) != null);

		props().setPreviewStatus(PreviewStatus.active_key);
		// With an active key, the restart starts the sync for a result, and running it leaves the
		// status at syncing_done.
		c.pause().stop().restart().resume();
		until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Host.runStarted(a, 4000); // the sync
		assertEquals(PreviewStatus.syncing_done, props().getPreviewStatus());
		ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).setup();
		until(() -> listed(c2.get()));

		props().setProperty(Property.sign_in_flag, "" + SignInFlag.sign_in.ordinal());
		// A purchase and its signature are queued in the billing service while the sign_in flag is
		// stored.
		Host.billing.purchaseData.add("{\"productId\":\"cqhlil.sub.annual\",\"purchaseTime\":1}");
		Host.billing.signatures.add("sig");
		c2.pause().stop().restart().resume();
		Host.idle(3000);
		assertFalse(shows(c2.get(), R.string.query_purchase_fail_reason_5)); // no check
	}

	@Test
	public void expiredTrialNotice() throws Exception {
		content(PreviewStatus.syncing_done);
		// The stored subscription is an expired annual trial of title 101.
		stored(sub("cqhlil.sub.annual", "EXPIRED", "2020-01-01", 101));
		props().setPreviewStatus(PreviewStatus.syncing_done);
		props().setProperty(Property.first_sync_started, "true");
		MainActivity a = start();
		until(() -> listed(a));
		a.onRefresh(); // CatsView's sync, then its download, each end with the notice's trigger
		until(() -> shows(a, R.string.notice));
		Host.idle(4000);
		// The sync and the download both trigger the notice, but only one dialog is shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog d = ok((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("Your free trial of Pocket Drug Guide has ended. Subscribe to keep reading.", shadowOf(d).getMessage());
		// Confirming the notice loads the store catalog, with the annual product's price, for this
		// customer key.
		assertEquals(url("store/catalog?cid=cqhlil&ck=demo&price=cqhlil.sub.annual|$49.99"), loaded(web(a)));
	}

	@Test
	public void trialDeletion() throws Exception {
		content(PreviewStatus.syncing_done);
		// A TRIAL whose date has passed, with no active network, makes the start delete the title.
		stored(sub("cqhlil.sub.annual", "TRIAL", "2020-01-01 00:00:00", 101));
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MainActivity a = start();
		until(() -> !ShadowDialog.getShownDialogs().isEmpty());
		AlertDialog d = ok((AlertDialog) ShadowDialog.getShownDialogs().get(0));
		assertEquals(a.getString(R.string.query_purchase_fail_reason_6), shadowOf(d).getMessage());
		assertFalse(new File(UBActivity.getDataDir(a), "101.db").exists());
		// Title 101's database file is removed, and the screen finishes and restarts MainActivity.
		assertTrue(a.isFinishing());
		started(a, MainActivity.class);
	}

	@Test
	public void purchaseInTrialMode() {
		MainActivity a = preview();
		// Request code 1001 carries purchase data and a signature back, as a store purchase would.
		a.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "s"));
		until(() -> web(ShadowDialog.getLatestDialog()) != null && ShadowDialog.getLatestDialog().isShowing());
		// In trial mode a purchase opens a web dialog and stores no customer key.
		assertFalse(props().containsCustomerKey());
	}

	@Test
	public void rules() throws Exception {
		Trials t = Trials.getInstance(RuntimeEnvironment.getApplication());
		Subscription past = s("TRIAL", "2020-01-01 00:00:00"), future = s("TRIAL", "2999-01-01 00:00:00"); // strToDate reads both forms
		// Read left to right: a past TRIAL is expired with true and not with false, a future TRIAL
		// is not expired, TRIAL_CANCELLED and EXPIRED count as expired whatever the date, and LIVE
		// is not expired even with a past date and true.
		assertEquals("true false false true true false", call(t, "isExpired", past, true) + " " + call(t, "isExpired", past, false)
				+ " " + call(t, "isExpired", future, true) + " " + call(t, "isExpired", s("TRIAL_CANCELLED", "2999-01-01"), false)
				+ " " + call(t, "isExpired", s("EXPIRED", "2999-01-01"), false) + " " + call(t, "isExpired", s("LIVE", "2020-01-01"), true));

		HashMap<String, Subscription> local = new HashMap<>(), server = new HashMap<>();
		local.put("p", future);
		server.put("p", past); // another date: only ...Plus sees it
		// A change of date alone is false for compareLocalWithServer and true for
		// compareLocalWithServerPlus, and Plus gives false for identical maps.
		assertEquals("false true false", call(t, "compareLocalWithServer", server, local) + " "
				+ call(t, "compareLocalWithServerPlus", server, local) + " " + call(t, "compareLocalWithServerPlus", local, local));
		server.put("p", future);
		server.put("q", future); // one more on the server, or one dropped
		// A key present on one side only gives true in either argument order.
		assertEquals("true true", call(t, "compareLocalWithServer", server, local) + " " + call(t, "compareLocalWithServer", local, server));
	}
}
