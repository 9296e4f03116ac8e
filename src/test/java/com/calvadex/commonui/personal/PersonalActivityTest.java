/*
 * Exercises the profile screen opened from the Mine tab: editing each field, removing the avatar,
 * signing out and deleting the account. Each test starts through openProfile, which logs a rider
 * in with the shared password and checks that PersonalActivity is in front. Edits go through
 * sub-screens or popups and are checked only after the profile is saved with the title's right
 * button, left and reopened, so each assertion reads what the server sent back rather than what
 * the form still held.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.login.AreaCodeActivity;
import com.calvadex.commonui.login.LoginActivity;
import com.calvadex.commonutils.utils.SpUtils;
import com.calvadex.commonutils.view.CycleWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PersonalActivityTest {
    private static String text(AppHost host, String id) {
        return ((TextView) host.byId(id)).getText().toString();
    }

    /**
     * Logs in through Mine.open, taps the profile row and fails at once if the profile screen did
     * not open, so later failures point at the feature under test.
     */
    private static void openProfile(AppHost host, String email) {
        Mine.open(host, email, "secret1");
        host.tap(host.byId("personal_information_layout"));
        host.settle(500);
        assertTrue(host.current() instanceof PersonalActivity);
    }

    @Test
    public void profileEditsAreSavedAndShownOnTheNextVisit() {
        AppHost host = new AppHost();
        openProfile(host, "profile@example.com");

        // Each sub-screen saves its field with the title's right button and returns to the
        // profile, which is saved by the same button at the end.
        host.tap(host.byId("nickname_layout"));
        host.type(host.byId("nickname_et"), "Trail Rider");
        host.tap(host.byId("base_right_title"));
        host.tap(host.byId("introduction_layout"));
        host.type(host.byId("introduction_et"), "Rides to work every day");
        host.tap(host.byId("base_right_title"));
        host.tap(host.byId("gender_layout"));
        ((CycleWheelView) Mine.popup("type_list")).setSelection(1);
        host.tap(Mine.popup("confirm_btn"));
        // The wheels take zero-based indices: year index 90 is 1990 when the list starts at 1900,
        // month index 2 is March and day index 6 is the 7th, giving the 1990-03-07 asserted below.
        host.tap(host.byId("date_of_birth_layout"));
        ((CycleWheelView) Mine.popup("year_list")).setSelection(1990 - 1900);
        ((CycleWheelView) Mine.popup("month_list")).setSelection(2);
        ((CycleWheelView) Mine.popup("day_list")).setSelection(6);
        host.tap(Mine.popup("confirm_btn"));
        host.tap(host.byId("nation_layout"));
        assertTrue(host.current() instanceof AreaCodeActivity);
        // The area-code list shows each country with its dialling code, but the profile later
        // shows only the country name.
        host.tap(host.byText("Germany+49"));
        host.tap(host.byId("confirm_btn"));
        host.tap(host.byId("base_right_title"));
        host.settle(1000);

        // Going back shows the new nickname on the Mine tab before the profile is reopened and
        // checked field by field.
        host.back();
        assertEquals("Trail Rider", text(host, "nickname_tv"));
        host.tap(host.byId("personal_information_layout"));
        host.settle(500);
        assertEquals("Trail Rider", text(host, "nickname_tv"));
        assertEquals("Rides to work every day", text(host, "introduction_tv"));
        assertEquals(AppHost.app().getString(R.string.female), text(host, "gender_tv"));
        assertEquals("1990-03-07", text(host, "date_of_birth_tv"));
        assertEquals("Germany", text(host, "nation_tv"));
    }

    @Test
    public void aNationPickedBeforeTheAvatarIsRemovedIsSaved() {
        AppHost host = new AppHost();
        openProfile(host, "nation@example.com");
        host.tap(host.byId("nation_layout"));
        host.tap(host.byText("Germany+49"));
        host.tap(host.byId("confirm_btn"));
        // Removes the avatar through the menu's fourth entry after a nation is picked but before
        // saving; the picked nation must survive this and still be saved.
        host.tap(host.byId("avatar_img"));
        host.tap(host.byId("base_menu_layout"));
        host.tap(Mine.popup("content4_tv"));
        host.settle(1000);
        assertTrue(host.current() instanceof PersonalActivity);
        host.tap(host.byId("base_right_title"));
        host.settle(1000);
        host.back();
        host.tap(host.byId("personal_information_layout"));
        host.settle(500);
        assertEquals("Germany", text(host, "nation_tv"));
    }

    @Test
    public void anEmptyIntroductionIsRefused() {
        AppHost host = new AppHost();
        openProfile(host, "intro@example.com");
        host.tap(host.byId("introduction_layout"));
        // Whitespace-only text counts as empty: the screen stays open and shows the hint as a
        // toast instead of saving.
        host.type(host.byId("introduction_et"), "   ");
        host.tap(host.byId("base_right_title"));
        assertTrue(host.current() instanceof IntroductionActivity);
        assertEquals(AppHost.app().getString(R.string.introduction_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClearedNicknameIsSavedEmpty() {
        AppHost host = new AppHost();
        openProfile(host, "nonick@example.com");
        host.tap(host.byId("nickname_layout"));
        host.type(host.byId("nickname_et"), "");
        // The first tap saves the empty nickname and returns to the profile, the second saves the
        // profile; an empty nickname is accepted, unlike an empty introduction.
        host.tap(host.byId("base_right_title"));
        host.tap(host.byId("base_right_title"));
        host.settle(1000);
        host.back();
        host.tap(host.byId("personal_information_layout"));
        host.settle(500);
        assertEquals("", text(host, "nickname_tv"));
    }

    @Test
    public void signingOutOpensTheLoginScreenWithoutTheSession() {
        AppHost host = new AppHost();
        openProfile(host, "leaver@example.com");
        host.tap(host.byId("btn_sign_out"));
        host.tap(host.byId("log_in_now_btn"));
        host.settle(500);
        assertTrue(host.current() instanceof LoginActivity);
        // Besides the screen change, the stored token is read back as an empty string.
        assertEquals("", SpUtils.INSTANCE.getStringSp("sp_token"));
    }

    @Test
    public void aDeletedAccountCanNoLongerLogIn() {
        AppHost host = new AppHost();
        openProfile(host, "gone@example.com");
        host.tap(host.byId("log_out_tv"));
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertTrue(host.current() instanceof LoginActivity);
        // Logging in again with the old credentials must fail with the same message a wrong
        // password gives, as if the account no longer existed.
        host.type(host.byId("account_et"), "gone@example.com");
        host.type(host.byId("password_et"), "secret1");
        host.tap(host.byId("agreement_check_img"));
        host.tap(host.byId("btn_login"));
        host.settle(1000);
        assertTrue(host.current() instanceof LoginActivity);
        assertEquals(AppHost.app().getString(R.string.incorrect_username_or_password), ShadowToast.getTextOfLatestToast());
    }
}
