/*
 * The host's part that Android would do and Robolectric does not (used by the tests and by
 * StartApp): starts the server stand-in, hands the Play billing stand-in's binder to the app's bind,
 * creates the app's started services and hands their binders to its binds, runs an activity that
 * was started for a result and returns that result, lets the app run until it is idle, and reads
 * the text that the screen shows.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public static ContentServer server;
    public static PlayBillingStub billing;
    static ServiceBinder[] services = {};

    /** Starts the server stand-in (once per JVM) and registers the billing and key-store stand-ins and the app's services. */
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
        services = new ServiceBinder[] { new ServiceBinder(SyncService.class), new ServiceBinder(UpdateService.class) };
        for (ServiceBinder s : services) {
            Intent i = new Intent(app, s.cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), s);
        }
        KeyStoreStub.register();
    }

    /**
     * Stands for the binder of one of the app's services. The app starts the service, then binds
     * it; when its connection first asks this binder for the service's interface, the service is
     * created and started, and its onBind binder answers. One that stopped itself is made anew.
     */
    static class ServiceBinder extends Binder {
        final Class<? extends Service> cls;
        Service service;
        IBinder binder;

        ServiceBinder(Class<? extends Service> cls) {
            this.cls = cls;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (!busy()) {
                Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
                service = Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
                binder = service.onBind(i);
            }
            return binder.queryLocalInterface(descriptor);
        }

        /** Made and not stopped yet: its work is still going on. */
        boolean busy() {
            return service != null && !shadowOf(service).isStoppedBySelf();
        }
    }

    /**
     * Runs the activity that a started for a result (e.g. the sync screen) until it is idle, then
     * hands its result back to a.
     */
    public static void runStarted(Activity a, long maxMs) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(cls, next.intent).setup().get();
        idle(maxMs);
        shadowOf(a).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /**
     * Runs the main looper, moving its clock on, until no task is queued or scheduled and no service
     * of the app is at work for a while (replies of background threads included) or maxMs of real
     * time have passed.
     */
    public static void idle(long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            boolean had = !main.isIdle() || main.getNextScheduledTaskTime().toMillis() > 0;
            for (ServiceBinder s : services) {
                had |= s.busy();
            }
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
}
