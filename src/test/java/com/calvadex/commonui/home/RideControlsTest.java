/*
 * Checks the vehicle tab's headlight, gear and riding-mode controls against a simulated meter bike
 * linked over Bluetooth in setUp. Every test except the first powers the bike on through powerOn.
 * The first test shows that a switched-off bike refuses the controls with a toast and keeps its
 * gear. Each change is awaited on the bike object with Rider.running, which moves the app's clock
 * while waiting in real time. Between two taps, the app's clock is moved 600 ms on so that the
 * second tap falls outside the dashboard's debounce.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.view.CycleWheelView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import device.MeterBike;

/** Headlight, gear and riding mode of a meter e-bike from the vehicle tab, over Bluetooth. */
@RunWith(AppTestRunner.class)
public class RideControlsTest {
    private final AppHost host = new AppHost();
    /**
     * Each test gets a newly installed and linked bike from setUp, so gear, light and mode start
     * from the bike's defaults.
     */
    private MeterBike bike;

    @Rule
    public final ExternalResource rider = Rider.onBluetooth(host);

    @Before
    public void setUp() {
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "SoofunEBike_Ble_V1", false);
        // The email is built from the MAC without colons, so each vehicle gets its own account.
        bike = Rider.linkedBike(host, "ride-" + mac.replace(":", "") + "@example.com", mac);
    }

    /** The controls answer only a powered-on vehicle: the power button first. */
    private void powerOn() {
        String on = AppHost.app().getString(R.string.boot_up);
        host.tap(host.byId("standby_layout"));
        assertTrue(Rider.running(host, () -> bike.unlocked() && on.equals(Garage.text(host, "standby_tv")), 15000));
    }

    @Test
    public void aVehicleSwitchedOffRefusesTheControls() {
        // The gear is read before the tap so the assertion can show that the refused tap left it
        // unchanged.
        int gear = bike.gear();
        host.tap(host.byId("gear_add_layout"));
        // Moving the app's clock on lets the toast be posted before ShadowToast reads the latest
        // one.
        host.advance(600);
        assertEquals(AppHost.app().getString(R.string.please_unlock_first), ShadowToast.getTextOfLatestToast());
        assertEquals(gear, bike.gear());
    }

    @Test
    public void theLightButtonSwitchesTheHeadlight() {
        powerOn();
        host.tap(host.byId("light_layout"));
        assertTrue(Rider.running(host, bike::headlight, 10000));
        host.advance(600);
        host.tap(host.byId("light_layout"));
        assertTrue(Rider.running(host, () -> !bike.headlight(), 10000));
    }

    @Test
    public void gearUpAndDownAndOutOfWalk() {
        powerOn();
        int gear = bike.gear();
        host.tap(host.byId("gear_add_layout"));
        // The test expects exactly one step up from the starting gear, then a return to it after
        // one step down.
        assertTrue(Rider.running(host, () -> bike.gear() == gear + 1, 10000));
        host.advance(600);
        host.tap(host.byId("gear_sub_layout"));
        assertTrue(Rider.running(host, () -> bike.gear() == gear, 10000));

        // Walk assist (gear 255), set on the bike: down does nothing, up leaves it to gear 0.
        bike.set(MeterBike.METER, 164, (byte) 0xFF, (byte) 0);
        // The dashboard shows an empty gear text once it has received walk assist from the bike;
        // the taps below start only after that.
        assertTrue(Rider.running(host, () -> Garage.text(host, "gear_tv").isEmpty(), 10000));
        host.advance(600);
        host.tap(host.byId("gear_sub_layout"));
        host.settle(1500);
        // After 1.5 s the bike still reports 255, so "down" sent nothing while in walk assist.
        assertEquals(255, bike.gear());
        host.tap(host.byId("gear_add_layout"));
        assertTrue(Rider.running(host, () -> bike.gear() == 0, 10000));
    }

    @Test
    public void theModePickerSetsTheRidingModeEcoIncluded() {
        powerOn();
        // The gear is kept so the last assertion can show that switching modes left it unchanged.
        int gear = bike.gear();
        // Wheel index 2 is expected to become riding mode 2, and index 0 to become mode 0, so the
        // picker's index is the mode number.
        pickMode(2);
        assertTrue(Rider.running(host, () -> bike.ridingMode() == 2, 10000));
        host.advance(600);
        pickMode(0);
        assertTrue(Rider.running(host, () -> bike.ridingMode() == 0, 10000));
        assertEquals(gear, bike.gear());
    }

    /**
     * Opens the mode popup, sets the wheel inside it, confirms, and requires the popup to be
     * closed afterwards.
     */
    private void pickMode(int index) {
        host.tap(host.byId("model_layout"));
        PopupWindow window = AppHost.popup();
        // A null popup means the tap on model_layout opened nothing, and the test stops here
        // instead of failing with a NullPointerException below.
        assertTrue(window != null);
        ((CycleWheelView) window.getContentView().findViewById(com.calvadex.commonutils.R.id.type_list)).setSelection(index);
        window.getContentView().findViewById(com.calvadex.commonutils.R.id.confirm_btn).performClick();
        host.settle(300);
        // The popup must be closed by the confirm button itself; a popup still showing would hide
        // the next tap.
        assertFalse(window.isShowing());
    }
}
