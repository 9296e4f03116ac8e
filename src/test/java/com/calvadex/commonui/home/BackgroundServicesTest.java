/*
 * Checks what keeps working behind the main screen: the keep-alive service and its notification
 * with id 10000, the case of blocked notifications, the time zone and per-second time events a
 * linked meter gets, the bike's lock state flowing to the screen and server, and a Bluetooth drop
 * ending a ride. Each test starts from VehicleTab.freshProcess and ends by finishing all screens
 * and restoring the saved time zone. linkedBike is shared by the bike tests, and clip reads the
 * service's media player by reflection from the current MainActivity.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.utils.ForegroundService;
import com.calvadex.map.utils.RideLocationUtils;

import device.MeterBike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimeZone;

/**
 * What runs behind the main screen: the keep-alive service and its notification, the meter's
 * clock and heartbeat, the lock state the bike reports, passed on to the server, and a
 * Bluetooth drop during a ride.
 */
@RunWith(AppTestRunner.class)
public class BackgroundServicesTest {
    private final AppHost host = new AppHost();
    /**
     * Saved when JUnit creates the test instance, before any test changes the default zone, so
     * closeTheApp can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void freshProcess() {
        VehicleTab.freshProcess();
    }

    @After
    public void closeTheApp() {
        host.finishAll();
        // Needed because the clock test sets GMT-03:00 as the JVM default, which would otherwise
        // stay for later tests.
        TimeZone.setDefault(zone);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A rider with a meter e-bike near and the phone's Bluetooth on, linked from the vehicle tab. */
    private MeterBike linkedBike(String email, String mac) {
        Garage.bluetoothOn();
        MeterBike bike = MeterBike.install(mac, "Meter bike");
        // The sixth argument is "862" followed by the MAC without colons: 22:33:44:55:0B:04 gives
        // 862223344550B04.
        VehicleTab.logInWith(host, email, mac, "SoofunEBike_Ble_V1", "54", "862" + mac.replace(":", ""), "Meter bike");
        String linked = AppHost.app().getString(R.string.already_connected);
        // Polls at most 80 times 200 ms, so up to 16 s of simulated time, until the vehicle tab
        // shows already_connected; the loop also ends on timeout, and the check on proven follows
        // either way.
        for (int i = 0; i < 80 && !linked.equals(VehicleTab.shown(host, "connect_tv")); i++) host.advance(200);
        assertTrue(bike.proven());
        return bike;
    }

    @Test
    public void theMainScreenKeepsARunningNotificationThatOpensIt() {
        host.signIn("keep.b1@example.com", "secret1");
        Notification running = shadowOf(notifications()).getNotification(10000);
        assertNotNull(running);
        assertEquals(AppHost.app().getString(R.string.application_name), shadowOf(running).getContentTitle());
        assertEquals(AppHost.app().getString(R.string.running), shadowOf(running).getContentText());
        // The notification's content intent must lead back to MainActivity.
        Intent opens = shadowOf(running.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        host.finishAll();
        // Closing the screens must unbind the keep-alive service, so an unbound connection is
        // recorded.
        assertFalse(shadowOf(AppHost.app()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void withNotificationsBlockedTheUserIsSentToTheirSettingsAndTheServiceStartsOnReturn() {
        shadowOf(notifications()).setNotificationsEnabled(false);
        // As Android does, unbinding (when the screen closes) calls no onServiceDisconnected.
        shadowOf(AppHost.app()).setUnbindServiceCallsOnServiceDisconnected(false);
        host.signIn("quiet.b1@example.com", "secret1");
        assertNull(shadowOf(notifications()).getNotification(10000));
        assertEquals(AppHost.app().getString(R.string.open_notification_hint), ((TextView) host.byId("content_tv")).getText().toString());
        host.tap(host.byId("confirm_btn"));
        // The last intent started outside the app is the one the confirm button sent.
        Intent settings = host.startedOutside().get(host.startedOutside().size() - 1);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(AppHost.app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(notifications()).setNotificationsEnabled(true);
        // On return with notifications allowed, the service must start and post its notification.
        host.comeBack();
        assertNotNull(shadowOf(notifications()).getNotification(10000));
    }

    @Test
    public void aLinkedMeterGetsTheTimeZoneAndATimeEventEverySecond() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        MeterBike bike = linkedBike("clock.b4@example.com", "22:33:44:55:0B:04");
        // Four little-endian bytes from IOT address 0x42 give the offset in seconds: GMT-03:00 is
        // -3 × 3600 = -10800.
        assertEquals(-10800, ByteBuffer.wrap(bike.read(MeterBike.IOT, 0x42, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // After 3000 ms more, at least three more events of kind 2 must arrive, one a second.
        int heard = bike.events(2);
        host.advance(3000);
        assertTrue(Rider.until(host, () -> bike.events(2) >= heard + 3, 3000));
    }

    @Test
    public void aLockChangeOfTheBikeReachesTheScreenAndTheServer() {
        String mac = "22:33:44:55:0B:05";
        MeterBike bike = linkedBike("lock.b5@example.com", mac);
        // Writing 1 at IOT address 14 must reach the server as status "1" and the standby label as
        // boot_up; writing 0 reverses both.
        bike.set(MeterBike.IOT, 14, (byte) 1);
        assertTrue(Rider.until(host, () -> "1".equals(AppHost.server().state().vehicleState(mac).get("status")), 3000));
        assertEquals(AppHost.app().getString(R.string.boot_up), VehicleTab.shown(host, "standby_tv"));

        bike.set(MeterBike.IOT, 14, (byte) 0);
        assertTrue(Rider.until(host, () -> "0".equals(AppHost.server().state().vehicleState(mac).get("status")), 3000));
        assertEquals(AppHost.app().getString(R.string.shutdown_str), VehicleTab.shown(host, "standby_tv"));
    }

    /** The silent clip the keep-alive service loops during a ride, or null. */
    private MediaPlayer clip() throws ReflectiveOperationException {
        java.lang.reflect.Field bound = MainActivity.class.getDeclaredField("mForegroundService");
        bound.setAccessible(true);
        // host.current() must be a MainActivity here, since the field is read from it.
        ForegroundService service = (ForegroundService) bound.get(host.current());
        java.lang.reflect.Field player = ForegroundService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        // Null once the service holds no player.
        return (MediaPlayer) player.get(service);
    }

    @Test
    public void aBluetoothDropEndsTheRideAndItsSilentClip() throws Exception {
        String mac = "22:33:44:55:0B:06";
        // The phone plays any sound it is given for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppHost.placePhone(52.52, 13.40);
        MeterBike bike = linkedBike("drop.n5@example.com", mac);
        // The bike is unlocked first, then the ride is started from the map tab and confirmed.
        host.tap(host.byId("standby_layout"));
        assertTrue(Rider.until(host, bike::unlocked, 5000));
        host.tap(host.byId("map_layout"));
        host.tap(host.byId("start_btn"));
        host.tap(host.byId("confirm_btn"));
        host.settle(1500);
        assertTrue(RideLocationUtils.INSTANCE.isRide(mac));
        assertTrue(clip().isPlaying());
        // Going back returns to MainActivity, which clip reads from.
        host.back();

        host.tap(host.byId("vehicle_layout"));
        // Tapping connect on the linked bike drops the Bluetooth link, which must end the ride and
        // release the clip.
        host.tap(host.byId("connect_layout"));
        assertTrue(Rider.until(host, () -> !RideLocationUtils.INSTANCE.isRide(mac), 5000));
        assertNull(clip());
    }
}
