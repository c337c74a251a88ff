/*
 * Robolectric tests of Billing.getInAppActions against a ContentServer that serves a store.json,
 * with each test's creator id paired with the array of that name. fetch builds a UBActivity,
 * stores the creator id and waits for the one message the call sends. Each message gives a result
 * code in arg1 and an ACTION_LIST of InAppAction. The tests check code 1 when the store cannot be
 * reached, code 2 when billing cannot bind or a product has no price, and code 0 with the price
 * URLs when every product is priced.
 */
package com.quanetix.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.ContentServer;
import stubs.Host;
import stubs.PlayBillingStub;

/** Billing.getInAppActions: the store's reply priced through the billing service, and its result codes. */
@RunWith(RobolectricTestRunner.class)
public class InAppActionsTest {
	private ContentServer store;

	@Before
	public void host() throws Exception {
		Host.prepare();
	}

	@After
	public void stopStore() {
		// Each test that starts its own store stops it, so no server is left from one test to the
		// next.
		if (store != null) store.stop();
	}

	/** Runs getInAppActions for the given creator id and returns its one message. */
	private Message fetch(String creatorId) throws Exception {
		UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
		// The main looper is drained so the activity's startup work ends before the creator id is
		// set.
		shadowOf(Looper.getMainLooper()).idle();
		if (creatorId != null) {
			PropsLoader.getProperties(a).setCreatorId(creatorId);
		}
		final Message[] got = new Message[1];
		Billing.getInAppActions(a, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Message.obtain copies the message because Android recycles the original once
				// dispatch returns.
				got[0] = Message.obtain(msg);
				return false;
			}
		}));
		// The main looper is idled every 20 ms for up to 10 s; if no message arrives in that time,
		// null is returned.
		for (long end = System.currentTimeMillis() + 10000; got[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got[0];
	}

	private static ArrayList<InAppAction> actions(Message m) {
		return m.getData().getParcelableArrayList("ACTION_LIST");
	}

	@Test
	public void storeDownOrNoBilling() throws Exception {
		// The server is started and at once stopped, so the store request gets no answer: code 1
		// with no actions.
		ContentServer.start(Host.server.data).stop();
		Message m = fetch(null);
		assertEquals(1, m.arg1);
		assertEquals(0, actions(m).size());

		// A fresh Host comes first, then the billing service is made unbindable, which gives code
		// 2 with no actions.
		Host.prepare();
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayBillingStub.BIND_ACTION);
		m = fetch(null);
		assertEquals(2, m.arg1);
		assertEquals(0, actions(m).size());
	}

	@Test
	public void pricingBranches() throws Exception {
		File data = Files.createTempDirectory("store").toFile();
		Files.write(new File(data, "store.json").toPath(), ("{"
				+ "\"list\": [{\"type\": \"catalog\", \"title\": \"All\", \"url\": \"http://s/c\", \"android-product-list\": ["
				+ "  {\"product_id\": \"cqhlil.sub.annual\", \"inv_type\": \"INAPPSUB\"},"
				+ "  {\"product_id\": \"cqhlil.addon.dosing\", \"inv_type\": \"INAPP\"}]}],"
				+ "\"ids\": [{\"type\": \"catalog\", \"title\": \"All\", \"url\": \"http://s/c\", \"inv_type\": \"INAPPSUB\","
				+ "  \"product_id\": [\"cqhlil.sub.monthly\", \"none.a\"]}],"
				+ "\"gap\": [{\"type\": \"product\", \"title\": \"A\", \"inv_type\": \"INAPPSUB\", \"product_id\": \"cqhlil.sub.annual\"},"
				+ "  {\"type\": \"product\", \"title\": \"B\", \"inv_type\": \"INAPP\", \"product_id\": \"none.b\"},"
				+ "  {\"type\": \"product\", \"title\": \"C\", \"inv_type\": \"INAPP\", \"product_id\": \"cqhlil.addon.dosing\"}]"
				+ "}").getBytes("UTF-8"));
		store = ContentServer.start(data);

		// android-product-list: every id priced in the url, the action holds the last id with its own type
		Message m = fetch("list");
		assertEquals(0, m.arg1);
		InAppAction all = actions(m).get(0);
		assertTrue(all.getUrl().endsWith("&price=cqhlil.sub.annual|$49.99&price=cqhlil.addon.dosing|$19.99"));
		assertEquals("cqhlil.addon.dosing", all.getProductId());
		assertEquals("inapp", all.getGoogleType());

		// product_id list: an unpriced id is listed with -1234 and is no error
		m = fetch("ids");
		assertEquals(0, m.arg1);
		assertTrue(actions(m).get(0).getUrl().endsWith("&price=cqhlil.sub.monthly|$6.99&price=none.a|-1234"));

		// a product without a price stops the list with code 2; the actions before it stay
		m = fetch("gap");
		// A is priced and becomes an action; B (none.b) has no price, so the list stops there with
		// code 2 and C is never reached.
		assertEquals(2, m.arg1);
		assertEquals(1, actions(m).size());
		assertEquals("A $49.99", actions(m).get(0).getDisplayText());
	}
}
