package com.calvadex.commonui.home;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import com.calvadex.commonui.AppHost;

import device.MeterBike;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Riders and vehicles for the vehicle management tests: an account on the server with vehicles of
 * the factory inventory bound to it (as a binding leaves them), logged in through the login screen.
 */
public final class Garage {
    private static final AtomicInteger next = new AtomicInteger(0x100);

    private Garage() {}

    /** Before a test: no sticky event of an earlier one left on the bus; after it: the app closed. */
    public static ExternalResource freshApp(AppHost host) {
        return new ExternalResource() {
            @Override
            protected void before() {
                EventBus.getDefault().removeAllStickyEvents();
            }

            @Override
            protected void after() {
                host.finishAll();
            }
        };
    }

    /** A new vehicle of the inventory with its own address; returns its MAC. */
    public static String vehicle(String typeKey, String type, String name, boolean online) {
        int n = next.getAndIncrement();
        String mac = String.format("AA:BB:08:00:%02X:%02X", n >> 8, n & 0xFF);
        AppHost.server().state().addVehicle(mac, typeKey, type, String.format("8608%011d", n), name, online);
        return mac;
    }

    /** The phone's Bluetooth switched on (vehicles nearby are then found and linked). */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** An account with the vehicles bound to it; the phone's permissions granted. */
    public static void rider(String email, String... macs) {
        AppHost.grantAll();
        AppHost.server().state().addUser(email, AppHost.md5("secret1"), email.substring(0, email.indexOf('@')));
        for (String mac : macs) AppHost.server().state().bindVehicle(email, mac);
    }

    /** Logs the rider in; the vehicle tab opens and links to the current vehicle when it is near. */
    public static void logIn(AppHost host, String email) {
        host.logIn(email, "secret1");
        host.advance(6000);
    }

    /** The rider, with the meter bike bound and near, logged in; the bike unlocked with its key. */
    public static void logInNear(AppHost host, String email, String mac, MeterBike bike) {
        rider(email, mac);
        bluetoothOn();
        logIn(host, email);
        bike.set(MeterBike.IOT, 14, (byte) 1);
        host.settle(300);
    }

    /** Publishes on the broker as the vehicle's IoT box would, kept there until the app has subscribed. */
    public static void publish(String imei, String json) throws MqttException {
        MqttClient box = new MqttClient("tcp://127.0.0.1:1883", "box_" + imei, new MemoryPersistence());
        box.connect();
        box.publish("calvadex/device/" + imei, json.getBytes(StandardCharsets.UTF_8), 1, true);
        box.disconnect();
        box.close();
    }

    /** Presses a row of a list long, as a finger would. */
    public static void longPress(AppHost host, String text) {
        View v = host.byText(text);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        host.settle(300);
    }

    public static String text(AppHost host, String id) {
        return ((TextView) host.byId(id)).getText().toString();
    }
}
