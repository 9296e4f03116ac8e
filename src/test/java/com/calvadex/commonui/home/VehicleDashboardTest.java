/*
 * Checks what the vehicle tab's dashboard shows from two sources. One is a MeterBike simulator
 * whose battery and meter bytes are preset before a Bluetooth link is made. The other is the fake
 * server's stored vehicle data when no link exists. Values are read from the dashboard child
 * fragment through VehicleTab.shown, and each test starts from freshProcess.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;

import device.MeterBike;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The dashboard shows the vehicle's values: from the server until it is linked, then the connected vehicle's own. */
@RunWith(AppTestRunner.class)
public class VehicleDashboardTest {
    private final AppHost host = new AppHost();

    @Before
    public void freshProcess() {
        VehicleTab.freshProcess();
    }

    private MeterBike connectedBike(String email, String mac) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeterBike bike = MeterBike.install(mac, "Meter bike");
        bike.setBattery(77);
        // The bytes are written before login, so the first read after linking sees them. 3 and 1
        // come back as gear "3" and lights_on. 0x2C, 0x01 read low byte first is 0x012C = 300, the
        // expected total mileage.
        bike.set(MeterBike.METER, 164, (byte) 3, (byte) 0);
        bike.set(MeterBike.METER, 166, (byte) 1, (byte) 0);
        bike.set(MeterBike.METER, 168, (byte) 0x2C, (byte) 0x01);
        VehicleTab.logInWith(host, email, mac, "SoofunEBike_Ble_V1", "54", "863" + mac.replace(":", ""), "Meter bike");
        String connected = AppHost.app().getString(R.string.already_connected);
        // Polls up to 80 rounds of 200 advance and 100 settle for already_connected, then gives
        // one more second of app time before the caller reads the dashboard.
        for (int i = 0; i < 80 && !connected.equals(shown("connect_tv")); i++) {
            host.advance(200);
            host.settle(100);
        }
        host.advance(1000);
        return bike;
    }

    private String shown(String id) {
        return VehicleTab.shown(host, id);
    }

    @Test
    public void theConnectedVehicleFillsTheDashboard() {
        connectedBike("dash1@example.com", "33:44:55:66:01:01");
        assertEquals("77", shown("power_tv"));
        assertEquals("3", shown("gear_tv"));
        assertEquals("300", shown("total_mileage_tv"));
        assertEquals(AppHost.app().getString(R.string.km), shown("total_mileage_unit"));
        assertEquals(AppHost.app().getString(R.string.lights_on), shown("light_tv"));
    }

    @Test
    public void withoutALinkTheServerFillsTheDashboardInItsUnit() {
        String mac = "33:44:55:66:01:02";
        AppHost.server().state().addUser("dash2@example.com", AppHost.md5("secret1"), "rider");
        AppHost.server().state().addVehicle(mac, "SoofunEBike_Ble_V1", "54", "863334455660102", "Meter bike", true);
        AppHost.server().state().bindVehicle("dash2@example.com", mac);
        AppHost.server().state().addRide("dash2@example.com", mac, 4, 15);
        // unitSwitch 1 makes the dashboard show miles: 321.9 becomes "200" and 40.23 becomes
        // "25.00", which matches dividing kilometres by about 1.609.
        AppHost.server().state().setVehicleData(mac, Map.of("scooterPower", "64", "totalMileage", "321.9",
                "remainMileage", "40.23", "unitSwitch", "1"));
        // Bluetooth is never enabled here, so the dashboard can only take the server's values.
        AppHost.grantAll();
        host.logIn("dash2@example.com", "secret1");
        host.settle(1000);
        assertEquals("64", shown("power_tv"));
        assertEquals("200", shown("total_mileage_tv"));
        assertEquals(AppHost.app().getString(R.string.mi), shown("total_mileage_unit"));
        assertEquals("25.00", shown("recharge_mileage_tv"));
        assertEquals(AppHost.app().getString(R.string.mi), shown("recharge_mileage_unit"));
    }
}
