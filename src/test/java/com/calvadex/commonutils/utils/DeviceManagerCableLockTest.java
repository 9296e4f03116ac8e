/*
 * Connects a simulated cable lock through DeviceManager, with the same call the app makes, and
 * checks that the session becomes ready only when the lock accepts the key, after which an unlock
 * can be sent. Both tests make the same connect call and differ only in the key the lock was
 * installed with.
 */
package com.calvadex.commonutils.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.rover.CommandManager;
import com.soltavex.support.ble.session.SimpleSessionListener;

import device.CableLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The Bluetooth library as the app calls it for the cable lock: DeviceManager with its key, then unlock. */
@RunWith(AppTestRunner.class)
public class DeviceManagerCableLockTest {
    private final AppHost host = new AppHost();

    /**
     * Records only readiness; the field is volatile because the session may report from a thread
     * other than the test's.
     */
    static class Heard extends SimpleSessionListener {
        volatile boolean ready;

        @Override
        public void onReady() {
            ready = true;
        }
    }

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Uses the default of 80 polling rounds.
     */
    private void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(condition, 80);
    }

    /** Lets app time pass (and the answers, which come in real time) until the condition holds. */
    private void waitFor(java.util.function.BooleanSupplier condition, int tries) {
        // The condition is checked before each round, so waiting ends early; nothing fails here,
        // so each caller asserts afterwards.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            host.advance(200);
            host.settle(100);
        }
    }

    @Test
    public void theLockConnectsWithTheDefaultKeyAndUnlocks() {
        // The lock is installed with its own key; the second test uses a different one and nothing
        // else changes.
        CableLock lock = CableLock.install("66:77:88:99:01:01", "Cable lock", "1234");
        Heard heard = new Heard();
        DeviceManager.INSTANCE.connect("66:77:88:99:01:01", "", "Cable_Lock_Ble_V1", heard);
        waitFor(() -> heard.ready);
        assertTrue(heard.ready);
        assertTrue(lock.keyGiven());
        ISession session = DeviceManager.INSTANCE.getSession("66:77:88:99:01:01");
        // The unlock is enqueued without a callback; the test checks the lock's own state instead.
        session.call(CommandManager.INSTANCE.getBloomCommand().unlock(0x80)).enqueue(null);
        waitFor(lock::unlocked);
        assertTrue(lock.unlocked());
    }

    @Test
    public void aLockWithAnotherKeyStaysShut() {
        CableLock lock = CableLock.install("66:77:88:99:01:02", "Cable lock", "4321");
        Heard heard = new Heard();
        DeviceManager.INSTANCE.connect("66:77:88:99:01:02", "", "Cable_Lock_Ble_V1", heard);
        // Only 20 rounds for the failing case, since readiness is not expected to come.
        waitFor(() -> heard.ready, 20);
        assertFalse(heard.ready);
        assertFalse(lock.keyGiven());
        assertFalse(lock.unlocked());
    }
}
