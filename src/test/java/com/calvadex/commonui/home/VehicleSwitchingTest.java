/*
 * Exercises the vehicle list opened from switch_device. twoVehicles binds two vehicles to a new
 * rider and opens VehicleSwitchingActivity, and the tests then make one current, rename it or
 * unbind it through the long-press menu. The current choice is checked in SpUtils under
 * "current_device" and on MainActivity's device_name_tv. The last test binds a vehicle to an owner
 * and shares it with a second rider through DeviceSharingTest.share. It then checks that the
 * borrower's unbind leaves the owner's binding in place. The Garage.freshApp rule resets the app
 * around each test.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.utils.SpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** My vehicles from the vehicle tab: make one current, rename it, unbind it. */
@RunWith(AppTestRunner.class)
public class VehicleSwitchingTest {
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    /**
     * Returns the two MACs in the order they were created, so index 1 is "Second bike".
     */
    private static String[] twoVehicles(AppHost host, String email) {
        String first = Garage.vehicle("SoofunEBike_V1", "67", "First bike", true);
        String second = Garage.vehicle("SoofunEBike_V1", "67", "Second bike", true);
        Garage.rider(email, first, second);
        Garage.logIn(host, email);
        host.tap(host.byId("switch_device"));
        assertTrue(host.current() instanceof VehicleSwitchingActivity);
        return new String[] {first, second};
    }

    @Test
    public void aTappedVehicleBecomesTheCurrentOne() {
        String[] macs = twoVehicles(host, "switch1@example.com");
        host.tap(host.byText("Second bike"));
        // Tapping a row stores its MAC at once, before the list is left.
        assertEquals(macs[1], SpUtils.INSTANCE.getStringNotSp("current_device"));
        host.back();
        assertTrue(host.current() instanceof MainActivity);
        assertEquals("Second bike", Garage.text(host, "device_name_tv"));
    }

    @Test
    public void aRenamedVehicleIsListedUnderItsNewName() {
        twoVehicles(host, "switch2@example.com");
        Garage.longPress(host, "Second bike");
        // In the long-press menu, content3_tv starts the rename and content2_tv the unbind; both
        // then need confirm_btn.
        host.tap(host.byId("content3_tv"));
        host.type(host.byId("content_et"), "Commuter");
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertTrue(host.texts().contains("Commuter"));
        assertFalse(host.texts().contains("Second bike"));
    }

    @Test
    public void anUnboundVehicleLeavesTheAccount() {
        String[] macs = twoVehicles(host, "switch3@example.com");
        Garage.longPress(host, "First bike");
        host.tap(host.byId("content2_tv"));
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertEquals(AppHost.app().getString(com.calvadex.commonui.R.string.successfully_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(host.texts().contains("First bike"));
        // With "First bike" gone, the remaining vehicle becomes current.
        assertEquals(macs[1], SpUtils.INSTANCE.getStringNotSp("current_device"));
    }

    @Test
    public void unbindingASharedVehicleOnlyGivesTheShareBack() {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "Lent bike", true);
        Garage.rider("owner4@example.com", mac);
        // The second rider is created with no vehicle of their own, so the owner's share is the
        // only one they hold.
        Garage.rider("switch4@example.com");
        Garage.logIn(host, "owner4@example.com");
        DeviceSharingTest.share(host, "switch4@example.com");

        Garage.logIn(host, "switch4@example.com");
        host.tap(host.byId("switch_device"));
        Garage.longPress(host, "Lent bike");
        host.tap(host.byId("content2_tv"));
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertFalse(host.texts().contains("Lent bike"));

        Garage.logIn(host, "owner4@example.com");
        // After the borrower unbinds, the owner still sees "Lent bike" as current.
        assertEquals("Lent bike", Garage.text(host, "device_name_tv"));
    }
}
