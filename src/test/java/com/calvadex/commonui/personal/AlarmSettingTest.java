package com.calvadex.commonui.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.home.Garage;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;

import java.util.Map;

/** H25: the alarm settings of the IoT e-bike from Mine, written to the bike and kept on the server. */
@RunWith(AppTestRunner.class)
public class AlarmSettingTest {
    private final AppHost host = new AppHost();
    private MeterBike bike;

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    private String open(String email, boolean nearby) {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "City bike", true);
        bike = nearby ? MeterBike.install(mac, "City bike") : null;
        Garage.rider(email, mac);
        if (nearby) Garage.bluetoothOn();
        Garage.logIn(host, email);
        if (bike != null) {
            bike.set(MeterBike.IOT, 14, (byte) 1); // unlocked with its key
            host.settle(300);
        }
        host.tap(host.byId("personal_layout"));
        host.tap(host.byId("alarm_receiving_setting_layout"));
        host.settle(500);
        assertTrue(host.current() instanceof AlarmSettingActivity);
        return mac;
    }

    @Test
    public void theMovementAlarmAndSensitivityGoToTheBikeAndTheServer() {
        String mac = open("alarm1@example.com", true);
        host.tap(host.byId("mobile_alarm_switch"));
        host.tap(host.byId("sensitivity_setting_layout"));
        host.tap(host.byText("Level 4"));
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertEquals("Level 4", Garage.text(host, "sensitivity_tv"));
        assertArrayEquals(new byte[] {1}, bike.read(MeterBike.IOT, 58, 1));
        assertArrayEquals(new byte[] {3}, bike.read(MeterBike.IOT, 51, 1));
        assertEquals("1", AppHost.server().state().vehicleState(mac).get("warnMove"));
        assertEquals("1", AppHost.server().state().vehicleState(mac).get("warnAllSwitch"));
    }

    @Test
    public void turningTheMainSwitchOffTurnsEveryAlarmOff() {
        String mac = open("alarm2@example.com", true);
        host.tap(host.byId("fall_to_the_ground_alarm_switch"));
        host.tap(host.byId("low_battery_alarm_switch"));
        // Each switch sends the whole state: the main switch is tapped once these syncs are done.
        assertTrue(serverHolds(mac, "warnAllSwitch", "1", "warnFallDown", "1", "warnLowerPower", "1"));
        host.tap(host.byId("main_alarm_switch"));
        assertTrue(serverHolds(mac, "warnAllSwitch", "0", "warnFallDown", "0", "warnLowerPower", "0"));
    }

    /** Lets the app run (at most 5 s) until the server holds these values for the vehicle. */
    private boolean serverHolds(String mac, String... keysAndValues) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            host.settle(200);
            Map<String, String> state = AppHost.server().state().vehicleState(mac);
            boolean holds = true;
            for (int i = 0; i < keysAndValues.length; i += 2) holds &= keysAndValues[i + 1].equals(state.get(keysAndValues[i]));
            if (holds || System.currentTimeMillis() > end) return holds;
        }
    }

    @Test
    public void awayFromTheBikeTheServerSetsTheMovementAlarm() {
        String mac = open("alarm3@example.com", false);
        host.tap(host.byId("mobile_alarm_switch"));
        host.settle(1000);
        assertEquals("1", AppHost.server().state().vehicleState(mac).get("warnMove"));
    }
}
