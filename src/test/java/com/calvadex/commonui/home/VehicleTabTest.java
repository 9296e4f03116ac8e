/*
 * Checks which vehicle the vehicle tab shows after login. logInWith creates a rider and binds MAC
 * and name pairs on the fake server. The tests then check the vehicle container, the empty state
 * and the choice saved in SpUtils under "current_device". freshProcess runs before each test, and
 * each test builds its own AppHost.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** After logging in the vehicle tab lists my vehicles with the saved or first one current. */
@RunWith(AppTestRunner.class)
public class VehicleTabTest {
    @Before
    public void freshProcess() {
        VehicleTab.freshProcess();
    }

    /**
     * Arguments are MAC and name pairs, read two at a time, and an odd count makes the last name
     * index run past the array. With no arguments, the rider has no vehicles. Each IMEI is "861"
     * plus the MAC without colons, so "11:22:33:44:01:01" gives "861112233440101".
     */
    private static MainActivity logInWith(AppHost host, String email, String... macsAndNames) {
        AppHost.grantAll();
        AppHost.server().state().addUser(email, AppHost.md5("secret1"), "tab");
        for (int i = 0; i < macsAndNames.length; i += 2) {
            AppHost.server().state().addVehicle(macsAndNames[i], "SoofunEBike_V1", "67",
                    "861" + macsAndNames[i].replace(":", ""), macsAndNames[i + 1], true);
            AppHost.server().state().bindVehicle(email, macsAndNames[i]);
        }
        return (MainActivity) host.logIn(email, "secret1");
    }

    private static String shown(AppHost host, String id) {
        return ((TextView) host.byId(id)).getText().toString();
    }

    @Test
    public void theFirstVehicleIsCurrentWhenNoneWasChosen() {
        AppHost host = new AppHost();
        logInWith(host, "tab1@example.com", "11:22:33:44:01:01", "First bike", "11:22:33:44:01:02", "Second bike");
        assertEquals(View.VISIBLE, host.byId("vehicle_container").getVisibility());
        assertEquals(View.GONE, host.byId("no_device_layout").getVisibility());
        assertEquals("First bike", shown(host, "device_name_tv"));
        // With nothing saved, the first bound vehicle's MAC is written as the current one.
        assertEquals("11:22:33:44:01:01", SpUtils.INSTANCE.getStringNotSp("current_device"));
    }

    @Test
    public void theSavedVehicleStaysCurrent() {
        AppHost host = new AppHost();
        // Saving the second MAC before login makes it win over list order.
        SpUtils.INSTANCE.putNotSp("current_device", "11:22:33:44:02:02");
        logInWith(host, "tab2@example.com", "11:22:33:44:02:01", "First bike", "11:22:33:44:02:02", "Second bike");
        assertEquals("Second bike", shown(host, "device_name_tv"));
    }

    @Test
    public void withoutVehiclesTheEmptyStateAndTheGuideShow() {
        AppHost host = new AppHost();
        logInWith(host, "tab3@example.com");
        assertEquals(View.VISIBLE, host.byId("no_device_layout").getVisibility());
        assertEquals(View.GONE, host.byId("vehicle_container").getVisibility());
        assertEquals(View.VISIBLE, host.byId("main_guide_go_layout").getVisibility());
        // The guide's next button leads to VehicleSwitchingActivity.
        host.tap(host.byId("btn_go_next"));
        assertTrue(host.current() instanceof VehicleSwitchingActivity);
    }
}
