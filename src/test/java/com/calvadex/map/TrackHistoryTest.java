/*
 * Queries a vehicle's track over a time range: the test server holds timed positions,
 * onVehicleLocation reaches the location screen, the query screen's date and time pickers are set
 * with pick, and the search either opens the track screen or is refused with a toast. On the track
 * screen the drawn line and the replay bar are checked.
 */
package com.calvadex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.TrackQueryActivity;
import com.calvadex.commonutils.view.CycleWheelView;
import com.google.android.gms.maps.MapContents;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** The vehicle's GPS track over a chosen time range, drawn on the map and replayed. */
@RunWith(AppTestRunner.class)
public class TrackHistoryTest {
    private final AppHost host = new AppHost();

    @After
    public void leave() {
        host.finishAll();
    }

    /** A rider with the vehicle bound, on its location screen. */
    private void onVehicleLocation(String name, String mac) {
        MapRider.onMapTab(host, name, mac);
        host.tap(host.byId("ride_position_btn"));
        host.settle(800);
    }

    /** Opens a picker row and confirms what its wheels show, after turning the ones named to the places given. */
    private void pick(String row, Object... wheels) {
        host.tap(host.byId(row));
        // wheels holds id and offset pairs; each wheel moves by the offset from its current
        // selection, e.g. ("year_list", -1) goes back one year.
        for (int i = 0; i < wheels.length; i += 2) {
            CycleWheelView wheel = (CycleWheelView) host.byId((String) wheels[i]);
            wheel.setSelection(wheel.getSelection() + (Integer) wheels[i + 1]);
        }
        host.tap(host.byId("confirm_btn"));
    }

    /**
     * Returns today's local time at hour:00:00 in epoch seconds; the milliseconds are not reset
     * and are dropped by the division.
     */
    private static long todayAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    @Test
    public void theVehiclesTrackOfTheDayIsDrawnAndReplayed() {
        String mac = "AA:BB:CC:00:13:11";
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", "860000000130011", "Map bike", true);
        // This point is 600 s before today's midnight, so it falls outside the day searched below
        // and is left out of the line.
        AppHost.server().state().addPosition(mac, 52.5100, 13.3900, todayAt(0) - 600);
        AppHost.server().state().addPosition(mac, 52.5200, 13.4050, todayAt(0) + 60);
        AppHost.server().state().addPosition(mac, 52.5210, 13.4070, todayAt(0) + 120);
        AppHost.server().state().addPosition(mac, 52.5225, 13.4090, todayAt(0) + 180);
        onVehicleLocation("tracker1", mac);
        host.tap(host.byId("base_menu_layout"));
        assertTrue(String.valueOf(host.current()), host.current() instanceof TrackQueryActivity);
        pick("start_date_layout");
        pick("start_time_layout");
        pick("end_date_layout");
        // The end time wheels are turned 23 hours, 59 minutes and 59 seconds on from where they
        // open.
        pick("end_time_layout", "hour_list", 23, "minute_list", 59, "second_list", 59);
        host.tap(host.byId("btn_search"));
        host.settle(1000);
        assertTrue(String.valueOf(host.current()), host.current() instanceof DeviceTrackActivity);
        MapContents map = MapContents.of((MapView) host.byId("mapView"));
        List<LatLng> line = map.lines().get(0).getPoints();
        // Three points are drawn, the first being the first report after midnight.
        assertEquals(3, line.size());
        assertEquals(new LatLng(52.5200, 13.4050), line.get(0));
        host.tap(host.byId("play_btn"));
        // After play, 2000 ms of replay must bring the progress bar to 100.
        host.advance(400 * 5);
        assertEquals(100, ((SeekBar) host.byId("progress_seek_bar")).getProgress());
    }

    @Test
    public void aRangeOfMoreThanADayIsRefused() {
        String mac = "AA:BB:CC:00:13:12";
        AppHost.server().state().addVehicle(mac, "SoofunEBike_V1", "67", "860000000130012", "Map bike", true);
        AppHost.server().state().addPosition(mac, 52.5200, 13.4050, todayAt(0) + 60);
        onVehicleLocation("tracker2", mac);
        host.tap(host.byId("base_menu_layout"));
        // Turning the start year back one makes the range longer than a day, so the search is
        // refused with the query error toast and the query screen stays open.
        pick("start_date_layout", "year_list", -1);
        pick("start_time_layout");
        pick("end_date_layout");
        pick("end_time_layout");
        host.tap(host.byId("btn_search"));
        assertEquals(AppHost.app().getString(R.string.track_query_error), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(host.current()), host.current() instanceof TrackQueryActivity);
    }
}
