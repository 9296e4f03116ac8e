/*
 * Tests DeviceManager and the meter session against a simulated meter e-bike: connecting and
 * proving the key, rejecting a wrong key, writing and reading values, locking, timeouts, calls
 * after disconnect and how a lost link is posted. The helpers connect by MAC and wait for
 * readiness, then send one command and wait for its answer, polling while app time is advanced.
 * Listener and callback fields are volatile because callbacks write them and the polling test
 * thread reads them.
 */
package com.calvadex.commonutils.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.event.DeviceEvent;
import com.soltavex.support.ble.core.ICommand;
import com.soltavex.support.ble.core.IResp;
import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.core.ISessionCall;
import com.soltavex.support.ble.core.SessionCallback;
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult;
import com.soltavex.support.ble.protocol.meter.model.MeterWriteResult;
import com.soltavex.support.ble.rover.CommandManager;
import com.soltavex.support.ble.session.SimpleSessionListener;

import device.MeterBike;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Bluetooth library as the app calls it: a meter e-bike through DeviceManager and its MeterSession. */
@RunWith(AppTestRunner.class)
public class DeviceManagerMeterTest {
    private final AppHost host = new AppHost();

    /** What the session told DeviceManager's caller. */
    public static class Heard extends SimpleSessionListener {
        /**
         * Both flags are set once and never reset, so each test uses a fresh Heard.
         */
        public volatile boolean ready;
        public volatile boolean disconnected;

        @Override
        public void onReady() {
            ready = true;
        }

        @Override
        public void onDisconnected() {
            disconnected = true;
        }
    }

    /** The link statuses DeviceManager posted to the screens. */
    public static class Posted {
        /**
         * Filled by the event bus on each DeviceEvent; the test registers it only around the event
         * under test.
         */
        public final List<Integer> statuses = new ArrayList<>();

        @Subscribe
        public void on(DeviceEvent event) {
            statuses.add(event.getStatus());
        }
    }

    /** The answer of one call, or its failure. */
    static class Answer<T> implements SessionCallback<T> {
        volatile T result;
        volatile Throwable failure;
        volatile boolean done;

        @Override
        public void onSuccess(ISessionCall<T> call, IResp<T> data) {
            // The result is stored before done is set; since done is volatile, a thread that sees
            // done as true also sees the result, and the same holds for failure below.
            result = data.getResult();
            done = true;
        }

