/*
 * The start runner (not a test): starts the server stand-in, then the app under Robolectric as its
 * host, lets it run until idle and prints the text that the screen shows. When the app opens the
 * sync screen, that screen runs and its result goes back to the app, which then runs until idle.
 * Run: mvn -q test -Dtest=StartApp [-Dkey=CUSTOMER_KEY] [-Dtablet=true]
 * A key given is written to the settings before launch, as a sign-in would have written it.
 */
package stubs;

import android.app.Activity;

import com.quanetix.android.MainActivity;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("tablet")) {
            RuntimeEnvironment.setQualifiers("sw600dp");
        }
        Host.prepare();
        String key = System.getProperty("key", "");
        if (!key.isEmpty()) {
            PropsLoader props = PropsLoader.getProperties(RuntimeEnvironment.getApplication());
            props.setCustomerKey(RuntimeEnvironment.getApplication(), key);
            props = PropsLoader.getProperties(RuntimeEnvironment.getApplication());
            props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
            props.save(RuntimeEnvironment.getApplication());
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        long idleMs = Long.getLong("idle_ms", 8000);
        Host.idle(idleMs);
        Activity shown = c.get();
        ShadowActivity.IntentForResult next = shadowOf(shown).peekNextStartedActivityForResult();
        if (next != null && next.intent.getComponent().getClassName().equals(SyncActivity.class.getName())) {
            Host.runStarted(shown, idleMs);
            Host.idle(idleMs);
            next = shadowOf(shown).peekNextStartedActivityForResult();
        }
        System.out.println("=== screen (" + shown.getClass().getSimpleName() + ") ===");
        System.out.println(Host.screenText(shown));
        if (next != null) {
            System.out.println("=== started: " + next.intent + " ===");
        }
    }
}
