/*
 * Rides a Bluetooth meter bike from the map tab: rideReady enables Bluetooth, sets the phone's
 * last GPS fix, registers the vehicle, a user and a simulated bike, signs in and powers the bike
 * on. Tests then call startRide, feed fixes with rideNorth and trip counts with tripTo, then
 * endRide, checking dialogs, the recording state in RideLocationUtils, the ride stored on the
 * server through lastRide, the history screen and the share intent. fix keeps every location later
 * than the one before through the shared fixTime field.
 */
package com.calvadex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.dialog.RideEndDialog;
import com.calvadex.commonui.dialog.RideStartDialog;
import com.calvadex.commonui.dialog.RidingGoalDialog;
import com.calvadex.commonui.home.RidingHistoryActivity;
import com.calvadex.commonutils.network.RetrofitHttp;
import com.calvadex.map.utils.RideLocationUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import device.MeterBike;

/**
 * Riding from the map tab with a meter e-bike connected and powered on: start, goal, the GPS
 * track recorded while riding, end and upload, and the ride in the history.
 */
@RunWith(AppTestRunner.class)
public class RideTest {
    private final AppHost host = new AppHost();
    private LocationManager locations;
    private MeterBike bike;
    private String mac;
    private String imei;
    /**
     * Starts at the current time and grows by 5000 ms per fix, so successive fixes are strictly
     * later.
     */
    private long fixTime = System.currentTimeMillis();

    @After
    public void leave() {
        host.finishAll();
    }

    /** A rider signed in with the bike bound, connected and powered on, on the map tab at (lat, lng). */
    private void rideReady(String name, int n) {
        // n gives each test distinct ids, e.g. n = 1 gives MAC AA:BB:CC:00:11:01 and IMEI
        // 860000000110001.
        mac = String.format("AA:BB:CC:00:11:%02d", n);
        imei = String.format("8600000001100%02d", n);
        AppHost.grantAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locations = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        // This last known fix is the ride's starting point before any simulated movement.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.5200, 13.4000));
        AppHost.server().state().addVehicle(mac, "SoofunEBike_Ble_V1", "54", imei, "Ride bike", false);
        bike = MeterBike.install(mac, "Ride bike");
        // The user is stored with the MD5 of the same password that logIn then uses.
        AppHost.server().state().addUser(name + "@example.com", AppHost.md5("secret1"), name);
        AppHost.server().state().bindVehicle(name + "@example.com", mac);
        host.logIn(name + "@example.com", "secret1");
        host.settle(3000);
        host.tap(host.byId("standby_layout"));
        host.settle(1500);
        // Tapping standby is expected to power on and unlock the simulated bike; if it does not,
        // the screen texts are reported.
        assertTrue(host.texts().toString(), bike.unlocked());
        host.tap(host.byId("map_layout"));
        host.settle(500);
    }

    private Location fix(double lat, double lng) {
        fixTime += 5000;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setTime(fixTime);
        // Elapsed realtime is set from the same millisecond value, in nanoseconds, so both clocks
        // of the fix agree.
        l.setElapsedRealtimeNanos(fixTime * 1_000_000L);
        return l;
    }

    private void startRide() {
        // start_btn both starts and ends a ride and confirm_btn accepts its dialog, so endRide
        // repeats these same taps.
        host.tap(host.byId("start_btn"));
        host.tap(host.byId("confirm_btn"));
        host.settle(1500);
    }

    /** Rides north from the start, about 111 m a fix. */
    private void rideNorth(int fixes) {
        for (int i = 1; i <= fixes; i++) {
            // Each fix moves 0.001 degree north, about 111 m, and 3000 ms pass before the next.
            shadowOf(locations).simulateLocation(fix(52.5200 + i * 0.001, 13.4000));
            host.advance(3000);
        }
    }

    /** The bike's trip counter climbs a tenth of a km at a time, as it does while riding. */
    private void tripTo(int tenths) {
        for (int i = 1; i <= tenths; i++) {
            // Trip byte i counts tenths of a km, so tripTo(12) ends at 1.2 km, which the history
            // shows as "1.20 km".
            bike.set(MeterBike.METER, 170, (byte) i, (byte) 0, (byte) 0, (byte) 0);
            host.settle(100);
        }
    }

    private void endRide() {
        host.tap(host.byId("start_btn"));
        host.tap(host.byId("confirm_btn"));
        host.settle(2000);
    }

    private JSONObject lastRide() throws Exception {
        // Fetches the IMEI's last ride from the server synchronously and returns its data object.
        return new JSONObject(RetrofitHttp.INSTANCE.getRetrofit(0).create(com.calvadex.commonui.network.Api.class)
                .getLastRideData(imei).execute().body().toString()).getJSONObject("data");
    }

    @Test
    public void aStartedRideRecordsTheTrackAndEndsInTheHistory() throws Exception {
        rideReady("rider1", 1);
        startRide();
        assertTrue(AppHost.dialog() instanceof RideStartDialog);
        assertTrue(RideLocationUtils.INSTANCE.isRide(mac));
        host.back();
        rideNorth(4);
        // The starting fix plus four simulated fixes gives five path points.
        assertEquals(5, RideLocationUtils.INSTANCE.getData(mac).getRidePath().size());
        tripTo(12);
        endRide();
        assertTrue(AppHost.dialog() instanceof RideEndDialog);
        assertFalse(RideLocationUtils.INSTANCE.isRide(mac));

        host.tap(host.byId("close_btn"));
        host.tap(host.byId("ride_record_btn"));
        assertTrue(host.current() instanceof RidingHistoryActivity);
        host.settle(1000);
        assertTrue(host.texts().toString(), host.texts().contains("1.20 km"));
    }

    @Test
    public void aGoalSetAtTheStartGoesWithTheUploadedRide() throws Exception {
        rideReady("rider2", 2);
        startRide();
        host.tap(host.byId("turn_on_cycling_target_tv"));
        assertTrue(AppHost.dialog() instanceof RidingGoalDialog);
        host.type(host.byId("mileage_edit"), "5");
        host.type(host.byId("time_edit"), "1");
        host.tap(host.byId("confirm_target_btn"));
        // The goal is already on the server before the ride ends, as "5"; after the end it reads
        // "5.0" and "1.0" with ride status "3".
        assertEquals("5", lastRide().getString("kilometreTarget"));
        endRide();
        JSONObject ride = lastRide();
        assertEquals("3", ride.getString("rideStatus"));
        assertEquals("5.0", ride.getString("kilometreTarget"));
        assertEquals("1.0", ride.getString("durationTarget"));
    }

    @Test
    public void aRideWithNothingRecordedEndsAsTooShortToSave() {
        rideReady("rider3", 3);
        startRide();
        host.back();
        endRide();
        assertTrue(AppHost.dialog() instanceof RideEndDialog);
        // With no movement or trip recorded, the end dialog shows the too-short description.
        assertTrue(host.byId("less_than_200_des_tv").isShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theResultIsSharedAsAnImage() {
        rideReady("rider4", 4);
        startRide();
        host.back();
        rideNorth(2);
        endRide();
        host.tap(host.byId("share_friends_btn"));
        host.settle(500);
        Intent chooser = host.startedOutside().get(host.startedOutside().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
