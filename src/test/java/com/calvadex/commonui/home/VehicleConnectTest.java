/*
 * Checks the vehicle tab's Bluetooth link against a MeterBike simulator installed under a MAC.
 * Each test enables the shadow Bluetooth adapter or leaves it off and logs in a rider bound to
 * that MAC through logInWithMeterBike. It then polls the connect_tv status with waitForStatus and
 * reads the latest toast. freshProcess runs before each test, so earlier screens and the shared
 * connecting dialog do not interfere.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.dialog.BLEConnectDialog;

import device.MeterBike;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The vehicle tab connects the vehicle over Bluetooth, and its button disconnects and connects it. */
@RunWith(AppTestRunner.class)
public class VehicleConnectTest {
    private final AppHost host = new AppHost();

    @Before
    public void freshProcess() {
        VehicleTab.freshProcess();
    }

    private void logInWithMeterBike(String email, String mac) {
        // The IMEI is "862" followed by the MAC without colons, so "22:33:44:55:01:01" gives
        // "862223344550101" and each test's vehicle is distinct.
        VehicleTab.logInWith(host, email, mac, "SoofunEBike_Ble_V1", "54", "862" + mac.replace(":", ""), "Meter bike");
    }

    private String status() {
        return VehicleTab.shown(host, "connect_tv");
    }

    /** Lets app time pass until the tab shows the status (at most 16 s; the answers come in real time). */
    private void waitForStatus(int status) {
        String wanted = AppHost.app().getString(status);
        // Each round moves app time on by 200 and settles for 100; when the 80 rounds run out, the
        // final assertEquals reports the last status seen.
        for (int i = 0; i < 80 && !wanted.equals(status()); i++) {
            host.advance(200);
            host.settle(100);
        }
        assertEquals(wanted, status());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads four bytes, low byte first, as an unsigned 32-bit value; the & 0xFFL keeps negative
     * bytes from sign-extending, so {0x10, 0x27, 0x00, 0x00} gives 10000.
     */
    private static long u32(byte[] b) {
        return b[0] & 0xFFL | (b[1] & 0xFFL) << 8 | (b[2] & 0xFFL) << 16 | (b[3] & 0xFFL) << 24;
    }

    @Test
    public void openingTheTabConnectsTheVehicleAndSetsItsClock() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeterBike bike = MeterBike.install("22:33:44:55:01:01", "Meter bike");
        logInWithMeterBike("connect1@example.com", "22:33:44:55:01:01");
        waitForStatus(R.string.already_connected);
        assertTrue(bike.proven());
        assertEquals(AppHost.app().getString(R.string.connected), toast());
        // The four bytes at offset 62 of the IOT area must hold a seconds count within 120 of the
        // JVM's clock, which is how the test sees that the clock was set.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - u32(bike.read(MeterBike.IOT, 62, 4))) < 120);
    }

    @Test
    public void theConnectButtonDisconnectsAndConnectsAgain() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeterBike bike = MeterBike.install("22:33:44:55:01:02", "Meter bike");
        logInWithMeterBike("connect2@example.com", "22:33:44:55:01:02");
        waitForStatus(R.string.already_connected);

        host.tap(host.byId("connect_layout"));
        waitForStatus(R.string.not_connected);
        assertEquals(AppHost.app().getString(R.string.disconnected), toast());
        assertFalse(bike.connected());

        host.tap(host.byId("connect_layout"));
        waitForStatus(R.string.already_connected);
        // Reconnecting from the button leaves no BLEConnectDialog on top once the status reads
        // connected.
        assertFalse(AppHost.dialog() instanceof BLEConnectDialog);
        assertEquals(AppHost.app().getString(R.string.connected), toast());
        assertTrue(bike.proven());
    }

    @Test
    public void withBluetoothOffTheButtonTurnsItOn() {
        // Bluetooth stays off here, so the tap on connect_layout is expected to switch the adapter
        // on without linking.
        MeterBike.install("22:33:44:55:01:03", "Meter bike");
        logInWithMeterBike("connect3@example.com", "22:33:44:55:01:03");
        host.tap(host.byId("connect_layout"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(AppHost.app().getString(R.string.not_connected), status());
    }

    @Test
    public void aVehicleOutOfReachIsNotFound() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // No MeterBike is installed for this MAC, so the search finds nothing; the loop gives it
        // up to 60 × 500 = 30000 of app time to toast device_no_found.
        logInWithMeterBike("connect4@example.com", "22:33:44:55:01:04");
        String notFound = AppHost.app().getString(R.string.device_no_found);
        for (int i = 0; i < 60 && !notFound.equals(toast()); i++) host.advance(500);
        assertEquals(notFound, toast());
        assertFalse(AppHost.dialog() instanceof BLEConnectDialog);
        assertEquals(AppHost.app().getString(R.string.not_connected), status());
    }
}
