package com.calvadex.commonui.home;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonutils.dialog.BLEConnectDialog;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/** What the vehicle tab's tests share: a rider with one vehicle, the dashboard's texts, a clean start. */
final class VehicleTab {
    private VehicleTab() {}

    /**
     * The app's process state outlives a test in this JVM: the screens of earlier tests stay
     * subscribed to the default bus with its sticky vehicle list, and the shared "connecting"
     * dialog may still be theirs. Each test starts as a new process would.
     */
    static void freshProcess() {
        BLEConnectDialog.Companion.dismiss();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new account with one vehicle bound, logged in through the login screen: returns MainActivity. */
    static MainActivity logInWith(AppHost host, String email, String mac, String typeKey, String type, String imei, String name) {
        AppHost.grantAll();
        AppHost.server().state().addUser(email, AppHost.md5("secret1"), "rider");
        AppHost.server().state().addVehicle(mac, typeKey, type, imei, name, true);
        AppHost.server().state().bindVehicle(email, mac);
        return (MainActivity) host.logIn(email, "secret1");
    }

    /** The text of a view of the vehicle tab's dashboard (VehicleChildFragment1). */
    static String shown(AppHost host, String id) {
        Fragment tab = ((MainActivity) host.current()).getSupportFragmentManager().findFragmentByTag("0");
        View dashboard = tab.getChildFragmentManager().findFragmentByTag("VehicleChildFragment1").requireView();
        int res = AppHost.app().getResources().getIdentifier(id, "id", AppHost.app().getPackageName());
        return ((TextView) dashboard.findViewById(res)).getText().toString();
    }
}
