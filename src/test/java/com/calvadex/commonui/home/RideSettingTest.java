/*
 * Tests the ride personalisation screens opened from the Mine tab, against a simulated meter bike
 * reached over Bluetooth. open sets up the vehicle and bike, signs in near it and opens
 * RideSettingActivity. The tests then check what was written to the bike's controller by reading
 * its registers back with bike.read. Gear profiles are saved under a name, listed in
 * GearSettingsListActivity, applied back and deleted. When a profile is saved after the server has
 * ended the session, the app goes to LoginActivity.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.login.LoginActivity;
import com.calvadex.commonutils.view.CycleWheelView;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;

/** Ride personalisation from Mine: the start gear and the gear parameters, saved profiles. */
@RunWith(AppTestRunner.class)
public class RideSettingTest {
    private final AppHost host = new AppHost();
    private MeterBike bike;

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    private void open(String email) {
        // The name given here matches the one given to MeterBike.install on the next line.
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "Meter bike", false);
        bike = MeterBike.install(mac, "Meter bike");
        Garage.logInNear(host, email, mac, bike);
        host.tap(host.byId("personal_layout"));
        host.tap(host.byId("setting_personalised_layout"));
        host.settle(1000);
        // The flow relies on this check: each test taps ids found on this screen.
        assertTrue(host.current() instanceof RideSettingActivity);
    }

    @Test
    public void theChosenStartGearIsWrittenToTheBike() {
        open("ride1@example.com");
        host.tap(host.byId("start_gear_layout"));
        ((CycleWheelView) host.byId("type_list")).setSelection(2);
        // Wheel index 2 is shown as start gear "3", so the wheel counts from zero and gears count
        // from one.
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertEquals("3", Garage.text(host, "start_gear_tv"));
        // Two bytes are read back from controller register 0xD1, and the second one holds the
        // chosen start gear, 3.
        assertArrayEquals(new byte[] {1, 3}, bike.read(MeterBike.CONTROLLER, 0xD1, 2));
    }

    @Test
    public void aSavedProfileIsAppliedToTheBikeAndCanBeDeleted() {
        open("ride2@example.com");
        host.tap(host.byId("gear_setting_layout"));
        host.settle(1000);
        host.tap(host.byId("acceleration_characteristics_add"));
        host.tap(host.byId("acceleration_characteristics_add"));
        // Two increments are made before the value text is captured, so the profile holds a value
        // the later steps can check for.
        String saved = Garage.text(host, "acceleration_characteristics_value_tv");
        host.tap(host.byId("base_menu_layout"));
        host.type(host.byId("content_et"), "Hills");
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        // The value is lowered after saving, so reapplying the profile must bring the captured
        // value back.
        host.tap(host.byId("acceleration_characteristics_sub"));

        host.tap(host.byId("base_menu_layout2"));
        host.settle(1000);
        assertTrue(host.current() instanceof GearSettingsListActivity);
        host.tap(host.byText("Hills"));
        // content2_tv is the option that applies the chosen profile, as the return to
        // GearSettingActivity with the saved value shows.
        host.tap(host.byId("content2_tv"));
        host.tap(host.byId("confirm_btn"));
        assertTrue(host.current() instanceof GearSettingActivity);
        assertEquals(saved, Garage.text(host, "acceleration_characteristics_value_tv"));
        host.tap(host.byId("btn_save"));
        host.settle(1000);
        // The screen's text is parsed as a byte, so it must be a decimal in byte range. Only that
        // one byte is expected in controller register 0xD5 after btn_save.
        assertArrayEquals(new byte[] {Byte.parseByte(saved)}, bike.read(MeterBike.CONTROLLER, 0xD5, 1));

        host.tap(host.byId("base_menu_layout2"));
        host.settle(1000);
        host.tap(host.byText("Hills"));
        // content3_tv is the option that deletes the profile; afterwards "Hills" must be gone from
        // the list.
        host.tap(host.byId("content3_tv"));
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertFalse(host.texts().contains("Hills"));
    }

    @Test
    public void savingAProfileAfterASignOutElsewhereGoesBackToLogin() {
        open("ride3@example.com");
        host.tap(host.byId("gear_setting_layout"));
        host.settle(1000);
        // The session is ended on the server after the gear screen has loaded, so only the save
        // request meets the ended session.
        AppHost.server().state().endSessions("ride3@example.com");
        host.tap(host.byId("base_menu_layout"));
        host.type(host.byId("content_et"), "Hills");
        host.tap(host.byId("confirm_btn"));
        host.settle(1500);
        assertTrue(host.current() instanceof LoginActivity);
    }
}
