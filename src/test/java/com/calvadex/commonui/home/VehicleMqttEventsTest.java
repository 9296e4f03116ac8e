/*
 * Checks that vehicle messages published under an IMEI reach the vehicle tab's dashboard. Each
 * test publishes before logging in a rider whose vehicle carries that IMEI and reads dashboard
 * texts through VehicleTab.shown. forget then publishes an empty payload in a finally block.
 * freshProcess runs before each test.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * What the vehicle's IoT box publishes on the broker (Debian's mosquitto on 127.0.0.1:1883,
 * started by .ci/run) reaches the dashboard of the vehicle tab.
 */
@RunWith(AppTestRunner.class)
public class VehicleMqttEventsTest {
    private final AppHost host = new AppHost();

    @Before
    public void freshProcess() {
        VehicleTab.freshProcess();
    }

    private static void forget(String imei) throws MqttException {
        Garage.publish(imei, "");
    }

    private String shown(String id) {
        return VehicleTab.shown(host, id);
    }

    @Test
    public void theVehiclesRideInfoReachesTheDashboard() throws MqttException {
        String imei = "864000000000101";
        // The message is published before login, so the test relies on it still reaching the tab
        // once it subscribes; speed 23.5 is expected back with two decimals as "23.50".
        Garage.publish(imei, "{\"type\":\"rideInfo\",\"imei\":\"" + imei + "\",\"speed\":\"23.5\",\"totalMileage\":\"1234\","
                + "\"gear\":\"2\",\"lightModel\":\"1\",\"scooterPower\":\"66\",\"remainMileage\":\"40\",\"unit\":\"0\","
                + "\"totalDuration\":\"90\"}");
        try {
            VehicleTab.logInWith(host, "mqtt1@example.com", "44:55:66:77:01:01", "SoofunEBike_V1", "67", imei, "City e-bike");
            // Settles up to 50 × 100 = 5000 for the speed to appear before the other fields are
            // checked.
            for (int i = 0; i < 50 && !"23.50".equals(shown("speed_tv")); i++) host.settle(100);
            assertEquals("23.50", shown("speed_tv"));
            assertEquals("1234", shown("total_mileage_tv"));
            assertEquals("66", shown("power_tv"));
            assertEquals("2", shown("gear_tv"));
            assertEquals(AppHost.app().getString(R.string.lights_on), shown("light_tv"));
        } finally {
            forget(imei);
        }
    }

    @Test
    public void anotherVehiclesEventsLeaveTheDashboard() throws MqttException {
        String imei = "864000000000102";
        // The payload is published under this vehicle's IMEI but names a different device; the
        // speed staying "0" shows such a message is not applied to the dashboard.
        Garage.publish(imei, "{\"type\":\"rideInfo\",\"imei\":\"864000000000999\",\"device\":\"864000000000999\",\"speed\":\"31\"}");
        try {
            VehicleTab.logInWith(host, "mqtt2@example.com", "44:55:66:77:01:02", "SoofunEBike_V1", "67", imei, "City e-bike");
            host.settle(2000);
            assertEquals("0", shown("speed_tv"));
        } finally {
            forget(imei);
        }
    }
}
