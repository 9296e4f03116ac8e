/*
 * Connects a BeaconSession to a simulated beacon installed with its own device key, and checks
 * both outcomes. A matching key leaves the session ready, holding the beacon's nonzero session
 * key. A mismatched key leaves it unready and disconnected at both ends. The Heard listener
 * records session events as flags that waitFor polls while advancing host time, and Bluetooth is
 * switched on before each test.
 */
package com.soltavex.support.ble.session.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.utils.DeviceManagerMeterTest.Heard;

import device.Beacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.function.BooleanSupplier;

/** A beacon session: it asks the beacon for the session key with the device key, then is ready. */
@RunWith(AppTestRunner.class)
public class BeaconSessionTest {
    private final AppHost host = new AppHost();

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Gives up after 80 rounds of 300 ms of host time; the assertions after it then report what
     * was not reached.
     */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            host.advance(200);
            host.settle(100);
        }
    }

    private BeaconSession connect(String mac, String deviceKey, Heard heard) {
        // The cast is needed because build returns a wider type; the listener is set before
        // connect so it is in place for the first event.
        BeaconSession session = (BeaconSession) new BeaconSession.Builder().address(mac).deviceKey(deviceKey).build();
        session.setSessionListener(heard);
        session.connect();
        return session;
    }

    @Test
    public void theRightDeviceKeyGetsTheSessionKey() {
        Beacon beacon = Beacon.install("55:66:77:88:0A:01", "Beacon", "B-4711");
        Heard heard = new Heard();
        BeaconSession session = connect("55:66:77:88:0A:01", "B-4711", heard);
        waitFor(() -> heard.ready);
        assertTrue(heard.ready);
        // A nonzero key shows the beacon really issued one, since the equality below would also
        // pass if both sides were still zero.
        assertTrue(beacon.sessionKey() != 0);
        assertEquals(beacon.sessionKey(), session.getKey());
    }

    @Test
    public void aWrongDeviceKeyEndsTheLink() {
        Beacon beacon = Beacon.install("55:66:77:88:0A:02", "Beacon", "B-4711");
        Heard heard = new Heard();
        connect("55:66:77:88:0A:02", "B-0000", heard);
        waitFor(() -> heard.disconnected);
        assertFalse(heard.ready);
        assertTrue(heard.disconnected);
        // The beacon's own state confirms that the link was closed, not only reported closed to
        // the listener.
        assertFalse(beacon.connected());
    }
}
