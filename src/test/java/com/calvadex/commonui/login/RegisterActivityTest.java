/*
 * Drives account creation on RegisterActivity: an e-mail sign-up that returns to LoginActivity
 * with the account filled in and can then log in, refusals for a wrong code and for an existing
 * account, and a phone sign-up through LoginViewModel. The static helpers hold the shared steps in
 * the order the form needs: open the form, request a code, read the agreement. Codes come from
 * BackendServer.lastCode, so a test can type one only after requestCode has run.
 */
package com.calvadex.commonui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import backend.BackendServer;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.data.LoginRepository;
import com.calvadex.commonui.home.MainActivity;
import com.calvadex.commonui.login.viewmodel.LoginViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Registering an account (RegisterActivity, type 1) and going back to Login with it. */
@RunWith(AppTestRunner.class)
public class RegisterActivityTest {
    /**
     * One password goes into both password fields and is later used to log in, so the two fields
     * match and the final login uses what was registered.
     */
    private static final String PASSWORD = "ride2024";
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

    /** The first-run choice screen's "Register": the form over Login. */
    static void openRegister(AppHost host) {
        host.launch(LoginSelectActivity.class);
        host.tap(host.byId("btn_register"));
        assertTrue(host.current() instanceof RegisterActivity);
    }

    /** Types the account and asks for a code; closes the "code sent" hint. */
    static void requestCode(AppHost host, String account) {
        host.type(host.byId("account_et"), account);
        host.tap(host.byId("get_code_btn"));
        host.settle(1000);
        // The code request ends in a hint dialog; its OK button is tapped so the form can be
        // reached again.
        host.tap(host.byId("btn_ok"));
    }

    /** The agreement box opens the agreement; both pages are read with their "read" button. */
    static void readAgreement(AppHost host) {
        host.tap(host.byId("agreement_check_img"));
        // Each agreement page is loaded before its read button is tapped; the second tap reads the
        // second page.
        host.loadPage();
        host.tap(host.byId("read_btn"));
        host.loadPage();
        host.tap(host.byId("read_btn"));
    }

    @Test
    public void registerByEmailReturnsToLoginWithTheAccount() {
        AppHost.grantAll();
        openRegister(host);
        requestCode(host, "newrider@example.com");
        host.type(host.byId("code_et"), BackendServer.lastCode("newrider@example.com"));
        host.type(host.byId("password_et"), PASSWORD);
        host.type(host.byId("again_password_et"), PASSWORD);
        readAgreement(host);
        host.tap(host.byId("btn_register"));
        host.settle(1500);
        // A dialog with the registration-success text is expected, and its OK button is what leads
        // back to login.
        assertEquals(AppHost.app().getString(R.string.registration_success), ((TextView) host.byId("content_tv")).getText().toString());
        host.tap(host.byId("btn_ok"));

        assertTrue(host.current() instanceof LoginActivity);
        // The login screen arrives with the new account already in its account field, so only the
        // password is typed.
        assertEquals("newrider@example.com", ((TextView) host.byId("account_et")).getText().toString());
        host.type(host.byId("password_et"), PASSWORD);
        host.tap(host.byId("btn_login"));
        host.settle(1500);
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void aWrongCodeIsRefusedWithTheAppsMessage() {
        openRegister(host);
        requestCode(host, "wrongcode@example.com");
        // Picks a code that cannot match the one sent: if the server's last code is 000000 the
        // test types 111111, otherwise it types 000000.
        String wrong = "000000".equals(BackendServer.lastCode("wrongcode@example.com")) ? "111111" : "000000";
        host.type(host.byId("code_et"), wrong);
        host.type(host.byId("password_et"), PASSWORD);
        host.type(host.byId("again_password_et"), PASSWORD);
        readAgreement(host);
        host.tap(host.byId("btn_register"));
        host.settle(1000);
        assertTrue(host.current() instanceof RegisterActivity);
        assertEquals(AppHost.app().getString(R.string.invalid_verification_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegisteredAccountGetsNoCode() {
        // The account is created on the server with AppHost.md5 of the password, so a code request
        // for it is refused with the user-exists toast.
        AppHost.server().state().addUser("taken@example.com", AppHost.md5(PASSWORD), "taken");
        openRegister(host);
        host.type(host.byId("account_et"), "taken@example.com");
        host.tap(host.byId("get_code_btn"));
        host.settle(1000);
        assertEquals(AppHost.app().getString(R.string.user_exists), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The register screen stays in e-mail mode (its phone switch is hidden), so the phone path is
     * taken through the screen's view model and repository.
     */
    @Test
    public void registerByPhoneThenLogIn() {
        LoginActivity login = host.launch(LoginActivity.class);
        LoginViewModel model = new LoginViewModel(new LoginRepository(login));
        model.getPhoneCode("5550101", "1", "1");
        host.settle(1000);
        // Each model step is checked through the success value of its result before the next step
        // starts, and the code fetched next is used both for checkCode and for phoneRegister.
        assertEquals(Integer.valueOf(5), model.getGetPhoneCodeResult().getValue().getSuccess());
        String code = BackendServer.lastCode("5550101");
        model.checkCode("5550101", code);
        host.settle(1000);
        assertEquals(Integer.valueOf(1), model.getCheckCodeResult().getValue().getSuccess());
        model.phoneRegister(code, "5550101", PASSWORD, "", "", "1");
        host.settle(1000);
        assertEquals(Integer.valueOf(1), model.getPhoneRegisterResult().getValue().getSuccess());
        model.login("5550101", PASSWORD, "1");
        host.settle(1000);
        assertNotNull(model.getLoginResult().getValue().getSuccess());
    }
}
