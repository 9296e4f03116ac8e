/*
 * Checks that service records appear on the maintenance pager by kind and that a record opens its
 * details. Two repairs of kinds "1" and "2" are seeded on the server before logging in, and each
 * pager page is expected to hold exactly one of them.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class VehicleMaintenanceActivityTest {
    /**
     * Reaches a page's list through the fragment the pager adapter returns; requireView throws if
     * that fragment has no view yet, and the count check makes sure exactly one record is on the
     * page.
     */
    private static String firstRecord(AppHost host, int page) {
        ViewPager pager = (ViewPager) host.byId("vehicle_maintenance_viewpager");
        RecyclerView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).requireView().findViewById(R.id.vehicle_maintenance_list);
        assertEquals(1, list.getAdapter().getItemCount());
        return ((MaintenanceAdapter) list.getAdapter()).getData().get(0).getName();
    }

    @Test
    public void serviceRecordsListByKindAndOpenTheirDetails() {
        AppHost host = new AppHost();
        Mine.riderWithVehicle("serviced@example.com", "AA:BB:CC:13:00:11", "SoofunEBike_V1", "67", "861300000000011");
        // The last argument pairs a part with the work done, split by a colon; only the work,
        // "Pads replaced", is looked for on the details screen.
        AppHost.server().state().addRepair("AA:BB:CC:13:00:11", "1", "Spring service", "Brakes:Pads replaced");
        AppHost.server().state().addRepair("AA:BB:CC:13:00:11", "2", "Flat tyre", "Rear tube:Replaced");
        Mine.logIn(host, "serviced@example.com");

        host.launch(VehicleMaintenanceActivity.class);
        host.settle(1000);
        assertEquals("Spring service", firstRecord(host, 0));
        assertEquals("Flat tyre", firstRecord(host, 1));
        host.tap(host.byId("check_the_details"));
        host.settle(1000);
        assertTrue(host.current() instanceof MaintenanceDetailsActivity);
        assertTrue(host.texts().contains("Pads replaced"));
    }
}
