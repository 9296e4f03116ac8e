/*
 * Walks the must-read agreement flow from the registration screen: ticking the agreement box opens
 * WebActivity, whose read button is enabled only once the page has loaded. Reading the user
 * agreement leads on to the privacy policy, and reading that returns to registration with the box
 * ticked.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.login.LoginSelectActivity;
import com.calvadex.commonui.login.RegisterActivity;
import com.calvadex.commonutils.network.RetrofitHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Reading the user agreement and privacy policy (WebActivity in "must read" mode). */
@RunWith(AppTestRunner.class)
public class WebActivityTest {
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
    public void readingBothPagesTicksTheAgreementBox() {
        host.launch(LoginSelectActivity.class);
        host.tap(host.byId("btn_register"));
        host.tap(host.byId("agreement_check_img"));
        assertTrue(host.current() instanceof WebActivity);
        // The read button stays disabled until loadPage has let the page finish.
        assertFalse(host.byId("read_btn").isEnabled());

        String page = host.loadPage();
        // The page URL is the Retrofit base URL plus the agreement path, with the locale set to
        // en.
        assertEquals(RetrofitHttp.INSTANCE.getBASE_URL() + "others/agreement/User_Agreement?locale=en",
                shadowOf((WebView) host.byId("web_view")).getLastLoadedUrl());
        assertTrue(page.contains("<h1>User Agreement</h1>"));
        assertTrue(host.byId("read_btn").isEnabled());
        host.tap(host.byId("read_btn"));

        assertEquals(AppHost.app().getString(R.string.privacy_policy), ((TextView) host.byId("base_title_text")).getText().toString());
        assertTrue(host.loadPage().contains("<h1>Privacy Policy</h1>"));
        host.tap(host.byId("read_btn"));

        assertTrue(host.current() instanceof RegisterActivity);
        // The box counts as ticked when its image was created from R.drawable.check.
        assertEquals(R.drawable.check, shadowOf(((ImageView) host.byId("agreement_check_img")).getDrawable()).getCreatedFromResId());
    }
}
