/*
 * Checks the lock (anti-theft) button of the vehicle tab: over Bluetooth the simulated bike, the
 * button's label and the server must all show it armed; without a linked bike the server alone is
 * set; while a ride is marked as running, the tap only shows a hint and sends nothing.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.utils.SpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;

import java.util.Map;

import device.MeterBike;

/** The anti-theft (lock) button of the vehicle tab. */
@RunWith(AppTestRunner.class)
public class AntiTheftTest {
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource rider = Rider.onBluetooth(host);

    @Test
    public void armingOverBluetoothSetsTheBikeAndTheCloud() {
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "SoofunEBike_Ble_V1", false);
        MeterBike bike = Rider.linkedBike(host, "theft-ble@example.com", mac);
        String armed = AppHost.app().getString(R.string.lock);

        host.tap(host.byId("unlock_layout"));
        // Waits up to 15 s until the bike reports anti-theft on and the button label has turned to
        // the lock string.
        assertTrue(Rider.running(host, () -> bike.antiTheft() && armed.equals(Garage.text(host, "unlock_tv")), 15000));
        // The movement warning reaches the server on its own, so it gets its own wait before the
        // server state is read once.
        assertTrue(Rider.running(host, () -> "1".equals(AppHost.server().state().vehicleState(mac).get("warnMove")), 5000));
        Map<String, String> cloud = AppHost.server().state().vehicleState(mac);
        assertEquals("1", cloud.get("antiTheft"));
        // Arming must also leave byte 1 at IOT address 58 in the bike's memory.
        assertEquals(1, bike.read(MeterBike.IOT, 58, 1)[0]);
    }

    @Test
    public void withoutBluetoothTheServerArmsIt() {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "SoofunEBike_V1", true);
        Rider.signInWithVehicle(host, "theft-net@example.com", "secret1", mac);
        host.settle(1500);

        host.tap(host.byId("unlock_layout"));
        host.settle(1000);
        Map<String, String> cloud = AppHost.server().state().vehicleState(mac);
        assertEquals("1", cloud.get("antiTheft"));
        // Through the server both antiTheft and warnAllSwitch must be "1".
        assertEquals("1", cloud.get("warnAllSwitch"));
    }

    @Test
    public void whileRidingArmingIsRefused() {
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "SoofunEBike_V1", true);
        Rider.signInWithVehicle(host, "theft-ride@example.com", "secret1", mac);
        host.settle(1500);

        // Marks the vehicle as riding under the key mac + "_ride_status" before the tap reads it.
        SpUtils.INSTANCE.putNotSp(mac + "_ride_status", "1");
        host.tap(host.byId("unlock_layout"));
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.unlockable_hint)));
        // A null antiTheft shows that no arm command reached the server.
        assertEquals(null, AppHost.server().state().vehicleState(mac).get("antiTheft"));
    }
}
