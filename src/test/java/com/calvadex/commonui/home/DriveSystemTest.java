/*
 * Checks the vehicle tab and the CAN settings screens against a DriveDevice installed at the
 * vehicle's address, in CAN or UART form. logInWith seeds a new vehicle of the matching type, sets
 * two drive items, binds the vehicle to a new account and logs in, waiting until the battery value
 * shows. Each test then taps controls and reads back the screen text or the drive's own state:
 * level, light, auto-off, sport mode, current limits, maximum gear or name. Bluetooth is on before
 * each test and every activity finished after it.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.view.CycleWheelView;

import device.DriveDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.function.BooleanSupplier;

/** CAN and UART drive systems on the vehicle tab, sport mode and the CAN settings with its gear page, through the drive service. */
@RunWith(AppTestRunner.class)
public class DriveSystemTest {
    private final AppHost host = new AppHost();

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void closeTheApp() {
        host.finishAll();
    }

    /** Signs in with a drive of the kind bound and near, riding at 25.3 km/h on 77 % battery. */
    private DriveDevice logInWith(String account, DriveDevice.Kind kind) {
        boolean can = kind == DriveDevice.Kind.CAN;
        // CAN and UART vehicles differ in type key and type code, and the kind passed to install
        // must match them.
        String mac = Garage.vehicle(can ? "SoofunBleBike_V1" : "SoofunBleBike_UART_V1", can ? "61" : "62", "Drive", false);
        DriveDevice drive = DriveDevice.install(mac, kind, "Drive");
        // The value 253 is shown as "25.30", one unit per tenth with two decimals.
        drive.setItem(68, 253);
        drive.setItem(99, 77);
        Garage.rider(account, mac);
        host.logIn(account, "secret1");
        // Waiting for "77" on screen means the drive's battery value has arrived, so the link is
        // up before the test continues.
        waitFor(() -> host.texts().contains("77"), 10000);
        return drive;
    }

