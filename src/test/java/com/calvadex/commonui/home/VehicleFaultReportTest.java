/*
 * Checks how a vehicle error raised on a linked MeterBike simulator is handled. linked sets up a
 * rider, vehicle, Bluetooth and a fixed phone position through Garage, and each test then raises
 * the same error code. Online, the report is looked for on the news screen reached from msg_img;
 * offline, the test expects a FaultAlarmDialog. The Garage.freshApp rule resets the app around
 * each test, and CommunityTest.PlaceNames is installed as a shadow for the whole class.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.community.CommunityTest;
import com.calvadex.commonui.dialog.FaultAlarmDialog;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A fault the linked meter e-bike reports goes to the server with the phone's place, or shows on the phone when offline. */
@RunWith(AppTestRunner.class)
@Config(shadows = CommunityTest.PlaceNames.class)
public class VehicleFaultReportTest {
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    private MeterBike linked(String email) {
        // The phone's position is set before login, so it is in place when a fault report is made.
        AppHost.placePhone(52.52, 13.40);
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "Meter bike", false);
        MeterBike bike = MeterBike.install(mac, "Meter bike");
        Garage.rider(email, mac);
        Garage.bluetoothOn();
        Garage.logIn(host, email);
        return bike;
    }

    @Test
    public void aFaultIsReportedToTheServer() {
        MeterBike bike = linked("fault1@example.com");
        bike.setVehicleError(0x21);
        // Four seconds of app time let the error be picked up and reported before the messages
        // screen is opened.
        host.advance(4000);
        host.tap(host.byId("msg_img"));
        host.settle(1000);
        assertTrue(host.current() instanceof NewsActivity);
        assertTrue(host.texts().contains("Vehicle error"));
    }

    @Test
    public void offlineAFaultShowsOnThePhone() {
        MeterBike bike = linked("fault2@example.com");
        ConnectivityManager phone = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the ConnectivityManager knows is replaced by a disconnected one of the
        // same type, so none reads as connected when the error arrives.
        for (NetworkInfo network : phone.getAllNetworkInfo()) {
            shadowOf(phone).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        bike.setVehicleError(0x21);
        host.settle(1000);
        assertTrue(AppHost.dialog() instanceof FaultAlarmDialog);
    }
}
