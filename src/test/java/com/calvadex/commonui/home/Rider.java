package com.calvadex.commonui.home;

import android.app.Activity;

import com.calvadex.commonui.AppHost;

import device.MeterBike;

/** A rider whose account already has a vehicle bound (as a binding would leave it), logged in through the login screen. */
final class Rider {
    private Rider() {}

    static Activity signInWithVehicle(AppHost host, String email, String password, String mac) {
        // The bus outlives a test: a vehicle list posted by an earlier one must not be taken for ours.
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
        AppHost.server().state().addUser(email, AppHost.md5(password), email.substring(0, email.indexOf('@')));
        AppHost.server().state().bindVehicle(email, mac);
        return host.logIn(email, password);
    }

    /** Lets the app run until the condition holds (at most ms of real time). */
    static boolean until(AppHost host, java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) host.settle(100);
        return condition.getAsBoolean();
    }

    /**
     * Lets the app run until the condition holds (at most ms of real time), its clock moving too,
     * but slower than real time: the scans, the link's delays and the dashboard's debounces run
     * on the main looper's clock while the vehicle's answers are awaited in real time.
     */
    static boolean running(AppHost host, java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.advance(50);
            host.settle(50);
        }
        return condition.getAsBoolean();
    }

    /** A rider whose meter e-bike the vehicle tab has linked over Bluetooth (the app proved its key). */
    static MeterBike linkedBike(AppHost host, String email, String mac) {
        MeterBike bike = MeterBike.install(mac, "meter bike");
        signInWithVehicle(host, email, "secret1", mac);
        if (!running(host, bike::proven, 30000)) throw new AssertionError("the vehicle tab did not link the bike");
        return bike;
    }

    /** Closes the Bluetooth links the test left open: their calls fail at once instead of holding up the next test's. */
    static void closeLinks() {
        com.calvadex.commonutils.utils.DeviceManager.INSTANCE.destroy();
    }

    /** Before a test: the app's permissions granted and Bluetooth on; after it: the app closed and its links too. */
    static org.junit.rules.ExternalResource onBluetooth(AppHost host) {
        return new org.junit.rules.ExternalResource() {
            @Override
            protected void before() {
                AppHost.grantAll();
                Garage.bluetoothOn();
            }

            @Override
            protected void after() {
                host.finishAll();
                closeLinks();
            }
        };
    }
}
