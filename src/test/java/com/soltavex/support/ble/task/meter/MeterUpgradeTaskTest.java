/*
 * Runs MeterUpgradeTask against a simulated meter bike, then checks the progress it reports, when
 * completion fires and what firmware the bike ends up with. upgrade connects through DeviceManager
 * and waits for onReady. It then writes a 3000-byte image starting with a NUL-terminated version
 * string to a temporary file, starts the task, and polls until the last progress value reaches its
 * end and completion has been seen. Both tests share that path; the dataReturn flag changes the
 * final progress from the byte count 3000 to 100.
 */
package com.soltavex.support.ble.task.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.utils.DeviceManager;
import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.session.SimpleSessionListener;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.Progress;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A meter firmware file sent to the bike in windows of packs, with progress. */
@RunWith(AppTestRunner.class)
public class MeterUpgradeTaskTest {
    private final AppHost host = new AppHost();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void waitFor(BooleanSupplier condition) {
        // 150 rounds of 300 ms, about 45 s of host time, leave room for the whole file to be sent
        // before giving up.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            host.advance(200);
            host.settle(100);
        }
    }

    @Test
    public void theMeterTakesTheNewFirmwareAndProgressReachesTheEnd() throws Exception {
        List<Integer> progress = upgrade("55:66:77:88:09:01", false);
        assertEquals(3000, (int) progress.get(progress.size() - 1));
        // 2048 is a value reported before the end, so progress came in more than one step.
        assertTrue(progress.contains(2048));
    }

    @Test
    public void withDataReturnProgressFollowsTheInstallToAHundred() throws Exception {
        List<Integer> progress = upgrade("55:66:77:88:09:02", true);
        // With dataReturn the values still include 2048 from sending, and then climb to 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.contains(2048));
    }

    /** Sends a 3000-byte image to the meter of a bike nearby; returns the progress reported. */
    private List<Integer> upgrade(String mac, boolean dataReturn) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeterBike bike = MeterBike.install(mac, "Meter bike");
        boolean[] ready = {false};
        DeviceManager.INSTANCE.connect(mac, "", "SoofunEBike_Ble_V1", new SimpleSessionListener() {
            @Override
            public void onReady() {
                ready[0] = true;
            }
        });
        waitFor(() -> ready[0]);
        ISession session = DeviceManager.INSTANCE.getSession(mac);

        byte[] image = new byte[3000];
        // Filling each byte with i * 7, wrapped to a byte, lets a misplaced or dropped byte show
        // up in the final array comparison; byte 40, for example, holds 280 - 256 = 24.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        // The version with its terminating NUL overwrites the first seven bytes, which the version
        // assertion below expects the bike to read.
        byte[] version = "V2.0.1\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, image, 0, version.length);
        File file = folder.newFile("meter.bin");
        Files.write(file.toPath(), image);

        List<Integer> progress = new ArrayList<>();
        // Single-slot arrays carry the failure and the progress seen at completion out of the
        // listener; null means not yet reported.
        Throwable[] failure = {null};
        Integer[] progressAtCompletion = {null};
        new MeterUpgradeTask(session, MeterBike.METER, file, dataReturn, true, new OnProgressListener<Boolean>() {
            @Override
            public void onProgress(Progress p) {
                progress.add(p.getFinishPack());
            }

            @Override
            public void onComplete(Boolean result) {
                // Records the last progress at completion, or -1 if none came, so a completion
                // that fires before the end fails the comparison with end.
                progressAtCompletion[0] = progress.isEmpty() ? -1 : progress.get(progress.size() - 1);
            }

            @Override
            public void onStatusChanged(int status, Throwable e) {
                // Each status change stores its Throwable, so a null e leaves failure null and
                // only an error ends the waits early.
                failure[0] = e;
            }
        }).start();
        int end = dataReturn ? 100 : 3000;
        // The first wait ends at the final progress value; the second then waits for onComplete,
        // which may come after it.
        waitFor(() -> failure[0] != null || (!progress.isEmpty() && progress.get(progress.size() - 1) == end));

        waitFor(() -> failure[0] != null || progressAtCompletion[0] != null);
        assertNull(failure[0]);
        // Completion is reported once the meter has taken the whole file, not when sending starts.
        assertEquals(Integer.valueOf(end), progressAtCompletion[0]);
        assertEquals("V2.0.1", bike.version(MeterBike.METER));
        // The whole image, version bytes included, must arrive unchanged.
        assertArrayEquals(image, bike.firmwareImage(MeterBike.METER));
        return progress;
    }
}
