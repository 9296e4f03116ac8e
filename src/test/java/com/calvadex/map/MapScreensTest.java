/*
 * Checks the map tab's screens for a bound vehicle; each test starts from MapRider.onMapTab with
 * the phone placed near Alexanderplatz and, in most tests, the vehicle registered on the test
 * server first. Further screens are reached by tapping the tab's buttons or, for fences, by
 * storing a fence through the API and opening the list with the tab's device bean. The marker
 * tests read the tab's private marker list through bikeMarkers and push live location messages
 * with Garage.publish.
 */
package com.calvadex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.home.Garage;
import com.calvadex.commonutils.network.RetrofitHttp;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The map tab and its screens: my position, after-sales stores near me, where the vehicle last reported, fences. */
@RunWith(AppTestRunner.class)
public class MapScreensTest {
    private final AppHost host = new AppHost();

    @After
    public void leave() {
        host.finishAll();
    }

    @Test
    public void theStoresNearMeAreListedNearestFirst() {
        String mac = "AA:BB:CC:00:13:01";
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", "860000000130001", "Map bike", true);
        MapRider.onMapTab(host, "mapper1", mac);
        host.tap(host.byId("ride_shop_btn"));
        host.settle(1000);
        assertTrue(host.current() instanceof AfterSalesStoreActivity);
        List<String> texts = host.texts();
        // Central Bike Service must come before Riverside Cycles in the listed texts, and a store
        // is expected at 0.60km from the phone.
        assertTrue(texts.toString(), texts.indexOf("Central Bike Service") < texts.indexOf("Riverside Cycles"));
        assertTrue(texts.contains("0.60km"));
    }

    @Test
    public void theVehicleShowsWhenItLastReported() {
        // This MAC is not added in this test, so the vehicle and its last report come from the
        // server's own state.
        MapRider.onMapTab(host, "mapper2", "AA:BB:CC:DD:EE:05");
        host.tap(host.byId("ride_position_btn"));
        host.settle(1000);
        assertTrue(host.current() instanceof ViewLocationActivity);
        List<String> texts = host.texts();
        // The text right after the "Updated:" label must be a timestamp of the form yyyy-MM-dd
        // HH:mm:ss.
        assertTrue(texts.toString(), texts.get(texts.indexOf("Updated:") + 1).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void theMapCentresOnMyPosition() {
        String mac = "AA:BB:CC:00:13:03";
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", "860000000130003", "Map bike", true);
        MapFragment map = MapRider.onMapTab(host, "mapper3", mac);
        // The tab's current position must equal the place MapRider set on the phone, 52.52,
        // 13.405, to within 1e-9.
        assertEquals(52.5200, map.getCurLat(), 1e-9);
        assertEquals(13.4050, map.getCurLng(), 1e-9);
    }

    @Test
    public void aFenceIsListedAndDeletedWithALongPress() throws Exception {
        String mac = "AA:BB:CC:00:13:04";
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", "860000000130004", "Map bike", true);
        MapFragment map = MapRider.onMapTab(host, "mapper4", mac);
        Map<String, String> fence = new HashMap<>();
        fence.put("imei", "860000000130004");
        fence.put("centerLat", "52.52");
        fence.put("centerLng", "13.405");
        fence.put("radius", "500");
        fence.put("address", "Alexanderplatz");
        fence.put("policeState", "3");
        fence.put("enclosureName", "Home");
        fence.put("local", "en");
        fence.put("status", "1");
        // Stored synchronously so the list shows the fence as soon as it opens.
        RetrofitHttp.INSTANCE.getRetrofit(0).create(com.calvadex.map.network.Api.class).addFence(fence).execute();
        host.launch(new Intent(AppHost.app(), FenceListActivity.class).putExtra("deviceBean", map.getDeviceBean()));
        host.settle(800);
        // The loop climbs from the matched text to the view whose parent is the RecyclerView, that
        // is the list row itself, and the long press is made on that row; the delete confirmation
        // is then accepted.
        View row = host.byText("Alexanderplatz");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performLongClick();
        host.settle(200);
        host.tap(host.byId("confirm_btn"));
        host.settle(800);
        assertFalse(host.texts().toString(), host.texts().contains("Alexanderplatz"));
    }

    @Test
    public void aDestinationFoundGetsACyclingRoute() {
        String mac = "AA:BB:CC:00:13:05";
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", "860000000130005", "Map bike", true);
        MapRider.onMapTab(host, "mapper5", mac);
        host.tap(host.byId("search_layout"));
        // The search screen is filled through platform ids for name, address, latitude and
        // longitude, then submitted with button1; the route panel should then show the name and a
        // 1.00km distance.
        android.app.Activity search = host.current();
        ((EditText) search.findViewById(android.R.id.text1)).setText("Brandenburg Gate");
        ((EditText) search.findViewById(android.R.id.text2)).setText("Pariser Platz, Berlin");
        ((EditText) search.findViewById(android.R.id.edit)).setText("52.516275");
        ((EditText) search.findViewById(android.R.id.input)).setText("13.377704");
        host.tap(search.findViewById(android.R.id.button1));
        host.settle(1500);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Brandenburg Gate") && texts.contains("Distance: 1.00km"));
    }

    @Test
    public void theVehicleMarkerStandsWhereTheVehicleLastReported() throws Exception {
        String mac = "AA:BB:CC:00:13:06", imei = "860000000130006";
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", imei, "Map bike", true);
        // The position is stamped with the current time in seconds, so it counts as the vehicle's
        // last report.
        AppHost.server().state().addPosition(mac, 52.5250, 13.4000, System.currentTimeMillis() / 1000);
        MapFragment map = MapRider.onMapTab(host, "mapper6", mac);
        // One marker stands at the stored report; each live location message below must move it
        // while leaving exactly one marker.
        assertEquals(List.of(new LatLng(52.525, 13.40)), bikeMarkers(map));
        try {
            Garage.publish(imei, "{\"type\":\"location\",\"device\":\"" + imei + "\",\"lat\":\"52.5300\",\"lng\":\"13.4100\"}");
            host.settle(1500);
            assertEquals(List.of(new LatLng(52.53, 13.41)), bikeMarkers(map));
            Garage.publish(imei, "{\"type\":\"location\",\"device\":\"" + imei + "\",\"lat\":\"52.5400\",\"lng\":\"13.4200\"}");
            host.settle(1500);
            assertEquals(List.of(new LatLng(52.54, 13.42)), bikeMarkers(map));
        } finally {
            // Runs even when an assertion fails, so an empty payload is always the last thing
            // published for this IMEI.
            Garage.publish(imei, "");
        }
    }

    @Test
    public void aVehicleThatNeverReportedHasNoMarker() throws Exception {
        String mac = "AA:BB:CC:00:13:07";
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", "860000000130007", "Map bike", true);
        MapFragment map = MapRider.onMapTab(host, "mapper7", mac);
        // With no position stored for the vehicle, the marker list is empty.
        assertEquals(List.of(), bikeMarkers(map));
    }

    @SuppressWarnings("unchecked")
    private static List<LatLng> bikeMarkers(MapFragment map) throws ReflectiveOperationException {
        // bikeMarkerList is private, so it is read by reflection and each marker reduced to its
        // LatLng, which lets the result be compared with a plain list of expected points.
        Field f = MapFragment.class.getDeclaredField("bikeMarkerList");
        f.setAccessible(true);
        List<LatLng> out = new ArrayList<>();
        for (Marker m : (List<Marker>) f.get(map)) out.add(m.getPosition());
        return out;
    }
}
