/*
 * Checks the anti-theft password screen against a simulated circle e-bike installed at the
 * vehicle's MAC. The open helper builds the vehicle, the rider and the binding, turns Bluetooth
 * on, logs in and opens the setting from Mine. Each test then reads four bytes back with
 * bike.read(MeterBike.IOT, 137, 4) to see what the bike holds after the confirm tap.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.dialog.SettingSuccessDialog;
import com.calvadex.commonui.home.Garage;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The anti-theft password of the circle e-bike from Mine, written to the linked bike. */
@RunWith(AppTestRunner.class)
public class AntiTheftPasswordTest {
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    private MeterBike open(String email) {
        String mac = Garage.vehicle("SoofunEBike_Circle_Ble_V1", "55", "Circle bike", false);
        MeterBike bike = MeterBike.install(mac, "Circle bike");
        Garage.rider(email, mac);
        Garage.bluetoothOn();
        Garage.logIn(host, email);
        host.tap(host.byId("personal_layout"));
        host.tap(host.byId("anti_theft_password_setting_layout"));
        assertTrue(host.current() instanceof AntiTheftPasswordSettingActivity);
        return bike;
    }

    @Test
    public void theNewPasswordIsWrittenToTheBike() {
        MeterBike bike = open("guard1@example.com");
        host.type(host.byId("password_view"), "4213");
        host.tap(host.byId("btn_confirm"));
        host.settle(500);
        // Each typed digit is stored as one byte, so 4213 is read back as 4, 2, 1, 3.
        assertArrayEquals(new byte[] {4, 2, 1, 3}, bike.read(MeterBike.IOT, 137, 4));
        assertTrue(AppHost.dialog() instanceof SettingSuccessDialog);
    }

    @Test
    public void aDigitAboveFourIsRefused() {
        MeterBike bike = open("guard2@example.com");
        host.type(host.byId("password_view"), "1252");
        host.tap(host.byId("btn_confirm"));
        host.settle(500);
        assertEquals(AppHost.app().getString(R.string.anti_theft_hint), ShadowToast.getTextOfLatestToast());
        // The refused 1252 leaves the bike holding 1, 2, 3, 4, the value it had before the
        // attempt.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, bike.read(MeterBike.IOT, 137, 4));
    }
}