        @Override
        public void onFailure(ISessionCall<T> call, Throwable e) {
            failure = e;
            done = true;
        }
    }

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(condition, 80);
    }

    /** Lets app time pass (and the answers, which come in real time) until the condition holds. */
    private void waitFor(java.util.function.BooleanSupplier condition, int tries) {
        // The condition is checked before each round, so waiting ends as soon as it holds; callers
        // assert afterwards, since this loop never fails.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            host.advance(200);
            host.settle(100);
        }
    }

    /**
     * Returns DeviceManager's session for the MAC whether or not the wait ran out, so tests that
     * need readiness assert it themselves.
     */
    private ISession connect(String mac, Heard heard) {
        DeviceManager.INSTANCE.connect(mac, "", "SoofunEBike_Ble_V1", heard);
        waitFor(() -> heard.ready);
        return DeviceManager.INSTANCE.getSession(mac);
    }

    /**
     * Waits up to 80 rounds; if no answer comes, result and failure both stay null, which is why
     * tests assert on them.
     */
    private <T> Answer<T> call(ISession session, ICommand<T> command) {
        Answer<T> answer = new Answer<>();
        session.call(command).enqueue(answer);
        waitFor(() -> answer.done);
        return answer;
    }

    @Test
    public void connectingByMacGetsReadyAfterTheKeyProof() {
        MeterBike bike = MeterBike.install("55:66:77:88:01:01", "Meter bike");
        Heard heard = new Heard();
        ISession session = connect("55:66:77:88:01:01", heard);
        assertTrue(heard.ready);
        // proven shows the simulated bike accepted the key proof, not only that the link opened.
        assertTrue(bike.proven());
        assertTrue(DeviceManager.INSTANCE.isConnect("55:66:77:88:01:01"));
        assertTrue(session.isConnect());
    }

    @Test
    public void aVehicleWithAnotherKeyNeverGetsReady() {
        MeterBike bike = MeterBike.install("55:66:77:88:01:02", "Meter bike");
        // A 16-byte key filled with 7s is set on the bike, so the app's key proof must fail
        // against it.
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 7);
        bike.setAesKey(key);
        Heard heard = new Heard();
        DeviceManager.INSTANCE.connect("55:66:77:88:01:02", "", "SoofunEBike_Ble_V1", heard);
        waitFor(() -> heard.ready, 20);
        assertFalse(heard.ready);
        assertFalse(bike.proven());
        // The link is let go rather than left open unproven.
        waitFor(() -> heard.disconnected, 20);
        assertTrue(heard.disconnected);
        // Both DeviceManager and the simulated bike must show the link closed.
        assertFalse(DeviceManager.INSTANCE.isConnect("55:66:77:88:01:02"));
        assertFalse(bike.connected());
    }

    @Test
    public void aWrittenValueReadsBack() {
        MeterBike bike = MeterBike.install("55:66:77:88:01:03", "Meter bike");
        ISession session = connect("55:66:77:88:01:03", new Heard());
        // Writes {1, 0} at offset 166 of the meter area; a result code of 0 is expected and the
        // bike's headlight turns on.
        Answer<MeterWriteResult> written = call(session,
                CommandManager.INSTANCE.getMeterCommands().meterWrite(MeterBike.METER, 166, new byte[] {1, 0}));
        assertNotNull(written.result);
        assertEquals(0, written.result.getResult());
        assertTrue(bike.headlight());
        Answer<MeterReadResult> read = call(session,
                CommandManager.INSTANCE.getMeterCommands().meterRead(MeterBike.METER, 166, 2));
        assertNotNull(read.result);
        // A two-byte read at the same offset returns exactly what was written.
        assertArrayEquals(new byte[] {1, 0}, read.result.getData());
    }

    @Test
    public void unlockingAndLockingChangeTheVehiclesLock() {
        MeterBike bike = MeterBike.install("55:66:77:88:01:04", "Meter bike");
        ISession session = connect("55:66:77:88:01:04", new Heard());
        // A single byte at IOT offset 14 sets the lock: 1 unlocks and 0 locks.
        call(session, CommandManager.INSTANCE.getMeterCommands().meterWrite(MeterBike.IOT, 14, new byte[] {1}));
        assertTrue(bike.unlocked());
        call(session, CommandManager.INSTANCE.getMeterCommands().meterWrite(MeterBike.IOT, 14, new byte[] {0}));
        assertFalse(bike.unlocked());
    }

    @Test
    public void aReadTheVehicleLeavesUnansweredFailsAfterItsTries() {
        MeterBike.install("55:66:77:88:01:06", "Meter bike");
        ISession session = connect("55:66:77:88:01:06", new Heard());
        Answer<MeterReadResult> read = new Answer<>();
        // Area 0x77 is one the simulated bike leaves unanswered; with a 500 timeout and one retry
        // the call must end in a TimeoutException.
        session.call(CommandManager.INSTANCE.getMeterCommands().meterRead(0x77, 0, 2))
                .timeout(500).retry(1).enqueue(read);
        waitFor(() -> read.done);
        assertTrue(read.failure instanceof java.util.concurrent.TimeoutException);
    }

    @Test
    public void afterDisconnectingACallFailsAtOnce() {
        MeterBike bike = MeterBike.install("55:66:77:88:01:05", "Meter bike");
        Heard heard = new Heard();
        ISession session = connect("55:66:77:88:01:05", heard);
        DeviceManager.INSTANCE.disconnect("55:66:77:88:01:05");
        // A short settle lets the disconnect reach the listener and the bike before they are
        // checked.
        host.settle(200);
        assertTrue(heard.disconnected);
        assertFalse(bike.connected());
        // JVM uptime in milliseconds measures real time, since the app clock is advanced
        // artificially while waiting; the failure must arrive in under three seconds.
        long start = java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime();
        Answer<MeterReadResult> read = call(session,
                CommandManager.INSTANCE.getMeterCommands().meterRead(MeterBike.METER, 166, 2));
        assertNotNull(read.failure);
        assertTrue(java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime() - start < 3000);
    }

    @Test
    public void aLinkLostWithAnErrorIsPostedAsAnErrorNotAsReady() {
        MeterBike.install("55:66:77:88:01:07", "Meter bike");
        connect("55:66:77:88:01:07", new Heard());
        Posted posted = new Posted();
        // Registered after connecting, so only the statuses posted for the loss are recorded.
        BusUtils.INSTANCE.register(posted);
        // Simulates the GATT link dropping with a non-zero status; the app should post
        // STATUS_ERROR and must not post STATUS_READY.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("55:66:77:88:01:07"))
                .simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        host.settle(300);
        // Unregistered before asserting, so later events cannot change the list.
        BusUtils.INSTANCE.unregister(posted);
        assertTrue(posted.statuses.contains(DeviceEvent.STATUS_ERROR));
        assertFalse(posted.statuses.contains(DeviceEvent.STATUS_READY));
    }
}
