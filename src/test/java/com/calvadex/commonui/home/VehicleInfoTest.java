/*
 * Covers the vehicle information screen reached from the personal tab. openInfo binds a MeterBike
 * simulator to a new rider, logs in with Bluetooth on and taps through to VehicleInfoActivity. One
 * test checks the model text read from the bike and that a rename survives reopening the screen.
 * The other walks the picture flow through ModifyAvatarActivity, answers the pick and crop
 * requests by hand and then fetches the stored icon by its URL. The Garage.freshApp rule resets
 * the app around each test.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.personal.ModifyAvatarActivity;

import device.MeterBike;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/** The vehicle's information from Mine, read from the linked meter; its name and picture. */
@RunWith(AppTestRunner.class)
public class VehicleInfoTest {
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    private VehicleInfoActivity openInfo(String email) {
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "Meter bike", false);
        MeterBike.install(mac, "Meter bike");
        Garage.rider(email, mac);
        Garage.bluetoothOn();
        Garage.logIn(host, email);
        host.tap(host.byId("personal_layout"));
        host.tap(host.byId("scooter_information_layout"));
        host.settle(1000);
        // The cast assumes the two taps and a second of settling land on VehicleInfoActivity; any
        // other screen throws ClassCastException.
        return (VehicleInfoActivity) host.current();
    }

    @Test
    public void theModelIsReadFromTheBikeAndANewNameIsKept() {
        openInfo("info1@example.com");
        assertEquals("iot", Garage.text(host, "tv_vehicle_id"));
        host.tap(host.byId("modify_vehicle_name_layout"));
        host.type(host.byId("content_et"), "Evening bike");
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        // Going back and reopening the screen shows the name was kept, not only shown in the edit
        // field.
        host.back();
        host.tap(host.byId("scooter_information_layout"));
        assertEquals("Evening bike", Garage.text(host, "vehicle_name_tv"));
    }

    @Test
    public void aPickedPictureIsStoredAndServedBack() throws IOException {
        VehicleInfoActivity info = openInfo("info2@example.com");
        host.tap(host.byId("iv_vehicle_layout"));
        assertTrue(host.current() instanceof ModifyAvatarActivity);
        host.tap(host.byId("base_menu_layout"));
        // In the menu, content2_tv starts the gallery pick, which is captured below instead of
        // being run.
        host.tap(host.byId("content2_tv"));

        Activity screen = host.current();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // The picked URI is handed back as if the gallery had answered; the screen then asks for a
        // crop, and its EXTRA_OUTPUT URI is where the cropped picture is read from.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] picture = picture();
        // Registering the JPEG under the crop's output URI makes the content resolver return these
        // bytes when the app opens that URI.
        shadowOf(AppHost.app().getContentResolver()).registerInputStream(output, new ByteArrayInputStream(picture));
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // Three seconds of settling give the upload time to finish before the icon is read.
        host.settle(3000);
        host.back();

        String icon = info.getDeviceBean().getIcon();
        // The icon must lie under the endpoint given by the calvadex.s3_endpoint system property,
        // and opening that URL must return a non-empty body.
        assertTrue(icon, icon.startsWith(System.getProperty("calvadex.s3_endpoint")));
        try (InputStream in = new URL(icon).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    private static byte[] picture() {
        // A 120 × 120 image filled with one colour and compressed as JPEG at quality 90 gives a
        // small, valid picture to upload.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
