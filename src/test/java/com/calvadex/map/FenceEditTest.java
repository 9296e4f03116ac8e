/*
 * Drives the fence screens of a bound vehicle end to end through the test host. onFenceList builds
 * every scenario: it registers the vehicle, brings a rider onto the map tab, stores any requested
 * fences straight through the fence API, and opens the fence list with the map tab's device bean.
 * Each test then taps through the list and the add or edit screen and checks the list texts,
 * toasts or map circle that result. leave closes all screens after each test.
 */
package com.calvadex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;


import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.network.RetrofitHttp;
import com.google.android.gms.maps.MapContents;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A fence placed on the map, named, given its alarm and radius, saved and listed. */
@RunWith(AppTestRunner.class)
public class FenceEditTest {
    private final AppHost host = new AppHost();

    @After
    public void leave() {
        host.finishAll();
    }

    /** A rider near Alexanderplatz with the vehicle bound and the fences given (name, radius), on its (hidden) fence list. */
    private void onFenceList(String name, String mac, String imei, String... fences) throws IOException {
        // The vehicle is registered first because MapRider then binds it to the new account by
        // this MAC.
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", imei, "Map bike", true);
        MapFragment map = MapRider.onMapTab(host, name, mac);
        // fences is read as name and radius pairs, so ("Home", "2000") makes one fence of 2000 m;
        // an odd count would index past the end when reading the last radius.
        for (int i = 0; i < fences.length; i += 2) {
            // Map.of gives an immutable map, so it is copied into a HashMap that can take each
            // fence's name and radius below; the shared fields place every fence at
            // Alexanderplatz.
            Map<String, String> fence = new HashMap<>(Map.of("imei", imei, "centerLat", "52.52", "centerLng", "13.405",
                    "address", "Alexanderplatz", "policeState", "1", "status", "1", "local", "en"));
            fence.put("enclosureName", fences[i]);
            fence.put("radius", fences[i + 1]);
            // execute() stores the fence synchronously, so it is on the server before the list
            // screen loads.
            RetrofitHttp.INSTANCE.getRetrofit(0).create(com.calvadex.map.network.Api.class).addFence(fence).execute();
        }
        // The list is opened directly with the device bean read from the map tab, not by tapping
        // through the tab.
        host.launch(new Intent(AppHost.app(), FenceListActivity.class).putExtra("deviceBean", map.getDeviceBean()));
        host.settle(800);
    }

    @Test
    public void aNewFenceIsSavedAndListed() throws IOException {
        onFenceList("fencer1", "AA:BB:CC:00:13:21", "860000000130021");
        host.tap(host.byId("base_menu_layout"));
        assertTrue(String.valueOf(host.current()), host.current() instanceof AddFenceActivity);
        // Gives the add screen time to draw its fence circle, which should sit at the phone's
        // position that MapRider placed (latitude 52.52).
        host.advance(1500);
        List<Circle> circles = MapContents.of((MapView) host.byId("fenceView")).circles();
        assertEquals(1, circles.size());
        assertEquals(52.5200, circles.get(0).getCenter().latitude, 1e-4);
        host.tap(host.byId("fence_name_tv"));
        host.type(host.byId("content_et"), "School");
        host.tap(host.byId("confirm_btn"));
        host.tap(host.byId("leave_the_alarm_tv"));
        host.tap(host.byId("enabled_state_switch"));
        ((SeekBar) host.byId("progress_seek_bar")).setProgress(500);
        // Progress 500 on the bar is expected to give a 1500 m radius on the same circle object
        // read earlier, so the circle is resized in place; 1500 m later shows as "Safe range:
        // 1.50km".
        assertEquals(1500, circles.get(0).getRadius(), 1e-6);
        host.tap(host.byId("base_right_title"));
        host.settle(1000);
        assertTrue(String.valueOf(host.current()), host.current() instanceof FenceListActivity);
        // The saved fence must show its name, its range and the leave alarm chosen above.
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Fence: School") && texts.contains("Safe range: 1.50km")
                && texts.contains(AppHost.app().getString(R.string.leave_the_alarm)));
    }

    @Test
    public void aFenceWithoutANameIsNotSaved() throws IOException {
        onFenceList("fencer2", "AA:BB:CC:00:13:22", "860000000130022");
        host.tap(host.byId("base_menu_layout"));
        host.advance(1500);
        host.tap(host.byId("base_right_title"));
        host.settle(500);
        // Saving with no name shows the name prompt toast and keeps the add screen open.
        assertEquals(AppHost.app().getString(R.string.please_enter_fence_name), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(host.current()), host.current() instanceof AddFenceActivity);
    }

    @Test
    public void aListedFenceIsEditedInPlace() throws IOException {
        onFenceList("fencer3", "AA:BB:CC:00:13:23", "860000000130023", "Home", "2000");
        // Tapping a listed fence opens it for editing under the edit title, with its 2000 m radius
        // shown as 2.00km.
        host.tap(host.byText("Fence: Home"));
        assertEquals(AppHost.app().getString(R.string.edit_fence), ((TextView) host.byId("base_title_text")).getText().toString());
        assertEquals("2.00km", ((TextView) host.byId("progress_tv")).getText().toString());
        host.tap(host.byId("fence_name_tv"));
        host.type(host.byId("content_et"), "Work");
        host.tap(host.byId("confirm_btn"));
        host.tap(host.byId("base_right_title"));
        host.settle(1000);
        List<String> texts = host.texts();
        // The renamed fence replaces the old one instead of adding a second, and keeps its 2000 m
        // range.
        assertTrue(texts.toString(), texts.contains("Fence: Work") && !texts.contains("Fence: Home")
                && texts.contains("Safe range: 2.00km"));
    }

    @Test
    public void aSecondFenceIsRefused() throws IOException {
        onFenceList("fencer4", "AA:BB:CC:00:13:24", "860000000130024", "Home", "2000");
        // With one fence already stored, the add menu shows the one-fence prompt and the list
        // stays open.
        host.tap(host.byId("base_menu_layout"));
        assertEquals(AppHost.app().getString(R.string.only_one_fence_prompt), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(host.current()), host.current() instanceof FenceListActivity);
    }
}
