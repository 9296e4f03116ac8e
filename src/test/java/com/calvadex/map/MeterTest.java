/*
 * Signs a rider in with a bound vehicle whose data sets the unit switch, opens the meter on the
 * map tab, and publishes one ride message through Garage to check the speed, unit and gear shown
 * and the swap to the night pager. The finally block publishes an empty payload for the IMEI
 * whatever the outcome.
 */
package com.calvadex.map;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.home.Garage;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;

/** The speedometer view of the map tab shows the vehicle's live speed and gear in its unit, by day or by night. */
@RunWith(AppTestRunner.class)
public class MeterTest {
    private final AppHost host = new AppHost();

    @After
    public void leave() {
        host.finishAll();
    }

    /**
     * Reads the current text of the TextView with this id.
     */
    private String shown(String id) {
        return ((TextView) host.byId(id)).getText().toString();
    }

    @Test
    public void theMeterShowsTheRideInMilesAnHour() throws MqttException {
        String imei = "864000000013031", mac = "AA:BB:CC:00:13:31";
        try {
            AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", imei, "Map bike", true);
            AppHost.addAccount("meter1@example.com", "secret1");
            AppHost.server().state().bindVehicle("meter1@example.com", mac);
            // The vehicle's data carries unitSwitch "1" and the message below unit "1"; with both,
            // the speed label is expected in mi/h.
            AppHost.server().state().setVehicleData(mac, Map.of("unitSwitch", "1"));
            AppHost.grantAll();
            host.logIn("meter1@example.com", "secret1");
            host.settle(1500);
            host.tap(host.byId("map_layout"));
            host.tap(host.byId("tab_meter"));
            Garage.publish(imei, "{\"type\":\"rideInfo\",\"imei\":\"" + imei + "\",\"speed\":\"40\",\"gear\":\"3\","
                    + "\"remainMileage\":\"32.19\",\"unit\":\"1\"}");
            // The message arrives asynchronously, so this polls up to 50 times 100 ms, about 5 s,
            // until gear 3 is shown.
            for (int i = 0; i < 50 && !"3".equals(shown("btn_gear_tv")); i++) host.settle(100);
            assertEquals(View.VISIBLE, host.byId("meter_layout").getVisibility());
            ((ViewPager) host.byId("meter_sun_viewpager")).setCurrentItem(3);
            // Page index 3 of the day pager is shown before its speed is read; the 40 in the
            // message is expected as 24.86 mi/h.
            host.settle(300);
            assertEquals("24.86", shown("meter_sun_speed_tv"));
            assertEquals(AppHost.app().getString(R.string.mi_h), shown("meter_sun_speed_unit"));
            assertEquals("3", shown("btn_gear_tv"));
            // Eye protection swaps the day pager for the night pager.
            host.tap(host.byId("btn_eye_protection"));
            assertEquals(View.VISIBLE, host.byId("meter_moon_viewpager").getVisibility());
            assertEquals(View.GONE, host.byId("meter_sun_viewpager").getVisibility());
        } finally {
            Garage.publish(imei, "");
        }
    }
}
