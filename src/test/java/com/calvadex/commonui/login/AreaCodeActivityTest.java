/*
 * Checks the country-code picker. From the register form, the country row opens AreaCodeActivity,
 * and the test checks the first list row and its selection marker. It then taps another entry and
 * expects to be back on RegisterActivity showing that country's name. A fresh AppHost is made
 * before the test and all its screens are finished after it.
 */
package com.calvadex.commonui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Picking a country code on the register form (AreaCodeActivity). */
@RunWith(AppTestRunner.class)
public class AreaCodeActivityTest {
    private AppHost host;

    @Before
    public void start() {
        host = new AppHost();
    }

    /** The test's screens close, so they leave the event bus before the next test. */
    @After
    public void leave() {
        host.finishAll();
    }

    @Test
    public void thePickedCountryComesBackToRegister() {
        RegisterActivityTest.openRegister(host);
        host.tap(host.byId("layout_register_country"));
        assertTrue(host.current() instanceof AreaCodeActivity);
        RecyclerView list = (RecyclerView) host.byId("area_list");
        // Rows show name and code together, so the first row reads "China+86" and is the one
        // marked selected when the picker opens.
        assertEquals("China+86", ((TextView) list.getChildAt(0).findViewById(R.id.area_name)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.select_image).getVisibility());

        host.tap(host.byText("Hong Kong, China+852"));
        assertTrue(host.current() instanceof RegisterActivity);
        // Only the name, without "+852", comes back to country_tv.
        assertEquals("Hong Kong, China", ((TextView) host.byId("country_tv")).getText().toString());
    }
}
