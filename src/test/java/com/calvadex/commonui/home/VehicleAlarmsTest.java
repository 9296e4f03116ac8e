/*
 * Drives the vehicle tab's alarm pop-ups end to end. Each test publishes a vehicle message keyed
 * by IMEI through Garage, logs in a rider bound to that vehicle with VehicleTab.logInWith, waits
 * for the matching dialog with popUp and taps its confirm button. Confirmation is checked through
 * the fake server's alarmAck field for the vehicle's MAC. freshProcess resets process state before
 * each test and closeTheApp finishes the screens after it. A finally block publishes an empty
 * payload for the IMEI, so this cleanup runs even when an assertion fails.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.dialog.FaultAlarmDialog;
import com.calvadex.commonui.dialog.FenceAlarmDialog;
import com.calvadex.commonui.dialog.NewMobileAlarmDialog;
import com.calvadex.commonui.dialog.RemindAutoOffDialog;

import device.MeterBike;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The alarms the vehicle's IoT box publishes on the broker (mosquitto on 127.0.0.1:1883) pop
 * up over the vehicle tab, and "Confirm" tells the server the user saw them.
 */
@RunWith(AppTestRunner.class)
public class VehicleAlarmsTest {
    private final AppHost host = new AppHost();

    @Before
    public void freshProcess() {
        VehicleTab.freshProcess();
    }

    @After
    public void closeTheApp() {
        host.finishAll();
    }

    /**
     * Fails with the dialog type's simple name unless Rider.until reports, within 5000, that the
     * dialog on top is of that type; the cast afterwards reads AppHost.dialog() again.
     */
    private <T extends Dialog> T popUp(Class<T> type) {
        assertTrue(type.getSimpleName() + " did not pop up", Rider.until(host, () -> type.isInstance(AppHost.dialog()), 5000));
        return type.cast(AppHost.dialog());
    }

    private String title() {
        return ((TextView) host.byId("title_tv")).getText().toString();
    }

    /**
     * Reads the alarmAck value the server keeps per vehicle MAC; the test compares it with what
     * each confirmed alarm should leave, for example "2" after the falling alarm.
     */
    private String acknowledged(String mac) {
        return AppHost.server().state().vehicleState(mac).get("alarmAck");
    }

    @Test
    public void moveFenceAndFaultAlarmsPopUpAndConfirmingTellsTheServer() throws MqttException {
        String mac = "44:55:66:77:04:01", imei = "864000000000401";
        // This warn with status 5 goes out before login; the check after settling shows it does
        // not pop the new-mobile alarm dialog.
        Garage.publish(imei, "{\"type\":\"warn\",\"device\":\"" + imei + "\",\"status\":\"5\"}");
        try {
            VehicleTab.logInWith(host, "alarm1@example.com", mac, "SoofunEBike_V1", "67", imei, "City e-bike");
            host.settle(2000);
            assertFalse(AppHost.dialog() instanceof NewMobileAlarmDialog);

            // Status 2 with a timestamp is the case expected to pop NewMobileAlarmDialog titled
            // falling_to_the_ground.
            Garage.publish(imei, "{\"type\":\"warn\",\"device\":\"" + imei + "\",\"status\":\"2\",\"timestamp\":\"1700000000\"}");
            popUp(NewMobileAlarmDialog.class);
            assertEquals(AppHost.app().getString(R.string.falling_to_the_ground), title());
            assertEquals("City e-bike", ((TextView) host.byId("alarm_device_name_tv")).getText().toString());
            host.tap(host.byId("btn_confirm"));
            // Confirming has to reach the server within 3000, where the acknowledgement for this
            // alarm reads "2".
            assertTrue(Rider.until(host, () -> "2".equals(acknowledged(mac)), 3000));

            // A leave message gives FenceAlarmDialog and acknowledgement "100"; the error message
            // below gives FaultAlarmDialog and "101".
            Garage.publish(imei, "{\"type\":\"leave\",\"device\":\"" + imei + "\",\"enclosureName\":\"Home\"}");
            popUp(FenceAlarmDialog.class);
            assertEquals(AppHost.app().getString(R.string.leave_the_fence), title());
            host.tap(host.byId("btn_confirm"));
            assertTrue(Rider.until(host, () -> "100".equals(acknowledged(mac)), 3000));

            Garage.publish(imei, "{\"type\":\"error\",\"device\":\"" + imei + "\",\"errorCode\":\"E07\",\"errorInfo\":\"motor\"}");
            popUp(FaultAlarmDialog.class);
            assertEquals(AppHost.app().getString(R.string.vehicle_breakdown), title());
            host.tap(host.byId("btn_confirm"));
            assertTrue(Rider.until(host, () -> "101".equals(acknowledged(mac)), 3000));
        } finally {
            Garage.publish(imei, "");
        }
    }

    @Test
    public void theAutoOffReminderPopsUpOnlyWhileTheVehicleIsLinked() throws MqttException {
        String mac = "44:55:66:77:04:02", imei = "864000000000402";
        // The same rest message serves both halves: unlinked it must not pop up, and once linked
        // it is republished with cyclingTime 50. replace only swaps the "45" inside the JSON,
        // because the IMEI holds no "45".
        String rest = "{\"type\":\"rest\",\"device\":\"" + imei + "\",\"cyclingTime\":\"45\"}";
        Garage.publish(imei, rest);
        try {
            MeterBike bike = MeterBike.install(mac, "Meter bike");
            VehicleTab.logInWith(host, "alarm2@example.com", mac, "SoofunEBike_Ble_V1", "54", imei, "Meter bike");
            host.settle(2000);
            assertFalse(AppHost.dialog() instanceof RemindAutoOffDialog);

            // Bluetooth is switched on before the connect tap, and the loop gives the link up to
            // 80 × 200 = 16000 of app time to show already_connected; bike.proven() then asserts
            // the link completed.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            host.tap(host.byId("connect_layout"));
            String linked = AppHost.app().getString(R.string.already_connected);
            for (int i = 0; i < 80 && !linked.equals(VehicleTab.shown(host, "connect_tv")); i++) host.advance(200);
            assertTrue(bike.proven());

            Garage.publish(imei, rest.replace("45", "50"));
            popUp(RemindAutoOffDialog.class);
            assertEquals(AppHost.app().getString(R.string.rest_reminder_title), title());
            host.tap(host.byId("btn_confirm"));
            // Confirming closes the reminder, so no RemindAutoOffDialog remains on top.
            assertFalse(AppHost.dialog() instanceof RemindAutoOffDialog);
        } finally {
            Garage.publish(imei, "");
        }
    }
}
