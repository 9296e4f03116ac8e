/*
 * Drives the account-security screens reached from the profile on the Mine tab. The e-mail change
 * asks for the current password on ModifyAccountActivity, then reuses RegisterActivity to request
 * and enter a code sent to the new address. The password change takes the old password and the new
 * one twice. Each success path ends on LoginActivity and proves the change by logging in with the
 * new details, and each failure path stays on its screen with the app's toast.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.home.MainActivity;
import com.calvadex.commonui.login.LoginActivity;
import com.calvadex.commonui.login.RegisterActivity;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Changing the account's e-mail (ModifyAccountActivity, RegisterActivity type 3) and the password. */
@RunWith(AppTestRunner.class)
public class AccountSecurityTest {
    /**
     * Signs a new account in with password secret1 and opens its personal information screen,
     * where both the e-mail and the password entries are.
     */
    private static void openProfile(AppHost host, String email) {
        Mine.open(host, email, "secret1");
        host.tap(host.byId("personal_information_layout"));
    }

    /**
     * Logs in from the login screen that a change leaves open; the agreement box is ticked before
     * the login button, as in the other login flows here.
     */
    private static void logIn(AppHost host, String email, String password) {
        host.type(host.byId("account_et"), email);
        host.type(host.byId("password_et"), password);
        host.tap(host.byId("agreement_check_img"));
        host.tap(host.byId("btn_login"));
        host.settle(1500);
    }

    @Test
    public void theEmailIsChangedWithACodeSentToTheNewAddress() {
        AppHost host = new AppHost();
        openProfile(host, "old.mail@example.com");
        host.tap(host.byId("email_layout"));
        host.type(host.byId("password_et"), "secret1");
        host.tap(host.byId("btn_next_step"));
        host.settle(1000);
        assertTrue(host.current() instanceof RegisterActivity);
        host.type(host.byId("account_et"), "new.mail@example.com");
        host.tap(host.byId("get_code_btn"));
        host.settle(1000);
        host.tap(host.byId("btn_ok"));
        // The code typed is the one the server last sent to the new address, not to the old one.
        host.type(host.byId("code_et"), BackendServer.lastCode("new.mail@example.com"));
        host.tap(host.byId("btn_register"));
        host.settle(1500);
        // Closes the dialog shown after the change; the screen then expected is LoginActivity.
        host.tap(host.byId("btn_ok"));
        host.settle(500);

        assertTrue(host.current() instanceof LoginActivity);
        // The password is still secret1 because only the e-mail changed.
        logIn(host, "new.mail@example.com", "secret1");
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void aWrongPasswordDoesNotOpenTheAccountChange() {
        AppHost host = new AppHost();
        openProfile(host, "keep.mail@example.com");
        host.tap(host.byId("email_layout"));
        host.type(host.byId("password_et"), "wrong1");
        host.tap(host.byId("btn_next_step"));
        host.settle(1000);
        // A wrong password keeps the user on ModifyAccountActivity instead of moving on to
        // RegisterActivity.
        assertTrue(host.current() instanceof ModifyAccountActivity);
        assertEquals(AppHost.app().getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChangedPasswordIsTheOneThatLogsIn() {
        AppHost host = new AppHost();
        openProfile(host, "newpass@example.com");
        host.tap(host.byId("change_password_layout"));
        host.type(host.byId("old_password_et"), "secret1");
        host.type(host.byId("new_password_et"), "better22");
        host.type(host.byId("again_new_password_et"), "better22");
        host.tap(host.byId("btn_confirm"));
        host.settle(1000);
        // After the change, the log-in-now button is what leads to LoginActivity, where only the
        // new password is tried.
        host.tap(host.byId("log_in_now_btn"));
        host.settle(500);

        assertTrue(host.current() instanceof LoginActivity);
        logIn(host, "newpass@example.com", "better22");
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void aWrongOldPasswordIsRefused() {
        AppHost host = new AppHost();
        openProfile(host, "oldpass@example.com");
        host.tap(host.byId("change_password_layout"));
        host.type(host.byId("old_password_et"), "secret9");
        host.type(host.byId("new_password_et"), "better22");
        host.type(host.byId("again_new_password_et"), "better22");
        host.tap(host.byId("btn_confirm"));
        host.settle(1000);
        assertTrue(host.current() instanceof ModifyPasswordActivity);
        assertEquals(AppHost.app().getString(R.string.old_password_error), ShadowToast.getTextOfLatestToast());
    }
}
