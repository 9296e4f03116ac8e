/*
 * Drives the vehicle-sharing screen against the test server. Each test seeds an owner with a bound
 * vehicle and, where needed, a second account, logs in through Garage and opens the sharing
 * screen. An account is added by typing it into a dialog. Results are read from the latest toast
 * and from the texts on screen. The friend's side is checked by logging in again on the same host.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The owner shares the current vehicle with another account, lists the shares and takes one back. */
@RunWith(AppTestRunner.class)
public class DeviceSharingTest {
    private final AppHost host = new AppHost();

    /**
     * Before each test the rule clears sticky bus events left by an earlier test, and after it
     * every activity is finished, so one test's screens never reach the next.
     */
    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    /** From the vehicle tab (the share icon, which the tab keeps hidden), shares with the account. */
    static void share(AppHost host, String account) {
        openSharing(host);
        add(host, account);
        host.back();
    }

    private static void openSharing(AppHost host) {
        // performClick calls the icon's listener directly, which works even though the vehicle tab
        // keeps the icon hidden.
        host.byId("share_img").performClick();
        host.settle(1000);
        assertTrue(host.current() instanceof DeviceSharingActivity);
    }

    private static void add(AppHost host, String account) {
        host.tap(host.byId("base_menu_layout"));
        host.type(host.byId("content_et"), account);
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
    }

    private static String toast(int id) {
        return AppHost.app().getString(id);
    }

    @Test
    public void aSharedVehicleIsListedForBothUntilTakenBack() {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "Family bike", true);
        Garage.rider("share1@example.com", mac);
        Garage.rider("friend1@example.com");
        Garage.logIn(host, "share1@example.com");
        openSharing(host);
        add(host, "friend1@example.com");
        assertEquals(toast(R.string.successful_operation), ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().contains("friend1"));

        Garage.longPress(host, "friend1");
        // The long press only asks for confirmation; the share is removed once confirm is tapped.
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertFalse(host.texts().contains("friend1"));
        host.back();

        Garage.logIn(host, "friend1@example.com");
        // With the share taken back the friend has no vehicle, so the vehicle tab shows its empty
        // layout.
        assertEquals(android.view.View.VISIBLE, host.byId("no_device_layout").getVisibility());
    }

    @Test
    public void theFriendSeesTheSharedVehicle() {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "Shared bike", true);
        Garage.rider("share2@example.com", mac);
        Garage.rider("friend2@example.com");
        Garage.logIn(host, "share2@example.com");
        share(host, "friend2@example.com");
        Garage.logIn(host, "friend2@example.com");
        assertEquals("Shared bike", Garage.text(host, "device_name_tv"));
    }

    @Test
    public void sharingWithAnUnknownAccountOrOneselfIsRefused() {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "My bike", true);
        Garage.rider("share3@example.com", mac);
        Garage.logIn(host, "share3@example.com");
        openSharing(host);
        add(host, "nobody3@example.com");
        assertEquals(toast(R.string.account_does_not_exist), ShadowToast.getTextOfLatestToast());
        // The dialog is used again on the same screen; the owner's own address is refused with a
        // different message from the unknown account.
        add(host, "share3@example.com");
        assertEquals(toast(R.string.not_share_to_myself), ShadowToast.getTextOfLatestToast());
    }
}
