/*
 * Walks to the onboarding pager the way a user would, from the Mine tab through About. It then
 * checks that the pager holds four pages and that the description text follows the current page.
 * The skip control must be hidden on the first page, shown on the last, and lead back to About.
 */
package com.calvadex.commonui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.personal.AboutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The onboarding pages (PageActivity), opened from Mine → About → the guide icon. */
@RunWith(AppTestRunner.class)
public class PageActivityTest {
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
    public void theFourPagesEndWithSkipBackToAbout() {
        AppHost.grantAll();
        host.signIn("guide@example.com", "secret1");
        host.tap(host.byId("personal_layout"));
        host.tap(host.byId("about_layout"));
        host.tap(host.byId("base_menu_layout"));
        assertTrue(host.current() instanceof PageActivity);

        ViewPager pager = (ViewPager) host.byId("page_view");
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(AppHost.app().getString(R.string.page_description_one), ((TextView) host.byId("description_tv")).getText().toString());
        assertEquals(View.INVISIBLE, host.byId("page_skip").getVisibility());
        // Index 3 is the last of the four pages; jumping there without animation and then settling
        // lets the page-change handling update the description and the skip button before they are
        // read.
        pager.setCurrentItem(3, false);
        host.settle(100);
        assertEquals(AppHost.app().getString(R.string.page_description_four), ((TextView) host.byId("description_tv")).getText().toString());
        assertEquals(View.VISIBLE, host.byId("page_skip").getVisibility());

        host.tap(host.byId("page_skip"));
        assertTrue(host.current() instanceof AboutActivity);
    }
}
