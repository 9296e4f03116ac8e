package com.calvadex.commonui.home;

import android.app.Activity;

import com.calvadex.commonui.AppHost;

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

    /** A new vehicle of the factory inventory with a fresh address; returns its MAC. */
    static String newVehicle(String typeKey, String type, boolean online) {
        java.util.Random r = new java.util.Random();
        String mac = String.format("AA:BB:%02X:%02X:%02X:%02X", r.nextInt(256), r.nextInt(256), r.nextInt(256), r.nextInt(256));
        String imei = String.format("86%013d", Math.abs(r.nextLong()) % 10_000_000_000_000L);
        AppHost.server().state().addVehicle(mac, typeKey, type, imei, typeKey, online);
        return mac;
    }

    /** Lets the app run until the condition holds (at most ms of real time). */
    static boolean until(AppHost host, java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) host.settle(100);
        return condition.getAsBoolean();
    }

    /** The text a view of the current screen shows. */
    static String text(AppHost host, String id) {
        return ((android.widget.TextView) host.byId(id)).getText().toString();
    }
}
