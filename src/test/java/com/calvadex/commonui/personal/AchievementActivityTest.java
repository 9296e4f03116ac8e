/*
 * Checks the medals screen for a rider whose bound vehicle has one ride recorded on the server.
 * Three medals must be listed, and tapping the first opens a detail dialog showing its target. The
 * same medal list handed to AchievementTrackActivity must fill a pager of three pages.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.network.bean.AchievementBean;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class AchievementActivityTest {
    @Test
    public void medalsOfTheRidesShowWithTheirDetailsAndTrack() {
        AppHost host = new AppHost();
        // Mine.riderWithVehicle creates the vehicle, an account with password secret1 and the
        // binding between them, which Mine.logIn then relies on.
        Mine.riderWithVehicle("medalist@example.com", "AA:BB:CC:13:00:21", "SoofunEBike_Ble_V1", "54", "861300000000021");
        AppHost.server().state().addRide("medalist@example.com", "AA:BB:CC:13:00:21", 12, 40);
        Mine.logIn(host, "medalist@example.com");
        host.tap(host.byId("achievement_layout"));
        host.settle(1000);

        assertTrue(host.current() instanceof AchievementActivity);
        RecyclerView list = (RecyclerView) host.byId("achievement_list");
        assertEquals(3, list.getAdapter().getItemCount());
        host.tap(list.getChildAt(0));
        assertNotNull(AppHost.dialog());
        assertEquals("10.0", ((TextView) host.byId("target_tv")).getText().toString());
        host.tap(host.byId("close_btn"));

        @SuppressWarnings("unchecked")
        ArrayList<AchievementBean> shown = new ArrayList<>(((AchievementAdapter) list.getAdapter()).getData());
        host.launch(new Intent(AppHost.app(), AchievementTrackActivity.class).putExtra("list", shown));
        assertEquals(3, ((ViewPager) host.byId("achievement_page")).getAdapter().getCount());
    }
}
