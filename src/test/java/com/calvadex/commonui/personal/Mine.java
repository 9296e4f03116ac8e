package com.calvadex.commonui.personal;

import android.app.Activity;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.login.LoginActivity;

import java.util.List;

/** Steps the Mine tab's tests share: a signed-in rider on the Mine tab, and views of a popup window. */
final class Mine {
    private Mine() {}

    /** Signs a new account in through the login screen and opens the Mine tab of the main screen. */
    static Activity open(AppHost host, String email, String password) {
        AppHost.grantAll();
        Activity main = host.signIn(email, password);
        host.tap(host.byId("personal_layout"));
        host.settle(500);
        return main;
    }

    /** Adds an account with a new vehicle of typeKey and product type bound to it (as a binding would leave it). */
    static void riderWithVehicle(String email, String mac, String typeKey, String type, String imei) {
        AppHost.server().state().addVehicle(mac, typeKey, type, imei, "Mine bike", false);
        AppHost.server().state().addUser(email, md5("secret1"), email.substring(0, email.indexOf('@')));
        AppHost.server().state().bindVehicle(email, mac);
    }

    /** Logs an account already on the server (password secret1) in and opens the Mine tab. */
    static Activity logIn(AppHost host, String email) {
        AppHost.grantAll();
        host.launch(LoginActivity.class);
        host.type(host.byId("account_et"), email);
        host.type(host.byId("password_et"), "secret1");
        host.tap(host.byId("agreement_check_img"));
        host.tap(host.byId("btn_login"));
        host.settle(1500);
        Activity main = host.current();
        host.tap(host.byId("personal_layout"));
        host.settle(500);
        return main;
    }

    static Activity openWithVehicle(AppHost host, String email, String mac, String typeKey, String type, String imei) {
        riderWithVehicle(email, mac, typeKey, type, imei);
        return logIn(host, email);
    }

    /** A view of the window shown last (a popup menu or picker over the activity). */
    static View popup(String name) {
        int id = AppHost.app().getResources().getIdentifier(name, "id", AppHost.app().getPackageName());
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new AssertionError("no popup view with id " + name);
    }

    private static String md5(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
