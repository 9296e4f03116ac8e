/*
 * Drives the Mine tab of the main screen through AppHost and the test server, the way a rider
 * would. Each test builds its own host, seeds riders, vehicles or rides on the server state, logs
 * in with the Mine helper, then reads views by their id names. Two tests clear a locally stored
 * value and then reopen a screen, so any value still shown afterwards can only have come back from
 * the server.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The Mine tab: the overview, the quick vehicle settings and keeping the screen on. */
@RunWith(AppTestRunner.class)
public class NewPersonalFragmentTest {
    /**
     * Reads a TextView's current text by id name; the cast fails if the id names a view of another
     * type.
     */
    private static String text(AppHost host, String id) {
        return ((TextView) host.byId(id)).getText().toString();
    }

    @Test
    public void theOverviewShowsTheRiderMedalsAndTheVehicleRowsTheMenuTurnsOn() {
        AppHost host = new AppHost();
        Mine.riderWithVehicle("overview@example.com", "AA:BB:CC:13:00:02", "SoofunEBike_Ble_V1", "54", "861300000000002");
        AppHost.server().state().addRide("overview@example.com", "AA:BB:CC:13:00:02", 12, 40);
        Mine.logIn(host, "overview@example.com");

        // The expected nickname is the part of the email before the @ sign, for each rider in this
        // file.
        assertEquals("overview", text(host, "nickname_tv"));
        assertEquals(View.VISIBLE, host.byId("vehicle_setting_layout").getVisibility());
        assertEquals(View.VISIBLE, host.byId("unit_switching_layout").getVisibility());
        assertEquals(View.VISIBLE, host.byId("scooter_information_layout").getVisibility());
        // The fence and automatic-charging rows stay hidden for this vehicle even though the other
        // vehicle rows are shown.
        assertEquals(View.GONE, host.byId("electronic_fence_layout").getVisibility());
        assertEquals(View.GONE, host.byId("automatic_charging_function_layout").getVisibility());
        assertEquals(3, ((RecyclerView) host.byId("medal_list")).getAdapter().getItemCount());
    }

    @Test
    public void withoutAVehicleTheVehicleSettingsStayHidden() {
        AppHost host = new AppHost();
        Mine.open(host, "novehicle@example.com", "secret1");
        assertEquals("novehicle", text(host, "nickname_tv"));
        assertEquals(View.GONE, host.byId("vehicle_setting_layout").getVisibility());
    }

    @Test
    public void theRestReminderIsKeptOnTheServer() {
        AppHost host = new AppHost();
        Activity main = Mine.openWithVehicle(host, "rest@example.com", "AA:BB:CC:13:00:03", "SoofunEBike_Ble_V1", "54", "861300000000003");
        // Builds the label exactly as the picker lists it, so byText can find the 30-minute entry
        // and the result label can be compared with it.
        String thirty = String.format(AppHost.app().getString(R.string.minute_des), "30");
        host.tap(host.byId("rest_reminder_layout"));
        host.tap(host.byText(thirty));
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        assertEquals(thirty, text(host, "break_reminders_tv"));

        // Blanks the reminder stored locally under the vehicle's MAC, so the value shown after
        // main is relaunched must come from the server.
        SpUtils.INSTANCE.putNotSp("AA:BB:CC:13:00:03_rest_reminder", "");
        host.launch(com.calvadex.commonui.home.MainActivity.class);
        host.settle(1000);
        host.tap(host.byId("personal_layout"));
        host.settle(1000);
        assertEquals(thirty, text(host, "break_reminders_tv"));
    }

    @Test
    public void keepingTheScreenOnReachesEveryScreenAndTheServer() {
        AppHost host = new AppHost();
        Activity main = Mine.open(host, "awake@example.com", "secret1");
        host.tap(host.byId("always_on_img"));
        host.settle(500);
        // The keep-on setting is checked as a bit in the window's flags, first on the main window
        // and then on the window of the about screen opened next.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        host.tap(host.byId("about_layout"));
        assertTrue((host.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Forcing the local flag to false before the profile screen opens shows that the screen
        // turns it back to true from the server's copy.
        SpUtils.INSTANCE.putNotSp("is_always_on", false);
        host.launch(PersonalActivity.class);
        host.settle(1000);
        assertTrue(SpUtils.INSTANCE.getBooleanNotSp("is_always_on"));
    }
}