    private void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) host.advance(200);
    }

    private String gear() {
        return ((TextView) host.byId("gear_tv")).getText().toString();
    }

    private void tapAndWait(String id) {
        host.tap(host.byId(id));
        // 1.5 s of app time after each tap lets the command reach the drive before its state is
        // read.
        host.advance(1500);
    }

    @Test
    public void aCanDriveConnectsAndShowsItsRide() {
        logInWith("can-ride@example.com", DriveDevice.Kind.CAN);
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.already_connected)));
        assertTrue(host.texts().contains("25.30"));
    }

    @Test
    public void aUartDriveConnectsAndShowsItsRide() {
        logInWith("uart-ride@example.com", DriveDevice.Kind.UART);
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.already_connected)));
        assertTrue(host.texts().contains("25.30"));
    }

    @Test
    public void canGearsStepThroughTheDrivesAssistLevels() {
        DriveDevice drive = logInWith("can-gear@example.com", DriveDevice.Kind.CAN);
        tapAndWait("gear_add_layout");
        tapAndWait("gear_add_layout");
        // In this run two steps up show gear "2" with drive level 4, and one step down shows "1"
        // with level 2.
        assertEquals("2", gear());
        assertEquals(4, drive.level());
        tapAndWait("gear_sub_layout");
        assertEquals("1", gear());
        assertEquals(2, drive.level());
    }

    @Test
    public void aUartGearBelowZeroIsWalkAssist() {
        DriveDevice drive = logInWith("uart-gear@example.com", DriveDevice.Kind.UART);
        tapAndWait("gear_add_layout");
        // On UART one step up gives level 1. Two steps down from there take the gear below zero,
        // which the drive receives as level 13.
        assertEquals(1, drive.level());
        tapAndWait("gear_sub_layout");
        tapAndWait("gear_sub_layout");
        assertEquals(13, drive.level());
    }

    @Test
    public void theHeadlightSwitchesOnTheDrive() {
        DriveDevice drive = logInWith("can-light@example.com", DriveDevice.Kind.CAN);
        tapAndWait("light_layout");
        assertTrue(drive.light());
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.lights_on)));
    }

    @Test
    public void canSettingsShowTheDrivesValuesAndSetTheAutoOff() {
        DriveDevice drive = logInWith("can-settings@example.com", DriveDevice.Kind.CAN);
        host.tap(host.byId("more_layout"));
        host.tap(host.byId("can_layout"));
        // The settings screen reads the drive's maximum gear, shown here as 5.
        assertEquals("5", ((TextView) host.byId("set_max_gear_tv")).getText().toString());
        host.tap(host.byId("shutdown_time_layout"));
        ((CycleWheelView) AppHost.popup().getContentView().findViewById(com.calvadex.commonutils.R.id.type_list)).setSelection(2);
        host.tap(AppHost.popup().getContentView().findViewById(com.calvadex.commonutils.R.id.confirm_btn));
        host.advance(1500);
        assertEquals(3, drive.autoOff());
    }

    @Test
    public void sportModeIsSetOnTheCanDrive() {
        DriveDevice drive = logInWith("can-sport@example.com", DriveDevice.Kind.CAN);
        host.tap(host.byId("model_layout"));
        ((CycleWheelView) host.byId("type_list")).setSelection(1);
        host.tap(host.byId("confirm_btn"));
        host.advance(1500);
        assertTrue(drive.sportMode());
    }

    @Test
    public void aGearsPowerLimitIsReadFromAndWrittenToTheCanDrive() {
        DriveDevice drive = logInWith("can-page@example.com", DriveDevice.Kind.CAN);
        // The three current limits are set before the gear page opens, so the page reads these
        // values.
        drive.setCurrentLimits((byte) 20, (byte) 30, (byte) 40);
        host.tap(host.byId("more_layout"));
        host.tap(host.byId("can_layout"));
        host.tap(host.byId("gear_setting_layout"));
        host.advance(1500);
        assertTrue(host.current() instanceof GearSettingNewActivity);
        // The page shows the second limit, 30, as "30%". One tap on minus writes all limits back
        // with that entry lowered to 29, the other two set entries unchanged and the six after
        // them at 100.
        assertEquals("30%", ((TextView) host.byId("maximum_output_power_value_tv")).getText().toString());
        host.tap(host.byId("maximum_output_power_sub"));
        host.advance(1500);
        assertArrayEquals(new byte[] {20, 29, 40, 100, 100, 100, 100, 100, 100}, drive.currentLimits());
    }

    @Test
    public void aCanBikeIsRenamedFromItsSettings() {
        logInWith("can-name@example.com", DriveDevice.Kind.CAN);
        host.tap(host.byId("more_layout"));
        host.tap(host.byId("modify_vehicle_name_layout"));
        host.type(host.byId("content_et"), "Mountain");
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        host.back();
        // Back on the vehicle tab, 1.5 s of app time lets the new name show there.
        host.advance(1500);
        assertTrue(host.texts().contains("Mountain"));
    }

    @Test
    public void theCanSystemMessagesShowEachNode() {
        DriveDevice drive = logInWith("can-nodes@example.com", DriveDevice.Kind.CAN);
        // Node 3 gets hardware and firmware versions, type "meter" and a serial. The list shows it
        // as "Meter", and tapping the row shows those three values.
        drive.setNode(3, "H2.0", "V2.1.0", "meter", "SN-3");
        host.tap(host.byId("more_layout"));
        host.tap(host.byId("system_message_layout"));
        host.advance(1500);
        host.tap(host.byText("Meter"));
        assertTrue(host.texts().containsAll(java.util.List.of("H2.0", "V2.1.0", "SN-3")));
    }

    @Test
    public void theMaximumGearIsSetOnTheCanDrive() {
        DriveDevice drive = logInWith("can-maxgear@example.com", DriveDevice.Kind.CAN);
        host.tap(host.byId("more_layout"));
        host.tap(host.byId("can_layout"));
        host.tap(host.byId("set_max_gear_layout"));
        ((CycleWheelView) host.byId("type_list")).setSelection(3);
        host.tap(host.byId("confirm_btn"));
        host.advance(1500);
        assertEquals(9, drive.maxGear());
    }
}
