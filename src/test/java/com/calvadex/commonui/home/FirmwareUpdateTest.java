/*
 * Tests firmware updates of meter e-bikes through Me → Firmware update, with a MeterBike installed
 * at the vehicle's address. openVersions binds the vehicle to a new account, logs in, waits for
 * the bike to be proven, opens the version list and waits for an Update button. update taps a part
 * and confirms, which moves to the upgrade screen until the app returns to the version list.
 * Results are read on the bike (part version, received image), from the latest toast and from the
 * server's update logs. Tests that change server files or system properties restore them in
 * finally.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.utils.DeviceManager;

import device.MeterBike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Firmware versions and over-the-air updates of meter e-bikes: Me → Firmware update. */
@RunWith(AppTestRunner.class)
public class FirmwareUpdateTest {
    private final AppHost host = new AppHost();

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void closeTheApp() {
        host.finishAll();
    }

    /** A meter e-bike of its own for the test. */
    private static String meterBike() {
        // Each call gets a new address from Garage, so tests that use it never share a bike.
        return Garage.vehicle("SoofunEBike_Ble_V1", "54", "Meter bike", false);
    }

    /** Signs in with the vehicle bound, lets it connect, and opens Me → Firmware update. */
    private MeterBike openVersions(String account, String mac) {
        MeterBike bike = MeterBike.install(mac, "Meter bike");
        Garage.rider(account, mac);
        host.logIn(account, "secret1");
        waitFor(bike::proven, 10000);
        host.tap(host.byId("personal_img"));
        host.tap(host.byId("firmware_update_layout"));
        // Up to 15 s are polled for the version list to show an Update button.
        waitFor(() -> host.texts().contains("Update"), 15000);
        return bike;
    }

    private void update(String part) {
        host.tap(host.byText(part));
        host.tap(host.byId("btn_download_update"));
        host.tap(host.byId("btn_ok"));
    }

