package com.calvadex.commonui;

import android.content.Intent;

import com.calvadex.commonui.home.Garage;
import com.calvadex.commonui.login.WelcomeActivity;

import backend.BackendServer;
import device.CableLock;
import device.DriveDevice;
import device.MeterBike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;

/**
 * The start command's runner, not a test (the normal test run leaves it out): boots the app from
 * its launcher with the backend stand-in running and walks the steps in -Dwalk.steps, separated
 * by ';': {@code tap:<view id>}, {@code text:<shown text>} (tap it), {@code type:<view id>=<text>},
 * {@code code:<view id>=<account>} (types the code the server mailed to that account),
 * {@code user:<email>=<password>} (an account already registered on the server),
 * {@code bike:<typeKey>=<name>} (a vehicle of that type bound to the last user's account, its
 * device stand-in near the phone with Bluetooth on),
 * {@code back}, {@code wait:<ms>} (app time), {@code open:<activity class>}. After the start and
 * each step it prints the screen's visible texts and saves target/walk/NN.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppWalk {
    /** The vehicle type (as the server keeps it) of each typeKey. */
    private static final Map<String, String> TYPES = Map.of("SoofunBleBike_V1", "61", "SoofunBleBike_UART_V1", "62",
            "SoofunEBike_Ble_V1", "54", "SoofunEBike_Circle_Ble_V1", "55", "SoofunEBike_V1", "67", "Cable_Lock_Ble_V1", "71");

    @Test
    public void walk() throws Exception {
        if (Boolean.parseBoolean(System.getProperty("walk.grant", "true"))) AppHost.grantAll();
        AppHost host = new AppHost();
        host.launch(WelcomeActivity.class);
        show(host, 0, "start");
        String steps = System.getProperty("walk.steps", "");
        int n = 0;
        String user = null;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            n++;
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            try {
                if (step.startsWith("tap:")) host.tap(host.byId(arg));
                else if (step.startsWith("text:")) host.tap(host.byText(arg));
                else if (step.startsWith("type:")) host.type(host.byId(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
                else if (step.startsWith("code:")) host.type(host.byId(arg.substring(0, arg.indexOf('='))), BackendServer.lastCode(arg.substring(arg.indexOf('=') + 1)));
                else if (step.startsWith("user:")) AppHost.server().state().addUser(user = arg.substring(0, arg.indexOf('=')), AppHost.md5(arg.substring(arg.indexOf('=') + 1)), arg.substring(0, arg.indexOf('@')));
                else if (step.startsWith("bike:")) bike(user, arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                else if (step.equals("back")) host.back();
                else if (step.startsWith("wait:")) for (long t = 0; t < Long.parseLong(arg); t += 50) host.advance(50); // in steps, as links answer in real time
                else if (step.startsWith("open:")) host.launch(new Intent(AppHost.app(), Class.forName(arg)));
                else System.out.println("unknown step " + step);
                host.settle(500);
            } catch (AssertionError e) {
                System.out.println("step " + n + " (" + step + "): " + e.getMessage());
            }
            show(host, n, step);
        }
    }

    /** Registers a vehicle of the type, binds it to the account and puts its device near the phone. */
    private static void bike(String user, String typeKey, String name) {
        String mac = Garage.vehicle(typeKey, TYPES.get(typeKey), name, typeKey.equals("SoofunEBike_V1"));
        AppHost.server().state().bindVehicle(user, mac);
        switch (typeKey) {
            case "Cable_Lock_Ble_V1" -> CableLock.install(mac, name, "1234");
            case "SoofunBleBike_V1" -> DriveDevice.install(mac, DriveDevice.Kind.CAN, name);
            case "SoofunBleBike_UART_V1" -> DriveDevice.install(mac, DriveDevice.Kind.UART, name);
            default -> MeterBike.install(mac, name);
        }
        Garage.bluetoothOn();
    }

    private static void show(AppHost host, int n, String step) throws Exception {
        String name = host.current() == null ? "(no activity)" : host.current().getClass().getSimpleName();
        System.out.println("== " + n + " " + step + " -> " + name + (AppHost.dialog() != null ? " + " + AppHost.dialog().getClass().getSimpleName() : ""));
        for (String t : host.texts()) System.out.println("   " + t);
        if (host.current() != null) host.snapshot(new File(String.format("target/walk/%02d.png", n)));
    }
}
