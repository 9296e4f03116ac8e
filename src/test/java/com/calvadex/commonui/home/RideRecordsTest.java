/*
 * Checks the summaries built from rides uploaded with RideLog.ride: today's record, the mileage
 * ranking and the riding statistics. Each test signs in with its own number, which gives its own
 * IMEI and MAC, so its rides are counted only for that vehicle. Expected totals are sums of the
 * uploaded kilometres, shown with one decimal on the records and statistics screens and with two
 * decimals in the ranking. The rebuild test calls host.recreate on the records and ranking screens
 * and checks that their values load again.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.personal.RidingStatisticsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** What the rides add up to: the record charts, the mileage ranking and the riding statistics. */
@RunWith(AppTestRunner.class)
public class RideRecordsTest {
    private final AppHost host = new AppHost();

    /**
     * Closing all activities after the test returns the next one to a fresh start.
     */
    @After
    public void leave() {
        host.finishAll();
    }

    @Test
    public void theRecordsShowTodaysTwoRidesSummed() throws Exception {
        String imei = RideLog.signInWithVehicle(host, "records1", 11);
        // The rides start 30 and 15 minutes ago, both counted as today, so the record must show
        // 2.5 + 1.5 = 4.0 km.
        RideLog.ride(imei, 1800, 12, "2.5");
        RideLog.ride(imei, 900, 6, "1.5");
        // The progress area on the vehicle tab opens RecordActivity.
        host.tap(host.byId("ranking_progress_layout"));
        host.settle(1000);
        assertTrue(host.current() instanceof RecordActivity);
        assertEquals("4.0km", ((TextView) host.byId("mileage_tv")).getText().toString());
    }

    @Test
    public void theRecordsAndTheRankingComeBackWhenTheirScreenIsRebuilt() throws Exception {
        String imei = RideLog.signInWithVehicle(host, "records2", 16);
        RideLog.ride(imei, 1800, 12, "2.5");
        host.tap(host.byId("ranking_progress_layout"));
        host.settle(1000);
        // Recreating the screen rebuilds it, so the value below must come from a reload and not
        // from the old views.
        host.recreate();
        host.settle(1000);
        assertEquals("2.5km", ((TextView) host.byId("mileage_tv")).getText().toString());
        // Going back to the vehicle tab gives access to ranking_more_layout, which opens the
        // ranking that is then rebuilt too.
        host.back();
        host.tap(host.byId("ranking_more_layout"));
        host.settle(1000);
        host.recreate();
        host.settle(1000);
        // "records2" is the display name that signInWithVehicle gave this account, and the failure
        // message lists every text on the screen.
        assertTrue(host.texts().toString(), host.texts().contains("records2"));
    }

    @Test
    public void theRankingOrdersRidersByMileage() throws Exception {
        String other = RideLog.signInWithVehicle(host, "ranker1", 12);
        RideLog.ride(other, 1800, 12, "9.5");
        // The first rider's screens are closed before the second rider signs in, while both
        // riders' rides stay on the server.
        host.finishAll();
        String imei = RideLog.signInWithVehicle(host, "ranker2", 13);
        RideLog.ride(imei, 1800, 12, "4.5");
        host.tap(host.byId("ranking_more_layout"));
        host.settle(1000);
        assertTrue(host.current() instanceof RankingActivity);
        java.util.List<String> texts = host.texts();
        // Indexes 3 and 5 are the signed-in rider's own entry at the top: the name, then "4.50km"
        // with two decimals.
        assertEquals("ranker2", texts.get(3));
        assertEquals("4.50km", texts.get(5));
        int first = texts.indexOf("ranker1");
        // Below that entry the list must show ranker1 before "9.50km", and both before ranker2
        // appears a second time, so 9.5 km ranks above 4.5 km.
        assertTrue(texts.toString(), first > 5 && first < texts.indexOf("9.50km") && texts.indexOf("9.50km") < texts.lastIndexOf("ranker2"));
    }

    @Test
    public void theRankingLoadsTheEleventhRiderAtItsEnd() throws Exception {
        RideLog.signInWithVehicle(host, "ranker3", 15);
        // Eleven other riders ride i/100 km each, so far1 has the least, 0.01 km, and is expected
        // on the ranking's last rows.
        for (int i = 1; i <= 11; i++) {
            AppHost.server().state().addUser("far" + i + "@example.com", AppHost.md5("secret1"), "far" + i);
            // The rides are recorded on the vehicle of number 15, the one this test signed in
            // with.
            AppHost.server().state().addRide("far" + i + "@example.com", "AA:BB:CC:00:12:15", i / 100.0, 30);
        }
        host.tap(host.byId("ranking_more_layout"));
        host.settle(1000);
        RecyclerView list = (RecyclerView) host.byId("ranking_list");
        // The first scroll to the end triggers the next page, and the second scroll brings the
        // newly added rows, far1 among them, into the view.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.settle(1000);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.settle(500);
        assertTrue(host.texts().toString(), host.texts().contains("far1"));
    }

    @Test
    public void theStatisticsSumTheMonth() throws Exception {
        String imei = RideLog.signInWithVehicle(host, "stats1", 14);
        RideLog.ride(imei, 1800, 12, "2.5");
        RideLog.ride(imei, 900, 6, "1.5");
        // The statistics screen is launched directly with the IMEI and type 1, without going
        // through the app's menus.
        host.launch(new Intent(AppHost.app(), RidingStatisticsActivity.class).putExtra("imei", imei).putExtra("type", 1));
        host.settle(1000);
        assertEquals("4.0", ((TextView) host.byId("statistics_data_tv")).getText().toString());
        host.tap(host.byId("month_btn"));
        host.settle(1000);
        // After switching to the month, the total is still 4.0, since both of today's rides fall
        // in this month.
        assertEquals("4.0", ((TextView) host.byId("statistics_data_tv")).getText().toString());
    }
}
