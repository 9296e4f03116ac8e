/*
 * Tests the reminder list on the home card. Reminders are seeded on the server for a new vehicle
 * and a rider signs in through Rider. The list's visible texts are collected by walking the view
 * tree under remind_list. One test checks that only the maintenance reminder shows, that tapping
 * it opens maintenance and that edit mode deletes it. The other drives a linked bike's gear and
 * battery so the app reports two battery levels, then opens the battery reminder and checks the
 * chart's two points.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.personal.VehicleMaintenanceActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import device.MeterBike;

/** The reminder list on the home card and the battery statistics it opens. */
@RunWith(AppTestRunner.class)
public class HomeRemindTest {
    private final AppHost host = new AppHost();

    @After
    public void closeTheApp() {
        host.finishAll();
        // Besides finishing the activities, the rider's links are closed so none carries into the
        // next test.
        Rider.closeLinks();
    }

    @Before
    public void setUp() {
        AppHost.grantAll();
    }

    /** The reminder views the home card's list shows. */
    private List<TextView> reminders() {
        List<TextView> out = new ArrayList<>();
        collect(host.byId("remind_list"), out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        // A hidden view skips its whole subtree, so reminders inside hidden rows are never
        // counted.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && v.getId() == R.id.remind_content_tv) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private TextView reminder(String text) {
        // contentEquals compares against the view's CharSequence as it is. Null is returned when
        // no visible reminder matches, which shows() turns into false.
        for (TextView v : reminders()) if (text.contentEquals(v.getText())) return v;
        return null;
    }

    private boolean shows(String text) {
        return reminder(text) != null;
    }

    @Test
    public void theListHidesFirmwareRemindersOpensMaintenanceAndDeletes() {
        // The phone's Bluetooth is off: the tab does not try to link the vehicle.
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "SoofunEBike_V1", false);
        AppHost.server().state().addRemind(mac, "2", Map.of());
        AppHost.server().state().addRemind(mac, "4", Map.of());
        Rider.signInWithVehicle(host, "remind-list@example.com", "secret1", mac);
        String due = "SoofunEBike_V1: maintenance is due";
        assertTrue(Rider.running(host, () -> shows(due), 10000));
        // Two reminders were seeded, but only one, the maintenance reminder, is expected on the
        // list.
        assertEquals(1, reminders().size());

        host.tap(reminder(due));
        assertTrue(host.current() instanceof VehicleMaintenanceActivity);
        host.back();
        host.settle(500);

        host.tap(host.byId("remind_edit"));
        // Edit mode shows the delete icon; its visibility is polled for up to 5 s.
        assertTrue(Rider.running(host, () -> host.byId("delete_img").getVisibility() == View.VISIBLE, 5000));
        host.tap(host.byId("delete_img"));
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.delete_this_item)));
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        // The list is refreshed by hand after the delete, so it is loaded again before the removed
        // reminder is checked for.
        RefreshListener.INSTANCE.onRefresh();
        assertTrue(Rider.running(host, () -> !shows(due), 10000));
    }

    @Test
    public void aBatteryReminderOpensTheBatteryStatistics() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "SoofunEBike_Ble_V1", false);
        AppHost.server().state().addRemind(mac, "1", Map.of("power", "60"));
        MeterBike bike = Rider.linkedBike(host, "remind-power@example.com", mac);
        String on = AppHost.app().getString(R.string.boot_up);
        host.tap(host.byId("standby_layout"));
        // Tapping standby boots the bike. The wait ends only once the bike is unlocked and the
        // standby label reads the boot-up text.
        assertTrue(Rider.running(host, () -> bike.unlocked() && on.equals(Garage.text(host, "standby_tv")), 15000));
        // The link and each gear change make the app send the battery level to the server: 80 %, then 60 %.
        int gear = bike.gear();
        host.tap(host.byId("gear_add_layout"));
        assertTrue(Rider.running(host, () -> bike.gear() == gear + 1, 10000));
        // The battery drops to 60 only after the first gear change, so the two reports carry 80
        // and then 60.
        bike.setBattery(60);
        assertTrue(Rider.running(host, () -> "60".equals(Garage.text(host, "power_tv")), 10000));
        host.advance(600);
        host.tap(host.byId("gear_sub_layout"));
        assertTrue(Rider.running(host, () -> bike.gear() == gear, 10000));
        host.settle(1000);

        host.tap(reminder("SoofunEBike_Ble_V1: battery at 60%"));
        assertTrue(Rider.running(host, () -> host.current() instanceof PowerDetailsActivity
                && ((LineChart) host.byId("chart")).getData() != null, 10000));
        assertEquals("60", Garage.text(host, "tv_battery"));
        List<Entry> points = ((LineChart) host.byId("chart")).getData().getDataSets().get(0).getValues();
        // The chart holds one point per reported level, in order: 80 first, then 60.
        assertEquals(2, points.size());
        assertEquals(80f, points.get(0).getY(), 0f);
        assertEquals(60f, points.get(1).getY(), 0f);
    }
}
