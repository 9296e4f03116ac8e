/*
 * Checks the alarm bell button of the vehicle tab three ways: over a Bluetooth-linked simulated
 * bike, whose own bell state is watched; through the server; and for a vehicle that can't be
 * reached, where a failure toast must appear. The Rider rule prepares each test around the shared
 * host.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import device.MeterBike;

/** The alarm bell (find my bike) of an IoT e-bike from the vehicle tab. */
@RunWith(AppTestRunner.class)
public class AlarmBellTest {
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource rider = Rider.onBluetooth(host);

    @Test
    public void ringAndStopOverBluetooth() {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "SoofunEBike_V1", false);
        MeterBike bike = Rider.linkedBike(host, "bell-ble@example.com", mac);

        host.tap(host.byId("alarm_bell_layout"));
        host.tap(host.byId("open_layout"));
        // running waits up to 10000 ms for the bike to report its bell on; stopping is checked the
        // same way.
        assertTrue(Rider.running(host, bike::alarmBell, 10000));
        host.tap(host.byId("alarm_bell_layout"));
        host.tap(host.byId("close_layout"));
        assertTrue(Rider.running(host, () -> !bike.alarmBell(), 10000));
        // After ringing over Bluetooth the server must not hold the bell as on.
        assertNotEquals("1", AppHost.server().state().vehicleState(mac).get("alarmBell"));
    }

    @Test
    public void withoutBluetoothTheServerRingsIt() {
        // No MeterBike is created here and the vehicle is made with true as its last argument; the
        // bell must then end up "1" on the server.
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "SoofunEBike_V1", true);
        Rider.signInWithVehicle(host, "bell-net@example.com", "secret1", mac);
        host.settle(1500);

        host.tap(host.byId("alarm_bell_layout"));
        host.tap(host.byId("open_layout"));
        host.settle(1000);
        assertEquals("1", AppHost.server().state().vehicleState(mac).get("alarmBell"));
    }

    @Test
    public void aVehicleOutOfReachShowsTheFailure() {
        // The same vehicle with false and no bike: the command must fail and the operation_failed
        // toast must have been shown.
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "SoofunEBike_V1", false);
        Rider.signInWithVehicle(host, "bell-off@example.com", "secret1", mac);
        host.settle(1500);

        host.tap(host.byId("alarm_bell_layout"));
        host.tap(host.byId("open_layout"));
        host.settle(1000);
        assertTrue(ShadowToast.showedToast(AppHost.app().getString(R.string.operation_failed)));
    }
}
