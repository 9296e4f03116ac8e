/*
 * Drives the login screen end to end through AppHost. A sign-in with valid details must land on
 * MainActivity. A wrong password for an account that exists must keep LoginActivity open and show
 * the incorrect-username-or-password toast.
 */
package com.calvadex.commonui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {
    @Test
    public void logInOpensTheMainScreen() {
        AppHost.grantAll();
        AppHost host = new AppHost();
        assertTrue(host.signIn("rider@example.com", "secret1") instanceof MainActivity);
    }

    @Test
    public void aWrongPasswordShowsTheRefusal() {
        AppHost host = new AppHost();
        // The account is put on the server first, so the refusal comes from the password check
        // rather than from an unknown account.
        AppHost.server().state().addUser("other@example.com", "0", "other");
        host.launch(LoginActivity.class);
        host.type(host.byId("account_et"), "other@example.com");
        host.type(host.byId("password_et"), "wrong");
        host.tap(host.byId("agreement_check_img"));
        host.tap(host.byId("btn_login"));
        host.settle(1000);
        assertTrue(host.current() instanceof LoginActivity);
        assertEquals(AppHost.app().getString(com.calvadex.commonui.R.string.incorrect_username_or_password), ShadowToast.getTextOfLatestToast());
    }
}
