/*
 * Exercises the vehicle tab's power button with and without a Bluetooth link. With a linked meter
 * bike, each tap toggles the bike's unlocked state and the standby label, and the server's status
 * for the MAC follows as "1" or "0". Without a link, powering on goes through a prompt that must
 * be confirmed. Powering off is refused while a ride is flagged for that vehicle in local storage.
 * The rule grants permissions and turns Bluetooth on before each test, then closes the app and its
 * links afterwards.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.utils.SpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;

import device.MeterBike;

/** The power (standby) button of the vehicle tab: network and Bluetooth together. */
@RunWith(AppTestRunner.class)
public class PowerSwitchTest {
    private final AppHost host = new AppHost();

    /**
     * The rule applies to both tests, so the network test also starts with permissions granted and
     * ends with links closed.
     */
    @Rule
    public final ExternalResource rider = Rider.onBluetooth(host);

    @Test
    public void powerOnAndOffOverBluetooth() {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "SoofunEBike_V1", false);
        MeterBike bike = Rider.linkedBike(host, "power-ble@example.com", mac);
        String on = AppHost.app().getString(R.string.boot_up), off = AppHost.app().getString(R.string.shutdown_str);

        host.tap(host.byId("standby_layout"));
        // The bike and the label are checked together, so the label alone cannot pass the test
        // before the bike has answered. The wait is up to 15 s of real time while the app's clock
        // advances.
        assertTrue(Rider.running(host, () -> bike.unlocked() && on.equals(Garage.text(host, "standby_tv")), 15000));
        // The server's status is checked after the bike has changed, so the shorter 5 s wait only
        // covers the upload.
        assertTrue(Rider.running(host, () -> "1".equals(AppHost.server().state().vehicleState(mac).get("status")), 5000));

        host.tap(host.byId("standby_layout"));
        assertTrue(Rider.running(host, () -> !bike.unlocked() && off.equals(Garage.text(host, "standby_tv")), 15000));
        assertTrue(Rider.running(host, () -> "0".equals(AppHost.server().state().vehicleState(mac).get("status")), 5000));
    }

    @Test
    public void withoutBluetoothPowerOnIsConfirmedAndPowerOffRefusedWhileRiding() {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "SoofunEBike_V1", true);
        Rider.signInWithVehicle(host, "power-net@example.com", "secret1", mac);
        // The settle gives the vehicle tab time to load the bound vehicle before the button is
        // tapped.
        host.settle(1500);

        host.tap(host.byId("standby_layout"));
        // Without a link, the first tap only opens a dialog whose content_tv holds the network
        // boot prompt; nothing is sent until confirm_btn is tapped.
        assertEquals(AppHost.app().getString(R.string.network_boot_prompt), ((TextView) host.byId("content_tv")).getText().toString());
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertEquals("1", AppHost.server().state().vehicleState(mac).get("status"));
        // The label is checked only after the app's clock moves 2.5 s on, so its update runs on
        // the main looper's clock rather than at once.
        host.advance(2500);
        assertEquals(AppHost.app().getString(R.string.boot_up), Garage.text(host, "standby_tv"));

        // A ride in progress on this vehicle: powering off is refused with a hint.
        SpUtils.INSTANCE.putNotSp(mac + "_ride_status", "1");
        // With "1" stored under the MAC plus "_ride_status", the tap shows the shutdown prompt
        // instead of powering off.
        host.tap(host.byId("standby_layout"));
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.network_shutdown_prompt)));
        // The status is still "1", so no power-off request reached the server.
        assertEquals("1", AppHost.server().state().vehicleState(mac).get("status"));
    }
}
