/*
 * Exercises the firmware screen of a CAN drive. Each test binds a new CAN vehicle to a new
 * account, installs a DriveDevice at its MAC, logs in, waits for the connected label and opens the
 * firmware screen. The test then reads the version rows, takes the cloud update for one node, or
 * picks a file copied into the phone's Download folder. Success is checked on the drive through
 * its firmware version, and on screen through texts, progress and toasts. Bluetooth is switched on
 * before each test and every activity finished after it.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;

import device.DriveDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Firmware of a CAN drive: vehicle tab → more → Firmware update (OtaActivity). The "more" entry is
 * laid out invisible for every vehicle type, so the test taps it by its id.
 */
@RunWith(AppTestRunner.class)
public class DriveFirmwareUpdateTest {
    private final AppHost host = new AppHost();

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void closeTheApp() {
        host.finishAll();
    }

    /** Signs in with a CAN drive bound and near, and opens its firmware screen once the versions are read. */
    private DriveDevice openOta(String account) {
        String mac = Garage.vehicle("SoofunBleBike_V1", "61", "Drive CAN", false);
        DriveDevice drive = DriveDevice.install(mac, DriveDevice.Kind.CAN, "Drive CAN");
        Garage.rider(account, mac);
        host.logIn(account, "secret1");
        // Polls up to 10 s for the connected label. If it never shows, the method goes on and the
        // later taps or asserts fail instead.
        waitFor(() -> host.texts().contains(AppHost.app().getString(R.string.already_connected)), 10000);
        host.tap(host.byId("more_layout"));
        host.tap(host.byId("ota_layout"));
        // The menu button turning visible marks the screen as ready. The extra settle gives the
        // list time to lay out its rows.
        waitFor(() -> host.byId("base_menu_layout").getVisibility() == android.view.View.VISIBLE, 10000);
        host.settle(300);
        return drive;
    }

    private void showRow(int position) {
        ((RecyclerView) host.byId("ota_list")).scrollToPosition(position);
        host.settle(300);
    }

    private void waitFor(BooleanSupplier done, long millis) {
        // The deadline is wall-clock time, while each step moves the app's clock on by 200 ms. On
        // timeout the method just returns, and the caller's assert reports the failure.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) host.advance(200);
    }

    /** A firmware file on the phone's storage, as a rider would copy it there. */
    private static void copyToPhone(String name, String version) throws Exception {
        // The image starts with the version text ended by a zero byte. For example, "V1.0.2" gives
        // a 7-byte head and a 3007-byte file, and an empty version leaves the zero byte alone.
        byte[] head = (version + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[head.length + 3000];
        System.arraycopy(head, 0, image, 0, head.length);
        // Filler bytes are i*31 cut to a byte, so the body is not all zeros.
        for (int i = head.length; i < image.length; i++) image[i] = (byte) (i * 31);
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), image);
    }

    @Test
    public void everyNodeShowsItsVersionsAndTheNewerFirmware() {
        openOta("drive-versions@example.com");
        // Before scrolling, the Meter and Battery rows show their version and an Update button.
        // After scrolling to row 3, Controller and Sensor appear, with exactly two Update labels
        // on screen.
        assertTrue(host.texts().containsAll(java.util.List.of("Meter", "Battery", "Update", "V1.0.0")));
        showRow(3);
        assertTrue(host.texts().containsAll(java.util.List.of("Controller", "Sensor")));
        assertEquals(2, java.util.Collections.frequency(host.texts(), "Update"));
    }

    @Test
    public void theCloudUpdateIsSentToTheDrive() {
        DriveDevice drive = openOta("drive-ota@example.com");
        showRow(3);
        host.tap(host.byText("Sensor"));
        host.tap(host.byId("btn_download_update"));
        host.tap(host.byId("btn_ok"));
        // The drive's own version turns V1.0.1 once it has taken the image, and up to 15 s are
        // polled for that. The screen must then show done and a progress of 100.
        waitFor(() -> "V1.0.1".equals(drive.firmwareVersion()), 15000);
        host.settle(300);
        assertEquals("V1.0.1", drive.firmwareVersion());
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.done)));
        assertEquals("100", ((android.widget.TextView) host.byId("progress_tv")).getText().toString());
    }

    /** Picks a type and a file on the manual screen and starts the update. */
    private void manualUpdate(String file) {
        host.tap(host.byId("base_menu_layout"));
        host.tap(host.byId("type_layout"));
        host.tap(host.byText("Sensor"));
        host.tap(host.byId("btn_confirm"));
        host.tap(host.byId("file_layout"));
        // The file list may take time to fill, so the file name is polled for up to 5 s before it
        // is tapped.
        waitFor(() -> host.texts().contains(file), 5000);
        host.tap(host.byText(file));
        host.tap(host.byId("btn_next"));
        host.tap(host.byId("btn_download_update"));
        host.tap(host.byId("btn_ok"));
    }

    @Test
    public void aFileFromThePhoneUpdatesTheDrive() throws Exception {
        copyToPhone("sensor_V1.0.2.bin", "V1.0.2");
        DriveDevice drive = openOta("drive-manual@example.com");
        manualUpdate("sensor_V1.0.2.bin");
        waitFor(() -> "V1.0.2".equals(drive.firmwareVersion()), 15000);
        host.settle(300);
        assertEquals("V1.0.2", drive.firmwareVersion());
        assertEquals(AppHost.app().getString(R.string.upgrade_successed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileTheDriveRefusesShowsTheFailure() throws Exception {
        // The copied file's head is a lone zero byte. The drive is expected to keep V1.0.0, and
        // the update button to stay enabled for another try.
        copyToPhone("unnamed.bin", "");
        DriveDevice drive = openOta("drive-refused@example.com");
        manualUpdate("unnamed.bin");
        String failed = AppHost.app().getString(R.string.upgrade_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals("V1.0.0", drive.firmwareVersion());
        assertTrue(host.byId("btn_download_update").isEnabled());
    }
}
