/*
 * The host's part that Android would do and Robolectric does not (used by the tests and by
 * StartApp): starts the server stand-in, hands the Play billing stand-in's binder to the app's bind,
 * lets the app run until it is idle, and reads the text that the screen shows.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public static ContentServer server;
    public static PlayBillingStub billing;

    /** Starts the server stand-in (once per JVM) and registers the billing and key-store stand-ins. */
    public static void prepare() throws Exception {
        if (server == null) {
            server = ContentServer.start();
        }
        System.setProperty("base_url", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        billing = new PlayBillingStub(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingStub.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        KeyStoreStub.register();
    }

    /**
     * Runs the main looper, moving its clock on, until no task is queued or scheduled for a while
     * (replies of background threads included) or maxMs of real time have passed.
     */
    public static void idle(long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            boolean had = !main.isIdle() || main.getNextScheduledTaskTime().toMillis() > 0;
            main.idleFor(Duration.ofMillis(100));
            quiet = had ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts shown: the latest dialog's if one is showing, else the activity's window. */
    public static String screenText(Activity a) {
        StringBuilder sb = new StringBuilder();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            collect(d.getWindow().getDecorView(), sb);
        } else if (a != null) {
            collect(a.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    static File dataDir() {
        return new File(System.getProperty("stub_data", "stubs/data"));
    }
}
