/*
 * Drives the friends features end to end through AppHost, tapping through the screens a user
 * would: finding people by account, sending and accepting friend requests, searching and deleting
 * in the friends list, profile cards, follows and fans, and reading one's own QR code back through
 * the scanner. Each test gets a new AppHost after all permissions are granted, and every screen is
 * finished afterwards. The private helpers chain: request signs the sender in, then calls
 * openFriends and findProfile, so the sender stays signed in until the next logIn.
 */
package com.calvadex.commonui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.community.HomepageActivity;
import com.calvadex.commonutils.qrcode.ScannerActivity;
import com.calvadex.commonutils.qrcode.zbar.ZBarScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Friends: the list, finding people, profile cards, requests, fans and the QR code. */
@RunWith(AppTestRunner.class)
public class FriendsTest {
    /**
     * Built anew before each test, so the screens of one test don't carry into the next.
     */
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

    /** Community tab → "+" → Friends. */
    private void openFriends() {
        // The taps must run in this order, since each id belongs to the screen the previous tap
        // opened; settle then lets 500 ms pass so the list is shown before callers look for rows.
        host.tap(host.byId("community_layout"));
        host.tap(host.byId("add_dynamic_layout"));
        host.tap(host.byId("friends_list_layout"));
        host.settle(500);
    }

    /** From the friends list: Add → search → the person's profile card. */
    private void findProfile(String account, String nickname) {
        // Precondition: the friends list is on screen, as after openFriends. The search result is
        // tapped by its shown text, so nickname must match what the found account displays.
        host.tap(host.byId("base_menu_layout"));
        host.type(host.byId("friend_search_et"), account);
        host.tap(host.byId("search_done"));
        host.settle(500);
        host.tap(host.byText(nickname));
    }

    /** {@code from} asks {@code to} (both signed up) to be friends through the app. */
    private void request(String from, String to) {
        host.logIn(from + "@example.com", "secret1");
        openFriends();
        findProfile(to + "@example.com", to);
        host.tap(host.byId("add_friends_btn"));
        host.tap(host.byId("send_btn"));
        host.settle(500);
    }

    /** The signed-in user accepts the first request: Community tab → bell → View → Agree. */
    private void acceptFirstRequest() {
        host.tap(host.byId("community_layout"));
        host.tap(host.byId("dynamic_msg_layout"));
        host.settle(500);
        host.tap(host.byId("application_look_over"));
        host.tap(host.byId("agree_btn"));
        host.settle(500);
    }

    @Test
    public void aRequestSentByOneShowsForTheOtherAndAcceptingMakesBothFriends() {
        AppHost.addAccount("bob.f5@example.com", "secret1");
        AppHost.addAccount("amy.f5@example.com", "secret1");
        request("amy.f5", "bob.f5");

        // Now as the receiver: the bell lists amy.f5 as a pending request.
        host.logIn("bob.f5@example.com", "secret1");
        host.tap(host.byId("community_layout"));
        host.tap(host.byId("dynamic_msg_layout"));
        host.settle(500);
        assertTrue(host.texts().contains("amy.f5"));
        host.tap(host.byId("application_look_over"));
        assertTrue(host.texts().contains("I am amy.f5"));
        // Agreeing must leave the user on the application list with the handled request gone.
        host.tap(host.byId("agree_btn"));
        host.settle(500);
        assertTrue(host.current() instanceof ApplicationListActivity);
        assertFalse(host.texts().contains("amy.f5"));

        // The friendship must show from the sender's side too.
        host.logIn("amy.f5@example.com", "secret1");
        openFriends();
        assertTrue(host.texts().contains("bob.f5"));
    }

