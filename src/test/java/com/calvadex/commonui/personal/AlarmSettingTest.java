package com.calvadex.commonui.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.home.Garage;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The alarm settings of the IoT e-bike from Mine, written to the bike and kept on the server. */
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
        int before = alarmSyncs(mac, 0).size();
        host.tap(host.byId("fall_to_the_ground_alarm_switch")); // two syncs: the main switch comes on with it
        host.tap(host.byId("low_battery_alarm_switch"));
        alarmSyncs(mac, before + 3);
        host.tap(host.byId("main_alarm_switch"));
        for (String id : List.of("main_alarm_switch", "fall_to_the_ground_alarm_switch", "low_battery_alarm_switch")) {
            assertEquals(id, R.drawable.switch_off, shadowOf(((ImageView) host.byId(id)).getDrawable()).getCreatedFromResId());
        }
        // Each alarm turned off sends its own whole-state sync and the main switch one more; they go
        // out at once and arrive in any order, so the last one sent is known by its content.
        List<Map<String, String>> sent = alarmSyncs(mac, before + 6).subList(before + 3, before + 6);
        Map<String, String> allOff = Map.of("warnAllSwitch", "0", "warnArea", "0", "warnMove", "0",
                "warnFallDown", "0", "warnTearDown", "0", "warnLowerPower", "0");
        assertTrue(sent.toString(), sent.stream().anyMatch(sync -> sync.entrySet().containsAll(allOff.entrySet())));
    }

    /** The alarm syncs the server has received for the vehicle, once there are n (the app runs at most 5 s). */
    private List<Map<String, String>> alarmSyncs(String mac, int n) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            List<Map<String, String>> syncs = new ArrayList<>(AppHost.server().state().syncs(mac));
            syncs.removeIf(sync -> !sync.containsKey("warnFallDown"));
            if (syncs.size() >= n) return syncs;
            assertTrue("the server received " + syncs.size() + " alarm syncs of " + n, System.currentTimeMillis() < end);
            host.settle(200);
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
