/*
 * Checks that each quick vehicle setting on the Mine tab reaches a simulated meter e-bike over
 * Bluetooth and, for some, the server too. The linked helper installs a MeterBike, seeds the rider
 * and vehicle, logs in, waits until the app is connected and has proved its key to the bike, then
 * opens the Mine tab and waits for the bike's values to load. Tests then tap a control and read
 * the bike's memory by area, offset and length, or the server's vehicle state by key.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.home.Garage;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.utils.DeviceManager;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The quick vehicle settings of the Mine tab, written to the linked meter e-bike and kept on the server. */
@RunWith(AppTestRunner.class)
public class QuickVehicleSettingsTest {
    /**
     * One host per test instance; the rule below is built from this same instance.
     */
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    /** A rider's meter e-bike near the phone, linked from the vehicle tab; then the Mine tab. */
    private MeterBike linked(String email, String mac, boolean switchedOn) {
        // Bluetooth has to be on before the bike is installed and the app tries to connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeterBike bike = MeterBike.install(mac, "Meter bike");
        // Writing 1 at IOT offset 14 unlocks the simulated bike, which the lock-dependent settings
        // need; passing false leaves it locked.
        if (switchedOn) bike.set(MeterBike.IOT, 14, (byte) 1);
        // The last argument is built from the MAC: "44:55:66:77:02:01" loses its colons to
        // "445566770201", drops its first digit to "45566770201" and gets the prefix, giving
        // "861345566770201".
        Mine.riderWithVehicle(email, mac, "SoofunEBike_Ble_V1", "54", "8613" + mac.replace(":", "").substring(1));
        AppHost.grantAll();
        host.logIn(email, "secret1");
        // Polls up to 80 rounds until the app reports the MAC connected and the bike has seen a
        // valid key; the assert after the loop turns a timeout into a test failure.
        for (int i = 0; i < 80 && !(DeviceManager.INSTANCE.isConnect(mac) && bike.proven()); i++) {
            host.advance(200);
            host.settle(100);
        }
        assertTrue(bike.proven());
        host.tap(host.byId("personal_layout"));
        // The block shows what the bike holds: its auto-off time, 10 minutes.
        String tenMinutes = String.format(AppHost.app().getString(R.string.minute_des), "10");
        // Waits up to 100 short settles for the label, since the value arrives only after the bike
        // answers.
        for (int i = 0; i < 100 && !tenMinutes.equals(text("auto_shutdown_time_tv")); i++) host.settle(100);
        assertEquals(tenMinutes, text("auto_shutdown_time_tv"));
        // Its other reads of the bike (the tab reads the whole bike more than once) end and reach the server.
        host.settle(1000);
        return bike;
    }

    private String text(String id) {
        return ((TextView) host.byId(id)).getText().toString();
    }

    private String setting(String mac, String key) {
        // The server keeps vehicle settings per MAC as strings keyed by setting name.
        return AppHost.server().state().vehicleState(mac).get(key);
    }

    @Test
    public void milesPerHourIsWrittenToTheMeterAndTheServer() {
        MeterBike bike = linked("unit1@example.com", "44:55:66:77:02:01", true);
        host.tap(host.byId("mph_check_img"));
        host.settle(1000);
        // The two bytes at offset 184 of the meter area become {1, 0} once miles per hour is
        // picked.
        assertArrayEquals(new byte[] {1, 0}, bike.read(MeterBike.METER, 184, 2));
        assertEquals("1", setting("44:55:66:77:02:01", "unitSwitch"));
    }

    @Test
    public void theUnitStaysWhileTheBikeIsLocked() {
        MeterBike bike = linked("unit2@example.com", "44:55:66:77:02:02", false);
        host.tap(host.byId("mph_check_img"));
        host.settle(500);
        // With the bike locked, the tap only shows the unlock toast and the meter keeps {0, 0}.
        assertEquals(AppHost.app().getString(R.string.please_unlock_first), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[] {0, 0}, bike.read(MeterBike.METER, 184, 2));
    }

    @Test
    public void theAutoShutdownTimeIsWrittenToTheMeter() {
        MeterBike bike = linked("off1@example.com", "44:55:66:77:02:03", true);
        host.tap(host.byId("setting_auto_layout"));
        ((com.calvadex.commonutils.view.CycleWheelView) Mine.popup("type_list")).setSelection(3);
        host.tap(Mine.popup("confirm_btn"));
        host.settle(1000);
        // Wheel entry 3 is written as {3, 0} at offset 180 and shown as 3 minutes.
        assertArrayEquals(new byte[] {3, 0}, bike.read(MeterBike.METER, 180, 2));
        assertEquals(String.format(AppHost.app().getString(R.string.minute_des), "3"),
                text("auto_shutdown_time_tv"));
    }

    @Test
    public void theGpsIntervalIsWrittenToTheBike() {
        MeterBike bike = linked("gps1@example.com", "44:55:66:77:02:04", true);
        String five = String.format(AppHost.app().getString(R.string.second_des), "5");
        host.tap(host.byId("GPS_positioning_tracking_interval_layout"));
        host.tap(host.byText(five));
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertArrayEquals(new byte[] {5, 0}, bike.read(MeterBike.IOT, 80, 2));
        assertEquals(five, text("tv_GPS_positioning_tracking_interval"));
    }

    @Test
    public void cruiseControlIsWrittenToTheControllerAndTheServer() {
        MeterBike bike = linked("cruise1@example.com", "44:55:66:77:02:05", true);
        host.tap(host.byId("cruise_control_switch"));
        host.settle(1000);
        // The cruise setting is a single byte in the controller area, and the server stores it as
        // "1".
        assertEquals(1, bike.read(MeterBike.CONTROLLER, 208, 1)[0]);
        assertEquals("1", setting("44:55:66:77:02:05", "cruiseControl"));
    }
}
