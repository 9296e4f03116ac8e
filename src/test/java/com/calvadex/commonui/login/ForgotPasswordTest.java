/*
 * Walks the password reset flow. openReset types an email on LoginActivity and taps forgot
 * password, which must open RegisterActivity with the email carried over. The main path asks for a
 * code, reads it with BackendServer.lastCode, sets a new password and logs in with it. The other
 * test asks for a code for an account the server does not know and expects the
 * account_does_not_exist toast. Each test has a fresh AppHost and finishes its screens afterwards.
 */
package com.calvadex.commonui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import backend.BackendServer;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Resetting a forgotten password (Login → "Forgot password", RegisterActivity type 2). */
@RunWith(AppTestRunner.class)
public class ForgotPasswordTest {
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

    private static void openReset(AppHost host, String email) {
        host.launch(LoginActivity.class);
        host.type(host.byId("account_et"), email);
        host.tap(host.byId("btn_forgot_password"));
        assertTrue(host.current() instanceof RegisterActivity);
        assertEquals(email, ((TextView) host.byId("account_et")).getText().toString());
    }

    @Test
    public void resetThenLogInWithTheNewPassword() {
        AppHost.grantAll();
        // The account is created with the old password passed through AppHost.md5.
        AppHost.server().state().addUser("forgot@example.com", AppHost.md5("oldpass1"), "forgot");
        openReset(host, "forgot@example.com");
        host.tap(host.byId("get_code_btn"));
        host.settle(1000);
        // btn_ok is tapped after the code request and before the form is filled in.
        host.tap(host.byId("btn_ok"));
        // The code typed is whatever the backend last issued for this email.
        host.type(host.byId("code_et"), BackendServer.lastCode("forgot@example.com"));
        host.type(host.byId("password_et"), "newpass2");
        host.type(host.byId("again_password_et"), "newpass2");
        host.tap(host.byId("btn_register"));
        host.settle(1500);
        assertEquals(AppHost.app().getString(R.string.password_reset_successfully), ((TextView) host.byId("content_tv")).getText().toString());
        // Confirming the success message returns to LoginActivity, where only the password is
        // typed before logging in.
        host.tap(host.byId("btn_ok"));

        assertTrue(host.current() instanceof LoginActivity);
        host.type(host.byId("password_et"), "newpass2");
        // The agreement box is ticked before btn_login is tapped.
        host.tap(host.byId("agreement_check_img"));
        host.tap(host.byId("btn_login"));
        host.settle(1500);
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void anUnknownAccountGetsNoCode() {
        // No addUser runs here, so the server has no such account.
        openReset(host, "nobody@example.com");
        host.tap(host.byId("get_code_btn"));
        host.settle(1000);
        assertEquals(AppHost.app().getString(R.string.account_does_not_exist), ShadowToast.getTextOfLatestToast());
    }
}
