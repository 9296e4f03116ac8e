/*
 * Checks changing the vehicle's Bluetooth connection password: one of letters and digits is saved
 * and comes back as the field's hint when the screen opens again, while one of letters only is
 * refused with a toast and the screen stays. open reaches the vehicle information screen from Mine
 * and starts the password screen from it.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The Bluetooth connection password of the vehicle, changed on its screen (which no screen
 * opens: it is started by its intent with the vehicle Mine's information screen holds) and kept
 * on the server, where the screen reads it back as the vehicle's own password.
 */
@RunWith(AppTestRunner.class)
public class ConnectionPasswordTest {
    private final AppHost host = new AppHost();

    @Rule
    public final ExternalResource freshApp = Garage.freshApp(host);

    private void open() {
        host.tap(host.byId("personal_layout"));
        host.tap(host.byId("scooter_information_layout"));
        // Precondition: the information screen is the current activity, so the cast holds.
        VehicleInfoActivity info = (VehicleInfoActivity) host.current();
        // The device bean comes from the information screen, so the password belongs to the
        // vehicle it shows.
        DeviceConnectionPasswordActivity.Companion.start(info, info.getDeviceBean(), false);
        host.settle(300);
        assertTrue(host.current() instanceof DeviceConnectionPasswordActivity);
    }

    private void enter(String password) {
        host.type(host.byId("connection_pas_edit"), password);
        host.tap(host.byId("btn_confirm"));
        // A second lets the answer arrive before the toast is read.
        host.settle(1000);
    }

    @Test
    public void aNewPasswordIsKeptAsTheVehiclesOwn() {
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "Meter bike", false);
        Garage.rider("pass1@example.com", mac);
        Garage.logIn(host, "pass1@example.com");
        open();
        enter("abc12345");
        assertEquals(AppHost.app().getString(R.string.successful_operation), ShadowToast.getTextOfLatestToast());
        host.back();
        open();
        // The saved password comes back as the hint, not the text, of the edit field.
        assertEquals("abc12345", ((EditText) host.byId("connection_pas_edit")).getHint().toString());
    }

    @Test
    public void aPasswordOfLettersOnlyIsRefused() {
        String mac = Garage.vehicle("SoofunEBike_Ble_V1", "54", "Meter bike", false);
        Garage.rider("pass2@example.com", mac);
        Garage.logIn(host, "pass2@example.com");
        open();
        // Eight letters and no digit; "abc12345", of the same length, is accepted in the test
        // above.
        enter("abcdefgh");
        assertEquals(AppHost.app().getString(R.string.connection_password_hint_2), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof DeviceConnectionPasswordActivity);
    }
}
