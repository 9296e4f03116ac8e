/*
 * Checks binding through the Bluetooth scan: a new rider scans, picks the simulated bike by its
 * MAC, binds and names it, and ends on the vehicle switching screen with it as the current device;
 * a vehicle already held by another account is refused with a toast and the search screen stays.
 * The freshApp rule resets the app around each test, and scan leads every test to the listed
 * results.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.dialog.BLEConnectDialog;
import com.calvadex.commonutils.utils.SpUtils;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** A vehicle found by the Bluetooth scan is bound to the account and named. */
@RunWith(AppTestRunner.class)
public class BleSearchBindTest {
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    /** From the empty vehicle tab: add, scan 8 s, the vehicles nearby listed. */
    private static void scan(AppHost host, String email) {
        // The account is created before logging in; btn_go and then menu_layout must open the
        // search screen.
        Garage.rider(email);
        Garage.bluetoothOn();
        Garage.logIn(host, email);
        host.tap(host.byId("btn_go"));
        host.tap(host.byId("menu_layout"));
        assertTrue(host.current() instanceof BleSearchActivity);
        // 8500 ms covers the 8 s scan with some to spare; settle then lets the results be listed.
        host.advance(8500);
        host.settle(1000);
    }

    @Test
    public void aScannedVehicleIsBoundAndNamed() {
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "Meter bike", false);
        MeterBike.install(mac, "Meter bike");
        scan(host, "bind1@example.com");
        assertTrue(host.texts().contains(mac));
        // The found vehicle is listed and tapped by its MAC.
        host.tap(host.byText(mac));
        host.tap(host.byId("bind_now_btn"));
        host.settle(1500);
        // The vehicle tab links to the new current vehicle meanwhile; its "connecting" dialog goes once linked.
        for (int i = 0; i < 10 && AppHost.dialog() instanceof BLEConnectDialog; i++) host.advance(1000);
        // The success dialog is closed, then a second dialog takes the name.
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.bind_successfully)));
        host.tap(host.byId("confirm_btn"));
        host.type(host.byId("content_et"), "Blue bike");
        host.tap(host.byId("confirm_btn"));
        host.settle(1500);

        assertTrue(host.current() instanceof VehicleSwitchingActivity);
        assertTrue(host.texts().contains("Blue bike"));
        // The bound MAC must now be the current device.
        assertEquals(mac, SpUtils.INSTANCE.getStringNotSp("current_device"));
    }

    @Test
    public void aVehicleBoundToSomeoneElseIsRefused() {
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "Taken bike", false);
        // Binding the vehicle to taken2 first makes it someone else's when bind2 tries.
        Garage.rider("taken2@example.com", mac);
        MeterBike.install(mac, "Taken bike");
        scan(host, "bind2@example.com");
        host.tap(host.byText(mac));
        host.tap(host.byId("bind_now_btn"));
        host.settle(1000);
        assertEquals(AppHost.app().getString(R.string.device_has_been_bound), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof BleSearchActivity);
    }
}
