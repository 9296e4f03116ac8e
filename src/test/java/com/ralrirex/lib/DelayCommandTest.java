/*
 * Connects PlBleService to a simulated UART device, then checks that a characteristic read and a
 * later UART command both complete. The anonymous PlBleCallback writes the connection status and
 * the device-name bytes into one-element arrays, and waitFor polls them while advancing host time.
 * The read is requested by listing UUID_DEV_NAME as the readable characteristic at connect. The
 * command is checked through the device's light state.
 */
package com.ralrirex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;

import device.DriveDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The drive service's GATT queue: reads and writes go out one DelayCommand after the other. */
@RunWith(AppTestRunner.class)
public class DelayCommandTest {
    private final AppHost host = new AppHost();

    /**
     * Polls at most 80 rounds of 200 + 100 ms, about 24 s of host time; if the condition never
     * holds, the assertion that follows fails instead.
     */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            host.advance(200);
            host.settle(100);
        }
    }

    @Test
    public void aQueuedReadAndAWriteReachTheDevice() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DriveDevice bike = DriveDevice.install("55:66:77:88:08:01", DriveDevice.Kind.UART, "Drive");
        PlBleService service = Robolectric.buildService(PlBleService.class).create().get();
        // One-element arrays let the anonymous callback hand results to the test; -1 and null mean
        // nothing has arrived yet.
        int[] status = {-1};
        byte[][] name = {null};
        service.registerBleCallback(new PlBleCallback() {
            @Override public void onDeviceStatusChanged(String mac, int s) { status[0] = s; }
            @Override public void onDataReceived(int cmd, String data) { }
            @Override public void onCharRead(int s, byte[] data, UUID uuid) {
                if (PlBleService.UUID_DEV_NAME.equals(uuid)) name[0] = data;
            }
            @Override public void onCharFound(ArrayList<UUID> w, ArrayList<UUID> n, ArrayList<UUID> r) { }
            @Override public void onMtuChanged(int mtuValue) { }
            @Override public void onDeviceNameChanged(boolean changed) { }
            @Override public void onDataSent(byte[] data, UUID uuid) { }
        });
        service.connect(service.getDevice("55:66:77:88:08:01"), 23,
                new ArrayList<>(Arrays.asList(PlBleService.UUID_UART_WRITE)),
                new ArrayList<>(Arrays.asList(PlBleService.UUID_UART_NOTIFY)),
                new ArrayList<>(Arrays.asList(PlBleService.UUID_DEV_NAME)));
        // Waits until the callback has reported status 2 and the name read has delivered bytes.
        waitFor(() -> status[0] == 2 && name[0] != null);
        assertArrayEquals("Drive".getBytes(StandardCharsets.UTF_8), name[0]);

        service.process_uart_cmd(163, 1);
        // bike::light turning true is the only evidence that the queued write reached the device.
        waitFor(bike::light);
        assertTrue(bike.light());
        // onDestroy is called by hand because the service was only created through Robolectric, so
        // nothing else ends it.
        service.onDestroy();
    }
}
