/*
 * Checks the settings screen of a simulated meter e-bike and its advanced settings: each switch,
 * picker or edit is checked in the bike's memory at a given bus and address, in the server's
 * vehicle state, or both. open creates the vehicle and bike, seeds the server, logs in near the
 * bike and opens the settings; it fills mac and bike, which synced and the checks read, so every
 * test calls open or openAdvanced first. openAdvanced goes on past the professional confirmation
 * to the advanced screen.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.view.CycleWheelView;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The vehicle settings of a meter e-bike and its advanced settings, written to
 * the bike and kept on the server; the settings and ride state synced with the server. The vehicle tab's "more" entry is hidden for every type: it is tapped as
 * its code would be.
 */
@RunWith(AppTestRunner.class)
public class DeviceSettingsTest {
    private final AppHost host = new AppHost();
    /**
     * Set by open; null until then.
     */
    private MeterBike bike;
    private String mac;

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    private void open(String email) {
        // No server data and no switches preset.
        open(email, Map.of());
    }

    /** With settings the server already holds for the vehicle, and the bike's IoT switches at those addresses on. */
    private void open(String email, Map<String, String> onServer, int... switchesOn) {
        mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "Meter bike", false);
        bike = MeterBike.install(mac, "Meter bike");
        // Set before login, so the app finds these switches already on when it reads the bike.
        for (int address : switchesOn) bike.set(MeterBike.IOT, address, (byte) 1);
        // Seeded before login, so the settings screen shows these values.
        AppHost.server().state().setVehicleData(mac, onServer);
        Garage.logInNear(host, email, mac, bike);
        host.tap(host.byId("more_layout"));
        host.settle(1500);
        assertTrue(host.current() instanceof DeviceSettingActivity);
    }

    private String synced(String key) {
        // Null when the server holds no value for the key.
        return AppHost.server().state().vehicleState(mac).get(key);
    }

    @Test
    public void unitTrackAndAlarmsGoToTheBikeAndTheServer() {
        open("settings1@example.com");
        host.tap(host.byId("mph_check_img"));
        host.tap(host.byId("riding_track_switch"));
        host.tap(host.byId("mobile_alarm_switch"));
        host.tap(host.byId("low_battery_alarm_switch"));
        host.settle(1000);
        // The unit choice lands as bytes 1, 0 at METER 0xB8; each of the three switches as byte 1
        // at its IOT address.
        assertArrayEquals(new byte[] {1, 0}, bike.read(MeterBike.METER, 0xB8, 2));
        assertArrayEquals(new byte[] {1}, bike.read(MeterBike.IOT, 0x57, 1));
        assertArrayEquals(new byte[] {1}, bike.read(MeterBike.IOT, 0x3A, 1));
        assertArrayEquals(new byte[] {1}, bike.read(MeterBike.IOT, 0x3D, 1));
        assertEquals("1", synced("unitSwitch"));
        assertEquals("1", synced("rideTrackUpload"));
        assertEquals("1", synced("warnLowerPower"));
    }

    @Test
    public void theRestReminderAndNameAreKeptOnTheServer() {
        open("settings2@example.com");
        host.tap(host.byId("rest_reminder_layout"));
        // The option is picked by its label; the screen shows the label while the server keeps
        // only the number 30.
        host.tap(host.byText("30 min"));
        host.tap(host.byId("confirm_btn"));
        host.tap(host.byId("modify_vehicle_name_layout"));
        host.type(host.byId("content_et"), "Commuter");
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertEquals("30 min", Garage.text(host, "break_reminders_tv"));
        assertEquals("30", synced("sysRestRemind"));
        assertEquals("Commuter", Garage.text(host, "vehicle_name_tv"));
        host.back();
        // back returns to the vehicle tab, which must show the new name after 1500 ms.
        host.advance(1500);
        assertTrue(host.texts().contains("Commuter"));
    }

    @Test
    public void anApnLongerThanItsFieldIsRefused() {
        openAdvanced("advanced3@example.com");
        host.tap(host.byId("modify_apn_layout"));
        // The string is 40 bytes, more than the 32-byte field at CONFIG 0x83, so a dialog must be
        // showing and the field must stay all zero.
        host.type(host.byId("apn_et"), "an.access.point.name.of.forty.bytes.long");
        host.tap(host.byId("confirm_btn"));
        host.settle(500);
        assertTrue(host.dialog() != null);
        assertArrayEquals(new byte[32], bike.read(MeterBike.CONFIG, 0x83, 32));
    }

    @Test
    public void theServersSettingsAreShownAndTheRideStateIsSynced() {
        // The server holds a 60-minute reminder and the low-battery alarm on, matching the bike's
        // switch at IOT 0x3D, so switching it off must show in both.
        open("settings3@example.com", Map.of("sysRestRemind", "60", "warnLowerPower", "1"), 0x3D);
        assertEquals("60 min", Garage.text(host, "break_reminders_tv"));
        host.tap(host.byId("low_battery_alarm_switch"));
        host.settle(500);
        assertEquals("0", synced("warnLowerPower"));
        assertArrayEquals(new byte[] {0}, bike.read(MeterBike.IOT, 0x3D, 1));
        host.back();
        // After leaving the settings, setting METER address 164 to 3 must be passed on as gear "3"
        // along with scooterPower "80".
        bike.set(MeterBike.METER, 164, (byte) 3);
        host.settle(1000);
        assertEquals("3", synced("gear"));
        assertEquals("80", synced("scooterPower"));
    }

    @Test
    public void theSelfInspectionOpensFromTheSettings() {
        open("settings4@example.com");
        host.tap(host.byId("vehicle_self_inspection_layout"));
        assertTrue(host.current() instanceof VehicleSelfInspectionActivity);
        assertTrue(host.texts().contains(AppHost.app().getString(com.calvadex.commonui.R.string.vehicle_self_inspection)));
    }

    private void openAdvanced(String email) {
        open(email);
        host.tap(host.byId("advanced_settings_layout"));
        host.tap(host.byText(AppHost.app().getString(com.calvadex.commonui.R.string.i_am_a_professional)));
        host.settle(1500);
        assertTrue(host.current() instanceof AdvancedSettingsActivity);
    }

    @Test
    public void advancedSettingsGoToTheBike() {
        openAdvanced("advanced1@example.com");
        host.tap(host.byId("setting_auto_layout"));
        ((CycleWheelView) host.byId("type_list")).setSelection(3);
        host.tap(host.byId("confirm_btn"));
        host.tap(host.byId("cruise_control_switch"));
        host.tap(host.byId("network_mode_can_data_reporting_switch"));
        host.settle(1000);
        assertEquals("3 min", Garage.text(host, "auto_shutdown_time_tv"));
        assertArrayEquals(new byte[] {3, 0}, bike.read(MeterBike.METER, 0xB4, 2));
        assertArrayEquals(new byte[] {1}, bike.read(MeterBike.CONTROLLER, 0xD0, 1));
        assertArrayEquals(new byte[] {1}, bike.read(MeterBike.CAN, 0x01, 1));
        host.tap(host.byId("setting_personalised_layout"));
        // The personalised entry must open the ride settings screen.
        assertTrue(host.current() instanceof RideSettingActivity);
    }

    @Test
    public void theApnIsWrittenAsFixedFields() {
        openAdvanced("advanced2@example.com");
        host.tap(host.byId("modify_apn_layout"));
        host.type(host.byId("apn_et"), "internet");
        host.type(host.byId("user_et"), "rider");
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertEquals("internet", Garage.text(host, "apn_tv"));
        // Each field is zero-padded to 32 ASCII bytes; the user name starts at 0xA3, 32 bytes
        // after the APN at 0x83.
        assertArrayEquals(Arrays.copyOf("internet".getBytes(StandardCharsets.US_ASCII), 32), bike.read(MeterBike.CONFIG, 0x83, 32));
        assertArrayEquals(Arrays.copyOf("rider".getBytes(StandardCharsets.US_ASCII), 32), bike.read(MeterBike.CONFIG, 0xA3, 32));
    }
}
