/*
 * Checks SystemInfoActivity against a simulated meter bike. The activity reads the drive system's
 * items from the bike, and its writable items are edited on the bike. openMeter signs in near a
 * new bike, opens the screen from Mine, waits for the reads and selects the Meter tab. Edits go
 * through a text input or a wheel dialog. An accepted value is read back from the bike, and a
 * refused one leaves the bike's value as it was and shows a toast.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.view.CycleWheelView;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The drive system's information from Mine, read from the meter e-bike; its writable items edited on the bike. */
@RunWith(AppTestRunner.class)
public class SystemInfoTest {
    private final AppHost host = new AppHost();
    private MeterBike bike;

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    private void openMeter(String email) {
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "Meter bike", false);
        bike = MeterBike.install(mac, "Meter bike");
        Garage.logInNear(host, email, mac, bike);
        host.tap(host.byId("personal_layout"));
        host.tap(host.byId("drive_system_information_layout"));
        // Two seconds give the screen time to read its items from the bike before the tab is
        // chosen.
        host.settle(2000);
        assertTrue(host.current() instanceof SystemInfoActivity);
        host.tap(host.byText("Meter"));
    }

    @Test
    public void theMetersItemsAreShownAndItsGearsAndModeWritten() {
        openMeter("sysinfo1@example.com");
        // "V1.0.0" is only on screen if the items were read from the bike.
        assertTrue(host.texts().contains("V1.0.0"));
        host.tap(host.byText("Total gears"));
        host.type(host.byId("content_et"), "9");
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        // The typed "9" must reach the bike as its total number of gears.
        assertEquals(9, bike.gears());
        host.tap(host.byText("Riding mode"));
        ((CycleWheelView) host.byId("type_list")).setSelection(2);
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        // Wheel index 2 is written as mode 2, and the screen then shows it as "Sport".
        assertEquals(2, bike.ridingMode());
        assertTrue(host.texts().contains("Sport"));
    }

    @Test
    public void aValueTheBikeRefusesIsReportedAndNotKept() {
        openMeter("sysinfo2@example.com");
        host.tap(host.byText("Total gears"));
        host.type(host.byId("content_et"), "0");
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        // The bike refuses 0 and keeps its 5 gears, the count it had before the edit.
        assertEquals(5, bike.gears());
        assertEquals(AppHost.app().getString(R.string.fail_to_edit), ShadowToast.getTextOfLatestToast());
    }
}
