/*
 * Exercises the store and sign-in paths that MainActivity reaches with no key and nothing paid,
 * plus the billing rules behind them. Static helpers set props and manifest meta-data, start the
 * activity, and poll with until, because replies from Host's server and billing service arrive on
 * other threads. web and button walk view trees to find WebViews and shown buttons, and link feeds
 * a URL to a WebView's client as a page would. Each test starts from Host.prepare, drives buttons,
 * page links and activity results, and then checks loaded URLs, started intents, toasts and stored
 * props.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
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
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The store, from the preview screen as the app reaches it (no key, unpaid), and its rules. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * The application's shared PropsLoader; tests write to it before starting an activity so that
	 * start-up reads those values.
	 */
	static PropsLoader props() {
		return PropsLoader.getProperties(RuntimeEnvironment.getApplication());
	}

	static void meta(String key, String value) {
		// Writes into the application's manifest meta-data bundle, which the app reads for
		// settings such as centrals_app and login_method.
		RuntimeEnvironment.getApplication().getApplicationInfo().metaData.putString(key, value);
	}

	/** Runs the app until cond holds; the stand-in's replies come on other threads. */
	static void until(BooleanSupplier cond) {
		// Polls for up to 20000 ms, idling 300 ms per step, then asserts once more, so a timeout
		// fails instead of passing silently.
		for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Host.idle(300);
		}
		assertTrue(cond.getAsBoolean());
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static MainActivity preview() {
		MainActivity a = start();
		// The preview is ready once the progress wheel exists and is hidden; before inflation
		// findViewById returns null, hence the null check.
		until(() -> a.findViewById(R.id.progress_wheel_rl) != null && !a.findViewById(R.id.progress_wheel_rl).isShown());
		return a;
	}

	static boolean listed(Activity a) {
		// The title list counts as showing only when cats_lv exists and is shown.
		return a.findViewById(R.id.cats_lv) != null && a.findViewById(R.id.cats_lv).isShown();
	}

	/** Content as a sync leaves it: key demo, title 101, donesyncing and the keysum. */
	static void content(PreviewStatus status) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		props().setCustomerKey(app, "demo");
		IndexTest.titles(app, 101);
		props().setPreviewStatus(status);
		props().setProperty(Property.donesyncing, "true");
		// The keysum is computed from the key demo and this device's ID, so the stored keysum
		// agrees with the stored key and device.
		props().setSyncKeysum(Profile.keysum("demo", UBActivity.getDeviceID(app)), app);
		props().save(app);
	}

	static boolean shows(Activity a, int stringId) {
		// Compares the resolved string, not its ID, against all the visible text.
		return Host.screenText(a).contains(a.getString(stringId));
	}

	/** The first WebView in a view, an activity's window or a dialog's. */
	static WebView web(Object o) {
		// Starts from the decor view of an activity or dialog, and otherwise treats o as a View.
		View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView()
				: o instanceof Dialog ? ((Dialog) o).getWindow().getDecorView() : (View) o;
		// Depth-first: children are searched before the view itself, so the first WebView in child
		// order is returned, or null if there is none.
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
		// Paths are joined onto the Host server's base URL, so expected URLs match the address
		// that server uses.
		return Host.server.baseUrl() + path;
	}

	/** The page goes to a link, e.g. ubapp://flow?reply=... (AuthWebView) or iap://db?product. */
	static boolean link(WebView wv, String url) {
		// Returns the client's shouldOverrideUrlLoading answer, which is true when the app handles
		// the link itself rather than loading it.
		return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
	}

	static boolean pageResult(WebView wv, String flow, String reply) throws Exception {
		return link(wv, "ubapp://" + flow + "?reply=" + URLEncoder.encode(reply, "UTF-8"));
	}

	static Intent started(Activity a, Class<?> c) {
		// Takes the next intent from the started-activity queue, so successive calls consume
		// intents in order. It fails if none is queued or the class differs.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static void back(WebView wv, Activity a, String... pages) {
		// Pushing history entries lets the WebView go back, so Back must call goBack exactly once
		// instead of leaving the activity.
		for (String p : pages) shadowOf(wv).pushEntryToHistory(p);
		a.onBackPressed();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
	}

	/** The shown button with this text. */
	static View button(View v, String text) {
		// Same depth-first walk as web, but a view matches only if it is a shown Button whose text
		// is exactly equal.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) return b;
		}
		return v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(text) ? v : null;
	}

	@Before
	public void host() throws Exception {
		Host.prepare();
	}

	@Test
	public void previewButton() throws Exception {
		// With inventory_id set, the preview request fails. The button disables under the progress
		// wheel, re-enables when the reply arrives, and a toast starts with Error and the
		// inventory id.
		props().setProperty(Property.inventory_id, "cqhlil-inv");
		MainActivity a = preview();
		View b = a.findViewById(R.id.preview_b);
		b.performClick();
		assertTrue(!b.isEnabled() && a.findViewById(R.id.progress_wheel_rl).isShown());
		until(b::isEnabled);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: cqhlil-inv."));

		// Once synced content exists, the preview button goes straight to the title list.
		content(PreviewStatus.post_initializing);
		MainActivity c = preview();
		c.findViewById(R.id.preview_b).performClick();
		until(() -> listed(c));

		// With a creator id set, preview loads the store page with that cid and the annual price.
		// Back first steps through web history; a second Back finishes and restarts MainActivity
		// with bypass_splash_screen.
		props().setCreatorId("cqhlilpv");
		MainActivity p = preview();
		p.findViewById(R.id.preview_b).performClick();
		WebView wv = web(p);
		assertEquals(url("store/preview?cid=cqhlilpv&price=cqhlil.sub.annual|$49.99"), loaded(wv));
		back(wv, p, loaded(wv), url("store/preview?cid=cqhlilpv&page=2"));
		p.onBackPressed();
		assertTrue(p.isFinishing());
		assertNotNull(started(p, MainActivity.class).getStringExtra(UBActivity.IntentExtraField.bypass_splash_screen.name()));
	}

	@Test
	public void restore() {
		// The centrals_app meta-data brings a restore button that opens SyncActivity outside login
		// mode. Without a network, the same button shows the no-connection message instead.
		meta("centrals_app", "true");
		props().setPreviewStatus(PreviewStatus.post_initializing);
		MainActivity a = preview();
		a.findViewById(R.id.restore_b).performClick();
		assertFalse(started(a, SyncActivity.class).getBooleanExtra(SyncActivity.LOGIN_MODE, true));
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		a.findViewById(R.id.restore_b).performClick();
		assertTrue(Host.screenText(a).contains("No connection"));
	}

	@Test
	public void logIn() throws Exception {
		MainActivity a = preview();
		a.findViewById(R.id.login_b).performClick();
		// The started intent is built into SyncActivity through a controller, which is kept for
		// the configuration change below.
		ActivityController<SyncActivity> c = Robolectric.buildActivity(SyncActivity.class, started(a, SyncActivity.class)).setup();
		SyncActivity s = c.get();
		ViewGroup csi = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		until(() -> Host.screenText(s).contains("Create Account"));
		View signIn = button(csi, "Sign In"), create = button(csi, "Create Account");
		// The exact ARGB background colours of both buttons are checked.
		assertEquals(0xff6aa96a, ((ColorDrawable) signIn.getBackground()).getColor());
		assertEquals(0xff362dab, ((ColorDrawable) create.getBackground()).getColor());
		signIn.performClick();
		// Sign In opens the page as the content's second child, and Back removes it without
		// finishing the activity.
		assertEquals(url("store/signin?flow=sign_in&pl=an"), loaded(web(csi.getChildAt(1))));
		s.onBackPressed();
		assertTrue(csi.getChildCount() == 1 && !s.isFinishing());

		// refusals: creating an account, the stand-in's sign-in reply, no message, no key
		String[] replies = { "{}", PalmHelper.readUrl(null, url("apis/signin")), "{}", "{\"status\":1}" };
		int[] says = { R.string.medl_create_acct_failure_message, 0, R.string.medl_sign_in_failure_message, R.string.medl_invalid_key_message };
		// Each pass opens a page and feeds it a reply. Pass 1 expects the message from the
		// server's own reply, and the others expect a string resource.
		for (int i = 0; i < 4; i++) {
			(i == 0 ? create : signIn).performClick();
			assertTrue(pageResult(web(csi.getChildAt(1)), i == 0 ? "create_account" : "sign_in", replies[i]));
			Host.idle(300);
			assertTrue(Host.screenText(s).contains(i == 1 ? "The user name or password is not recognised." : s.getString(says[i])));
		}
		// No refused reply leaves a page open or a customer key stored.
		assertTrue(csi.getChildCount() == 1 && !props().containsCustomerKey());
		// Landscape qualifiers plus a configuration change hide the iv image.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(s.getResources().getConfiguration());
		assertFalse(s.findViewById(R.id.iv).isShown());

		signIn.performClick();
		pageResult(web(csi.getChildAt(1)), "sign_in", "{\"status\":1,\"customer_key\":\"demo\"}"); // as a real server would answer
		Host.idle(300);
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("customer_key"))); // the reply's key stays out of the log
		// A reply carrying a key stores it with the sign_in flag and active_key status. The
		// activity then syncs and finishes with initial_syncing_done set.
		assertEquals("demo " + SignInFlag.sign_in + " " + PreviewStatus.active_key, props().getCustomerKey() + " " + props().getSignInFlag() + " " + props().getPreviewStatus());
		until(s::isFinishing); // the sync ran
		assertTrue(shadowOf(s).getResultIntent().getBooleanExtra(UBActivity.IntentExtraField.initial_syncing_done.name(), false));
	}

	@Test
	public void logInWithOnBoardingPage() {
		// The username_password login method makes start-up open SyncActivity on the onboarding
		// page, whose URL carries the package name and dk=46. A purchases link with no purchases
		// then shows a toast.
		meta("login_method", "username_password");
		MainActivity a = start();
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		SyncActivity s = Robolectric.buildActivity(SyncActivity.class, started(a, SyncActivity.class)).setup().get();
		WebView wv = web(s);
		assertEquals(url("apis/apponboard?bid=" + s.getPackageName() + "&pid=&dk=46"), loaded(wv));
		assertTrue(link(wv, "ubapp://purchases"));
		Host.idle(300);
		assertEquals("No purchases found", ShadowToast.getTextOfLatestToast());
	}

	/** The sku and type of the Play buy intent that the activity last started. */
	static String buyCall(Activity a) {
		// Unwraps the last IntentSender request into its PendingIntent and reads the saved
		// intent's extras; for example, sku cqhlil.sub.monthly with type subs gives
		// "cqhlil.sub.monthly subs".
		Intent i = shadowOf(((RoboIntentSender) shadowOf(a).getLastIntentSenderRequest().intentSender).getPendingIntent()).getSavedIntent();
		return i.getStringExtra("sku") + " " + i.getStringExtra("type");
	}

	@Test
	public void catalogAndItsBuyLink() {
		MainActivity a = preview();
		button(a.getWindow().getDecorView(), "Browse all titles").performClick();
		WebView wv = web(a);
		String page = loaded(wv);
		// The catalog URL lists every product as a price parameter, with the sku and the price
		// joined by a bar.
		assertEquals(url("store/catalog?cid=cqhlil&price=cqhlil.sub.annual|$49.99&price=cqhlil.sub.monthly|$6.99&price=cqhlil.addon.dosing|$19.99"), page);
		// The wheel stays up until the client's onPageFinished for that URL.
		assertTrue(a.findViewById(R.id.progress_wheel_rl).isShown());
		shadowOf(wv).getWebViewClient().onPageFinished(wv, page);
		assertFalse(a.findViewById(R.id.progress_wheel_rl).isShown());
		back(wv, a, page, page + "#plans");

		// Other https links go out as a started activity whose data is the link.
		link(wv, "https://www.medapp.example/plans");
		Host.idle(300);
		assertEquals("https://www.medapp.example/plans", shadowOf(a).getNextStartedActivity().getDataString());
		// each buy link reaches Play's buy call with its sku and the Play type of its inv_type
		link(wv, "iap://db?cqhlil.sub.monthly");
		until(() -> shadowOf(a).getLastIntentSenderRequest() != null);
		assertEquals("cqhlil.sub.monthly subs", buyCall(a));
		link(wv, "iap://db?cqhlil.addon.dosing");
		// The second buy waits for the latest request to carry the new sku, because the first
		// request is still recorded.
		until(() -> buyCall(a).startsWith("cqhlil.addon.dosing"));
		assertEquals("cqhlil.addon.dosing inapp", buyCall(a));
		assertEquals(1001, shadowOf(a).getLastIntentSenderRequest().requestCode);
		// A cancelled result for request 1001 finishes the activity and restarts MainActivity.
		a.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
		started(a, MainActivity.class);
	}

	@Test
	public void storeLaunchFailure() {
		MainActivity a = preview();
		// When starting the intent sender throws, the store_launch_fail_reason_2 dialog appears,
		// and dismissing it finishes the activity.
		shadowOf(a).setThrowIntentSenderException(true);
		button(a.getWindow().getDecorView(), "Annual subscription $49.99").performClick();
		until(() -> shows(a, R.string.store_launch_fail_reason_2));
		ShadowDialog.getLatestDialog().dismiss();
		Host.idle(300);
		assertTrue(a.isFinishing());
	}

	@Test
	public void purchaseBarAndIapBuy() throws Exception {
		content(PreviewStatus.active_key);
		MainActivity a = start();
		until(() -> listed(a));
		ListView lv = a.findViewById(R.id.cats_lv);
		// Opening the first title starts the index for a result; result code 1 with an iap_buy
		// action makes the main activity start a buy request.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Host.idle(300);
		InAppAction buy = new InAppAction(new JSONObject().put("type", "product"), "cqhlil.sub.annual", "", null, false);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 1, new Intent().putExtra("iap_buy", buy)); // the index's
		until(() -> shadowOf(a).getLastIntentSenderRequest() != null);

		a.findViewById(R.id.purchase_rl).performClick(); // the store's first action: the catalog
		Host.idle(300);
		// With a key stored, the catalog URL carries ck=demo right after the cid.
		assertTrue(loaded(web(a)).startsWith(url("store/catalog?cid=cqhlil&ck=demo")));
	}

	@Test
	public void activation() throws Exception {
		// An inactive key with an activation URL shows a dialog that loads that URL. Feeding back
		// the server's own reply closes the dialog and keeps the status inactive.
		props().setCustomerKey(RuntimeEnvironment.getApplication(), "K1");
		props().setProperty(Property.PRE_KEY_ACTIVATE_URL, url("apis/activate-account?akey=K1"));
		props().setPreviewStatus(PreviewStatus.inactive_key);
		start();
		Dialog d = ShadowDialog.getLatestDialog();
		pageResult(web(d), "sign_in", PalmHelper.readUrl(null, loaded(web(d)))); // the stand-in's refusal
		Host.idle(300);
		assertTrue(!d.isShowing() && props().getPreviewStatus() == PreviewStatus.inactive_key);

		MainActivity a = start();
		Dialog d2 = ShadowDialog.getLatestDialog();
		// A reply with a new key and active status stores K2, sets active_key and starts
		// SyncActivity for a preview sync.
		pageResult(web(d2), "sign_in", "{\"customer_key\":\"K2\",\"key_status\":\"active\"}");
		Host.idle(300);
		assertTrue(!d2.isShowing() && props().getCustomerKey().equals("K2") && props().getPreviewStatus() == PreviewStatus.active_key);
		assertTrue(started(a, SyncActivity.class).getBooleanExtra(SyncActivity.PREVIEW_SYNCING, false));
	}

	@Test
	public void startupPurchaseCheck() {
		// Host's billing service returns one purchase with a signature, and start-up shows
		// query_purchase_fail_reason_3. When the billing action cannot be bound, a second start
		// shows query_purchase_fail_reason_1 instead.
		Host.billing.purchaseData.add("{\"productId\":\"cqhlil.sub.annual\",\"purchaseTime\":1}");
		Host.billing.signatures.add("sig");
		MainActivity a = start();
		until(() -> shows(a, R.string.query_purchase_fail_reason_3));
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(stubs.PlayBillingStub.BIND_ACTION);
		MainActivity b = start();
		until(() -> shows(b, R.string.query_purchase_fail_reason_1));
	}

	@Test
	public void rules() {
		// Only create runs, so doActivityResult is called directly with one Handler for both
		// callbacks, recording what, arg2 and obj.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		List<String> got = new ArrayList<>();
		Handler h = new Handler(m -> got.add(m.what + "/" + m.arg2 + "/" + m.obj));
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "s");
		// Only the fourth call returns true: request 1001 with result -1 and both purchase extras.
		// Three messages arrive: what 2 with arg2 1 and no text, arg2 5 with reason 4 and both
		// codes, and arg2 0 starting with reason 3.
		assertEquals("false false false true", Billing.doActivityResult(a, 0, -1, paid, h, h) + " " + Billing.doActivityResult(a, 1001, 1, new Intent(), h, h)
				+ " " + Billing.doActivityResult(a, 1001, 5, new Intent().putExtra("RESPONSE_CODE", 6), h, h) + " " + Billing.doActivityResult(a, 1001, -1, paid, h, h));
		// The messages are posted, so the looper must run before the list is read.
		until(() -> got.size() == 3);
		assertEquals("[2/1/null, 2/5/" + a.getString(R.string.query_purchase_fail_reason_4) + " (result code: 5, response: 6)]", got.subList(0, 2).toString());
		assertTrue(got.get(2).startsWith("2/0/" + a.getString(R.string.query_purchase_fail_reason_3)));
	}
}
