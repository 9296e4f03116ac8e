package com.calvadex.commonui.personal;

import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class VehicleMaintenanceActivityTest {
    @Test
    public void serviceRecordsListByKindAndOpenTheirDetails() {
        AppHost host = new AppHost();
        Mine.riderWithVehicle("serviced@example.com", "AA:BB:CC:13:00:11", "SoofunEBike_V1", "67", "861300000000011");
        AppHost.server().state().addRepair("AA:BB:CC:13:00:11", "1", "Spring service", "Brakes:Pads replaced");
        AppHost.server().state().addRepair("AA:BB:CC:13:00:11", "2", "Flat tyre", "Rear tube:Replaced");
        Mine.logIn(host, "serviced@example.com");

        host.launch(VehicleMaintenanceActivity.class);
        host.settle(1000);
        assertTrue(host.texts().contains("Spring service"));
        assertTrue(!host.texts().contains("Flat tyre"));
        host.tap(host.byId("check_the_details"));
        host.settle(1000);
        assertTrue(host.current() instanceof MaintenanceDetailsActivity);
        assertTrue(host.texts().contains("Pads replaced"));

        host.back();
        host.tap(host.byId("repair_layout"));
        host.settle(1000);
        assertTrue(host.texts().contains("Flat tyre"));
    }
}