    private void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) host.advance(200);
    }

    @Test
    public void thePartsShowTheirVersionsAndTheNewerFirmware() {
        String mac = meterBike();
        openVersions("versions@example.com", mac);
        assertTrue(host.current() instanceof VersionInfoActivity);
        // The device row shows the MAC without colons plus "-A3"; for example, AA:BB:08:00:01:00
        // shows as AABB08000100-A3.
        assertTrue(host.texts().containsAll(List.of("Controller", mac.replace(":", "") + "-A3", "V1.0.0", "Update")));
    }

    @Test
    public void anUpdateIsSentInPacksAndTheBikeTakesIt() {
        MeterBike bike = openVersions("meter-ota@example.com", meterBike());
        update("Controller");
        assertTrue(host.current() instanceof FirmwareUpgradeActivity);
        // The app returns to the version list when the upgrade ends, and up to 20 s are polled for
        // that.
        waitFor(() -> host.current() instanceof VersionInfoActivity, 20000);
        assertEquals("V1.0.1", bike.version(MeterBike.CONTROLLER));
        assertEquals(AppHost.app().getString(R.string.upgrade_successed), ShadowToast.getTextOfLatestToast());
        Map<String, String> log = lastFirmwareLog();
        // A successful upgrade is logged with result "1" and the version step from old to new.
        assertEquals("1", log.get("result"));
        assertEquals("V1.0.0 -> V1.0.1", log.get("versionCode"));
    }

    @Test
    public void firmwareInTheOssBucketComesThroughTheOssClient() {
        // The OSS client speaks plain HTTP here and reaches the server stand-in as its proxy.
        System.setProperty("calvadex.oss_endpoint", "http://oss-cn-shenzhen.aliyuncs.com");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy port is the test server's own port, read from its root URL, so the OSS
        // client's requests reach that server.
        System.setProperty("http.proxyPort", String.valueOf(URI.create(AppHost.server().rootUrl()).getPort()));
        try {
            MeterBike bike = openVersions("oss-ota@example.com", meterBike());
            ((RecyclerView) host.byId("version_info_list")).scrollToPosition(2);
            host.settle(300);
            update("Meter");
            waitFor(() -> host.current() instanceof VersionInfoActivity, 20000);
            assertEquals("V1.0.1", bike.version(MeterBike.METER));
        } finally {
            // Clearing the three properties keeps later tests from using this endpoint and proxy.
            for (String key : List.of("calvadex.oss_endpoint", "http.proxyHost", "http.proxyPort")) System.clearProperty(key);
        }
    }

    /** The update log the app last sent to the server. */
    private static Map<String, String> lastFirmwareLog() {
        List<Map<String, String>> logs = AppHost.server().state().firmwareLogs();
        // An empty log list fails here rather than with an index error on the next line.
        assertFalse(logs.isEmpty());
        return logs.get(logs.size() - 1);
    }

    @Test
    public void partFirmwareComesFromThePartHostAndWaitsForTheInstallation() {
        // The seeded circle e-bike: its product reads firmware by part.
        MeterBike bike = openVersions("circle-ota@example.com", "AA:BB:CC:DD:EE:06");
        update("Controller");
        waitFor(() -> host.current() instanceof VersionInfoActivity, 20000);
        assertEquals("V1.0.1", bike.version(MeterBike.CONTROLLER));
        assertEquals(AppHost.app().getString(R.string.upgrade_successed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStaleLongerFileOfTheSameNameIsNotSentAlong() throws Exception {
        byte[] served;
        // Reads the image exactly as the server serves it, for comparison with what the bike
        // receives.
        try (InputStream in = new URL(AppHost.server().rootUrl() + "static.besst.calvadex-service.com/control_V1.0.1.bin").openStream()) {
            served = in.readAllBytes();
        }
        // The stale file is 64 bytes longer than the served image and filled with 0x5A. It is
        // written under the same name in the app's downloads folder, and the bike must still
        // receive exactly the served bytes.
        byte[] stale = new byte[served.length + 64];
        Arrays.fill(stale, (byte) 0x5A);
        File downloads = AppHost.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Files.write(new File(downloads, "control_V1.0.1.bin").toPath(), stale);
        // Only the seeded circle e-bike reads firmware by part: end the link an earlier test left open to it.
        DeviceManager.INSTANCE.disconnect("AA:BB:CC:DD:EE:06");
        MeterBike bike = openVersions("circle-stale@example.com", "AA:BB:CC:DD:EE:06");
        update("Controller");
        waitFor(() -> host.current() instanceof VersionInfoActivity, 20000);
        // assertArrayEquals compares length as well as content, so any leftover tail from the
        // stale file fails it.
        assertArrayEquals(served, bike.firmwareImage(MeterBike.CONTROLLER));
    }

    @Test
    public void anImageTheBikeRefusesShowsTheFailure() throws Exception {
        String url = AppHost.server().rootUrl() + "calvadex-go-en-app/battery_V1.0.1.bin";
        byte[] original;
        try (InputStream in = new URL(url).openStream()) {
            original = in.readAllBytes();
        }
        byte[] unnamed = original.clone();
        // Only the first byte is changed; the rest of the image stays as served.
        unnamed[0] = 0x01;
        // The altered image replaces the served one at the same URL, so the Battery update
        // downloads it.
        put(url, unnamed);
        try {
            MeterBike bike = openVersions("refused-ota@example.com", meterBike());
            update("Battery");
            String failed = AppHost.app().getString(R.string.upgrade_failed);
            waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 20000);
            // A further half second is let pass so the failure toast is checked as the latest one
            // after the screen settles.
            host.settle(500);
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            assertTrue(host.current() instanceof FirmwareUpgradeActivity);
            assertEquals("V1.0.0", bike.version(MeterBike.BATTERY));
            // A refused image is logged with result "0". The battery stays at V1.0.0 and the
            // upgrade screen stays open.
            assertEquals("0", lastFirmwareLog().get("result"));
        } finally {
            // Restores the served image so other tests get the unchanged file.
            put(url, original);
        }
    }

    /** Publishes a file on the S3 stand-in, as the firmware's publisher would. */
    private static void put(String url, byte[] body) throws Exception {
        // The file is uploaded with an HTTP PUT of the whole body, and any response other than 200
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, c.getResponseCode());
    }
}
