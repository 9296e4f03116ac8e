/*
 * Checks that the token given to the messaging service's onNewToken is the one the backend stores
 * for an account. It checks once after a full registration through the UI, and again after a later
 * login with a newer token. The registration walks the screens by view id, reading the code back
 * from BackendServer, and the stored token is read from the server's state.
 */
package com.calvadex.push;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import backend.BackendServer;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.login.LoginSelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The token Firebase hands the app reaches the server with the registration and each login. */
@RunWith(AppTestRunner.class)
public class PushTokenTest {
    private AppHost host;

    @Before
    public void start() {
        AppHost.grantAll();
        host = new AppHost();
    }

    @After
    public void leave() {
        host.finishAll();
    }

    private static void newToken(String token) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
    }

    @Test
    public void theRegistrationAndTheLoginSendTheNewestToken() {
        newToken("fcm-token-1");
        host.launch(LoginSelectActivity.class);
        host.tap(host.byId("btn_register"));
        host.type(host.byId("account_et"), "tia.n2@example.com");
        host.tap(host.byId("get_code_btn"));
        // The wait lets the code request reach the server before btn_ok, so lastCode below has a
        // code to return.
        host.settle(1000);
        host.tap(host.byId("btn_ok"));
        host.type(host.byId("code_et"), BackendServer.lastCode("tia.n2@example.com"));
        host.type(host.byId("password_et"), "secret1");
        host.type(host.byId("again_password_et"), "secret1");
        host.tap(host.byId("agreement_check_img"));
        // The page is loaded and read_btn tapped twice before the final btn_register tap.
        host.loadPage();
        host.tap(host.byId("read_btn"));
        host.loadPage();
        host.tap(host.byId("read_btn"));
        host.tap(host.byId("btn_register"));
        host.settle(1500);
        assertEquals(AppHost.app().getString(R.string.registration_success), ((TextView) host.byId("content_tv")).getText().toString());
        assertEquals("fcm-token-1", AppHost.server().state().deviceToken("tia.n2@example.com"));

        // Changing the token between registration and login shows that the login sends the current
        // token, not the one stored at registration.
        newToken("fcm-token-2");
        host.logIn("tia.n2@example.com", "secret1");
        assertEquals("fcm-token-2", AppHost.server().state().deviceToken("tia.n2@example.com"));
    }
}