    @Test
    public void anEmptyVerificationMessageIsNotSent() {
        AppHost.addAccount("bob.f4@example.com", "secret1");
        host.signIn("amy.f4@example.com", "secret1");
        openFriends();
        findProfile("bob.f4@example.com", "bob.f4");
        host.tap(host.byId("add_friends_btn"));
        // Typing an empty string clears the message box; the send must be refused with a toast and
        // the screen must stay.
        host.type(host.byId("verify_application_et"), "");
        host.tap(host.byId("send_btn"));
        host.settle(300);
        assertTrue(host.current() instanceof VerifyApplicationActivity);
        assertEquals(AppHost.app().getString(R.string.please_enter_verification_information), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFriendsListSearchesLocallyAndDeletesAFriendAfterConfirming() {
        AppHost.addAccount("dan.f1@example.com", "secret1");
        AppHost.addAccount("cal.f1@example.com", "secret1");
        request("cal.f1", "dan.f1");
        host.logIn("dan.f1@example.com", "secret1");
        acceptFirstRequest();
        // Leaves the application list, where accepting lands, before opening Friends again from
        // the Community tab.
        host.back();
        openFriends();
        assertTrue(host.texts().contains("cal.f1"));

        // The header search filters the rows on screen: "zed" matches no friend and hides cal.f1,
        // "cal" brings it back.
        host.type(host.byId("friend_header_search_et"), "zed");
        assertFalse(host.texts().contains("cal.f1"));
        host.type(host.byId("friend_header_search_et"), "cal");
        assertTrue(host.texts().contains("cal.f1"));
        // Cleared so the full list is back before the row is looked up by its text.
        host.type(host.byId("friend_header_search_et"), "");

        // The long click goes to the whole list item found through row, not the name's TextView;
        // it opens the confirmation, and the deletion is checked after 800 ms.
        row(host.byText("cal.f1")).performLongClick();
        host.settle(300);
        host.tap(host.byId("confirm_btn"));
        host.settle(800);
        assertEquals(AppHost.app().getString(R.string.successfully_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(host.texts().contains("cal.f1"));
    }

    @Test
    public void aProfileCardShowsThePersonAndOpensTheirHomepage() {
        AppHost.addAccount("fay.f3@example.com", "secret1");
        host.signIn("gil.f3@example.com", "secret1");
        openFriends();
        findProfile("fay.f3@example.com", "fay.f3");
        assertTrue(host.current() instanceof FriendsProfileActivity);
        assertTrue(host.texts().contains("fay.f3"));
        // The person is not yet a friend, so the card must offer the add button.
        assertEquals(View.VISIBLE, host.byId("add_friends_btn").getVisibility());
        host.tap(host.byId("friends_home_layout"));
        host.settle(500);
        assertTrue(host.current() instanceof HomepageActivity);
        assertTrue(host.texts().contains("fay.f3"));
    }

    @Test
    public void followingSomeoneListsThemUnderFollowsAndTheFollowerUnderTheirFans() {
        AppHost.addAccount("ivy.f6@example.com", "secret1");
        host.signIn("hal.f6@example.com", "secret1");
        openFriends();
        findProfile("ivy.f6@example.com", "ivy.f6");
        host.tap(host.byId("friends_home_layout"));
        host.settle(500);
        host.tap(host.byId("attention_btn"));
        host.settle(500);

        // The "type" extra picks the list: 0 shows whom the signed-in user follows, 1 (below) the
        // user's fans, as the checks on ivy.f6 and hal.f6 show.
        host.launch(new Intent(AppHost.app(), FanActivity.class).putExtra("type", 0));
        host.settle(500);
        assertTrue(host.texts().contains("ivy.f6"));
        host.tap(host.byId("look_over_btn"));
        host.settle(500);
        assertTrue(host.current() instanceof HomepageActivity);

        host.logIn("ivy.f6@example.com", "secret1");
        host.launch(new Intent(AppHost.app(), FanActivity.class).putExtra("type", 1));
        host.settle(500);
        assertTrue(host.texts().contains("hal.f6"));
    }

    @Test
    public void theScannerReadsMyQrCodeBackToTheSameAccount() throws Exception {
        host.signIn("kim.f7@example.com", "secret1");
        host.launch(MyQRCodeActivity.class);
        // The QR image is read straight from the ImageView's drawable, which this cast requires to
        // be a BitmapDrawable.
        Bitmap code = ((BitmapDrawable) ((ImageView) host.byId("my_qr_code_img")).getDrawable()).getBitmap();
        host.launch(FriendsListActivity.class);
        host.tap(host.byId("base_menu_layout"));
        host.tap(host.byId("scan_layout"));
        host.settle(300);
        assertTrue(host.current() instanceof ScannerActivity);
        ZBarScannerView scanner = find((ViewGroup) host.byId("container"));
        // The scanner's private camera field is read by reflection so a frame can be fed through
        // the Robolectric shadow camera, sized to the preview the camera reports.
        java.lang.reflect.Field field = ZBarScannerView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // invokePreviewCallback hands the NV21 bytes to the scanner as if captured; a second of
        // settle lets the code be read and the next screen open.
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        host.settle(1000);

        // Reading one's own code must end on the add-friend screen for that account.
        assertTrue(host.current() instanceof AddFriendActivity);
        assertTrue(host.texts().contains("kim.f7"));
    }

    /** The list row that holds a view. */
    private static View row(View v) {
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        // Walks up parent by parent until the parent is a RecyclerView, so the view returned is
        // the list item itself; the start view must lie inside such an item.
        return v;
    }

    /**
     * Searches one level of children only; the AssertionError fails the test with a message
     * instead of a later NullPointerException.
     */
    private static ZBarScannerView find(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof ZBarScannerView) return (ZBarScannerView) g.getChildAt(i);
        }
        throw new AssertionError("no scanner view");
    }

    /** A camera preview frame (NV21) of the picture held in front of the lens, on white. */
    private static byte[] frame(Bitmap picture, int width, int height) {
        // NV21 holds a full-size luma plane followed by interleaved chroma at half width and half
        // height: 640 × 480 needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 leaves the chroma neutral, giving a grey image; every luma byte is overwritten
        // below.
        java.util.Arrays.fill(nv21, (byte) 128);
        // The picture fills a centred square of four fifths of the shorter side: for 640 × 480,
        // side = 384, left = 128, top = 48.
        int side = Math.min(width, height) * 4 / 5;
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = 255;
                if (x >= left && x < left + side && y >= top && y < top + side) {
                    // Nearest-neighbour scaling maps the square onto the bitmap: with side 384 and
                    // a 192-pixel-wide bitmap, frame x = 128 + 10 reads bitmap x = 10 × 192 / 384
                    // = 5.
                    int px = picture.getPixel((x - left) * picture.getWidth() / side, (y - top) * picture.getHeight() / side);
                    // The low byte of the ARGB pixel, its blue channel, serves as brightness.
                    luma = px & 0xff;
                }
                nv21[y * width + x] = (byte) luma;
            }
        }
        return nv21;
    }
}
