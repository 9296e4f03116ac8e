/*
 * Checks a Bluetooth cable lock on the vehicle tab: once the app has given the lock its key and
 * connected, the unlock button must open it, and the voltage the lock reports must show as a
 * battery percentage.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.utils.DeviceManager;
import com.calvadex.commonutils.utils.PublicUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;

import device.CableLock;

/** The cable lock on the vehicle tab: its unlock button and its status reports. */
@RunWith(AppTestRunner.class)
public class CableLockTest {
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource rider = Rider.onBluetooth(host);

    @Test
    public void theLockButtonOpensTheLockAndItsReportsShowTheBattery() {
        String mac = Garage.vehicle("Cable_Lock_Ble_V1", "71", "Cable_Lock_Ble_V1", false);
        CableLock lock = CableLock.install(mac, "cable lock", "1234");
        lock.setVoltage(3950);
        Rider.signInWithVehicle(host, "cable@example.com", "secret1", mac);
        // Linking may take up to 30 s of simulated time before the button is tried.
        assertTrue(Rider.running(host, () -> lock.keyGiven() && DeviceManager.INSTANCE.isConnect(mac), 30000));

        host.tap(host.byId("unlock_layout"));
        assertTrue(Rider.running(host, lock::unlocked, 10000));
        // The expected text comes from the app's own conversion of the 3950 set above, so the
        // check holds whatever that mapping is.
        String percent = String.valueOf(PublicUtils.INSTANCE.getDevicePowerPercentage(3950));
        assertTrue(Rider.running(host, () -> percent.equals(Garage.text(host, "power_tv")), 10000));
    }
}
