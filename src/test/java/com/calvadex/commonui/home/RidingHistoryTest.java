/*
 * Covers the riding history opened from the map tab, with rides uploaded through RideLog.ride for
 * a rider with a numbered vehicle. Rides are listed newest first, with the distance as "x km" and
 * the duration as "n min". Tapping a ride and then its details opens RidingTrackActivity, which
 * shows the distance with two decimals. Rides are deleted through a select mode toggled by the
 * second menu button, followed by a confirm. The first menu button opens the help page, which must
 * load content.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.personal.WebH5Activity;
import com.calvadex.map.RidingTrackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** The riding history from the map tab: the rides newest first, one ride's track, deleting, the help page. */
@RunWith(AppTestRunner.class)
public class RidingHistoryTest {
    private final AppHost host = new AppHost();

    @After
    public void leave() {
        host.finishAll();
    }

    /**
     * Each test signs in before calling this, since it starts from the vehicle screen after login
     * and taps through the map tab to the record button.
     */
    private void openHistory() {
        host.tap(host.byId("map_layout"));
        host.tap(host.byId("ride_record_btn"));
        host.settle(800);
        assertTrue(host.current() instanceof RidingHistoryActivity);
    }

    @Test
    public void theRidesShowNewestFirstAndOneOpensItsTrack() throws Exception {
        String imei = RideLog.signInWithVehicle(host, "history1", 1);
        // One ride started a day ago and the other an hour ago, so "1.2 km", the newer, must come
        // before "3.5 km".
        RideLog.ride(imei, 86400, 30, "3.5");
        RideLog.ride(imei, 3600, 10, "1.2");
        openHistory();
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.indexOf("1.2 km") >= 0 && texts.indexOf("1.2 km") < texts.indexOf("3.5 km"));
        assertTrue(texts.contains("10 min"));

        host.tap(host.byText("1.2 km"));
        host.tap(host.byId("check_the_details"));
        host.settle(500);
        assertTrue(host.current() instanceof RidingTrackActivity);
        // The ride uploaded as "1.2" km is shown as "1.20" on the track screen.
        assertEquals("1.20", ((TextView) host.byId("riding_track_distance")).getText().toString());
    }

    @Test
    public void checkedRidesAreDeleted() throws Exception {
        String imei = RideLog.signInWithVehicle(host, "history2", 2);
        RideLog.ride(imei, 7200, 20, "2.4");
        RideLog.ride(imei, 3600, 10, "1.2");
        openHistory();
        // The first tap enters select mode; the check_img found is taken to be the top row, the
        // newer 1.2 km ride; the second tap asks for deletion, which confirm_btn carries out.
        host.tap(host.byId("base_menu_layout2"));
        host.tap(host.byId("check_img"));
        host.tap(host.byId("base_menu_layout2"));
        host.tap(host.byId("confirm_btn"));
        host.settle(800);
        List<String> texts = host.texts();
        assertFalse(texts.toString(), texts.contains("1.2 km"));
        assertTrue(texts.contains("2.4 km"));
    }

    @Test
    public void theHelpPageLoadsFromTheServer() {
        RideLog.signInWithVehicle(host, "history3", 3);
        openHistory();
        host.tap(host.byId("base_menu_layout"));
        assertTrue(host.current() instanceof WebH5Activity);
        // An empty page would mean the help content from the server never arrived.
        assertFalse(host.loadPage().isEmpty());
    }
}
