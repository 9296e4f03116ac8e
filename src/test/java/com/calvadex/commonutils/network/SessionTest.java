/*
 * Checks how the app keeps or ends a session, starting from the main screen after signIn. The
 * server state is changed between sign-in and the next request, made by opening the Mine tab: an
 * expired session should be refreshed and the request repeated, while an ended one should send the
 * rider to login with the token cleared. A remote-login push is fed straight into the messaging
 * service to check the prompt it leads to.
 */
package com.calvadex.commonutils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.home.MainActivity;
import com.calvadex.commonui.login.LoginActivity;
import com.calvadex.commonutils.R;
import com.calvadex.commonutils.dialog.PromptDialog;
import com.calvadex.commonutils.utils.SpUtils;
import com.calvadex.push.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Session upkeep on every request (MyCallBack, HandlerRefreshToken, ExceptionHandler) and the
 * remote-login push (BaseActivity), from the main screen.
 */
@RunWith(AppTestRunner.class)
public class SessionTest {
    private AppHost host;

    @Before
    public void start() {
        host = new AppHost();
    }

    /** The test's screens close, so they leave the event bus before the next test. */
    @After
    public void leave() {
        host.finishAll();
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestResent() {
        AppHost.grantAll();
        host.signIn("expiring@example.com", "secret1");
        // The token stored at sign-in, compared later to prove a new one was saved.
        String before = SpUtils.INSTANCE.getStringSp("sp_token");
        AppHost.server().state().expireSessions("expiring@example.com");
        // Opening the Mine tab makes the request that meets the expired session.
        host.tap(host.byId("personal_layout"));
        host.settle(1500);

        assertTrue(host.current() instanceof MainActivity);
        assertNotEquals(before, SpUtils.INSTANCE.getStringSp("sp_token"));
        // The nickname appears only if the request was repeated after the refresh.
        assertEquals("expiring", ((TextView) host.byId("nickname_tv")).getText().toString());
    }

    @Test
    public void anEndedSessionSignsOutToLogin() {
        AppHost.grantAll();
        host.signIn("ended@example.com", "secret1");
        AppHost.server().state().endSessions("ended@example.com");
        host.tap(host.byId("personal_layout"));
        host.settle(1500);

        assertTrue(host.current() instanceof LoginActivity);
        assertEquals(AppHost.app().getString(R.string.login_expired), ShadowToast.getTextOfLatestToast());
        // The stored token is cleared as well as the screen changed.
        assertEquals("", SpUtils.INSTANCE.getStringSp("sp_token"));
    }

    @Test
    public void aRemoteLoginPushShowsTheDialogThatSignsOut() {
        AppHost.grantAll();
        host.signIn("pushed@example.com", "secret1");
        // Calls the service directly with a built message rather than through delivery; the data
        // keys carry the push type and its text.
        new MyFirebaseMessagingService().onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("pushType", "1").addData("title", "Login").addData("content", "Signed in elsewhere").build());
        host.settle(300);

        assertTrue(AppHost.dialog() instanceof PromptDialog);
        // The title is checked against the app's remote-login string resource rather than the
        // pushed title.
        assertEquals(AppHost.app().getString(R.string.remote_login_title), ((TextView) host.byId("title_tv")).getText().toString());
        host.tap(host.byId("confirm_btn"));
        assertTrue(host.current() instanceof LoginActivity);
    }
}
