package com.calvadex.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** The map tab's screens: after-sales stores near me, where the vehicle last reported. */
@RunWith(AppTestRunner.class)
public class MapScreensTest {
    private final AppHost host = new AppHost();

    @After
    public void leave() {
        host.finishAll();
    }

    /** A rider with the vehicle bound, on the map tab, standing near Alexanderplatz. */
    private MapFragment onMapTab(String name, String mac) {
        AppHost.grantAll();
        LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.5200);
        l.setLongitude(13.4050);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        AppHost.addAccount(name + "@example.com", "secret1");
        AppHost.server().state().bindVehicle(name + "@example.com", mac);
        host.logIn(name + "@example.com", "secret1");
        host.settle(1000);
        host.tap(host.byId("map_layout"));
        host.settle(1000);
        return (MapFragment) ((androidx.fragment.app.FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("1");
    }

    @Test
    public void theStoresNearMeAreListedNearestFirst() {
        String mac = "AA:BB:CC:00:13:01";
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", "860000000130001", "Map bike", true);
        onMapTab("mapper1", mac);
        host.tap(host.byId("ride_shop_btn"));
        host.settle(1000);
        assertTrue(host.current() instanceof AfterSalesStoreActivity);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.indexOf("Central Bike Service") < texts.indexOf("Riverside Cycles"));
        assertTrue(texts.contains("0.60km"));
    }

    @Test
    public void theVehicleShowsWhenItLastReported() {
        onMapTab("mapper2", "AA:BB:CC:DD:EE:05");
        host.tap(host.byId("ride_position_btn"));
        host.settle(1000);
        assertTrue(host.current() instanceof ViewLocationActivity);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.get(texts.indexOf("Updated:") + 1).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }
}
