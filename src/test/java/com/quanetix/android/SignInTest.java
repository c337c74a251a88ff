package com.quanetix.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stubs.Host;

import static com.quanetix.android.PreviewScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8's Log in job: SyncActivity's login mode and CentralsSignIn's reply handling. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void host() throws Exception {
        Host.prepare();
    }

    static String signInReply(String flow) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("username", "ann");
        form.put("flow", flow);
        return HttpConnectivity.httpPost(Host.server.baseUrl() + "apis/signin", form);
    }

    @Test
    public void logInShowsAppInitButtonsAndTheirSignInPages() throws Exception {
        MainActivity a = preview();
        click(a, R.id.login_b);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertTrue(login.getBooleanExtra(SyncActivity.LOGIN_MODE, false));
        ActivityController<SyncActivity> c = Robolectric.buildActivity(SyncActivity.class, login).setup();
        SyncActivity s = c.get();
        ViewGroup buttons = s.findViewById(R.id.centrals_button_group_ll);
        until(() -> buttons.getChildCount() == 2);
        Button signIn = buttons.getChildAt(0).findViewById(R.id.centrals_sign_in_b);
        Button create = buttons.getChildAt(1).findViewById(R.id.centrals_sign_in_b);
        assertEquals("Sign In", signIn.getText().toString());
        assertEquals(0xff6aa96a, ((ColorDrawable) signIn.getBackground()).getColor());
        assertEquals(0xff362dab, ((ColorDrawable) create.getBackground()).getColor());
        CentralsSignIn csi = (CentralsSignIn) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);

        signIn.performClick();
        WebView wv = web(csi.getChildAt(1));
        assertEquals(Host.server.baseUrl() + "store/signin?flow=sign_in&pl=an", shadowOf(wv).getLastLoadedUrl());
        s.onBackPressed();
        assertEquals(1, csi.getChildCount());
        assertFalse(s.isFinishing());

        create.performClick();
        assertTrue(pageResult(web(csi.getChildAt(1)), "create_account", signInReply("create_account")));
        Host.idle(300);
        assertTrue(Host.screenText(s).contains(s.getString(R.string.medl_create_acct_failure_message)));
        signIn.performClick();
        pageResult(web(csi.getChildAt(1)), "sign_in", signInReply("sign_in"));
        Host.idle(300);
        assertTrue(Host.screenText(s).contains("The user name or password is not recognised."));
        assertEquals(1, csi.getChildCount());
        assertFalse(props().containsCustomerKey());

        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(s.getResources().getConfiguration());
        assertEquals(View.GONE, s.findViewById(R.id.iv).getVisibility());
    }

    @Test
    public void onBoardingPageForUsernamePasswordApps() throws Exception {
        app().getApplicationInfo().metaData.putString("login_method", "username_password");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        SyncActivity s = Robolectric.buildActivity(SyncActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        WebView wv = web(s.getWindow().getDecorView());
        assertEquals(Host.server.baseUrl() + "apis/apponboard?bid=" + s.getPackageName() + "&pid=&dk=46", shadowOf(wv).getLastLoadedUrl());
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "ubapp://purchases"));
        Host.idle(300);
        assertEquals("No purchases found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesAreHandledAsCentralsSignInSays() throws Exception {
        SyncActivity s = Robolectric.buildActivity(SyncActivity.class).get();
        boolean[] signedIn = {false};
        CentralsSignIn csi = new CentralsSignIn(s, new Handler(m -> signedIn[0] = true), false);
        java.lang.reflect.Field f = CentralsSignIn.class.getDeclaredField("overrideUrlHandler");
        f.setAccessible(true);
        Handler h = (Handler) f.get(csi);
        String[][] cases = {
                {"{\"status\":0,\"message\":\"Locked out\"}", "Locked out"},
                {"{\"status\":0}", s.getString(R.string.medl_sign_in_failure_message)},
                {"{\"status\":1}", s.getString(R.string.medl_invalid_key_message)}};
        for (String[] c : cases) {
            csi.addView(new View(s));
            h.sendMessage(h.obtainMessage(0, 0, SignInFlag.sign_in.ordinal(), c[0]));
            Host.idle(200);
            assertEquals(c[1], ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }
        assertFalse(signedIn[0]);
        csi.addView(new View(s));
        h.sendMessage(h.obtainMessage(0, 0, SignInFlag.previewing.ordinal(), "{\"status\":1,\"customer_key\":\"K9\"}"));
        Host.idle(200);
        assertTrue(signedIn[0]);
        assertEquals("K9", props().getCustomerKey());
        assertEquals(SignInFlag.previewing, props().getSignInFlag());
        assertEquals(PropsLoader.PreviewStatus.active_key, props().getPreviewStatus());

        assertEquals(SignInFlag.none, CentralsSignIn.getSignInFlag(-1));
        assertEquals(SignInFlag.previewing, CentralsSignIn.getSignInFlag(2));
        assertEquals(SignInFlag.none, CentralsSignIn.getSignInFlag(3));
    }
}
