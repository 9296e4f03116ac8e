/*
 * Checks that the notification and privacy switches keep their state on the server. A switch's
 * state is read from the drawable its ImageView was created from, switch_on or switch_off, through
 * the Robolectric shadow.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonutils.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Notification preferences (NotifyActivity) and privacy settings (PrivacySettingActivity). */
@RunWith(AppTestRunner.class)
public class SettingSwitchesTest {
    /**
     * Returns the resource id the ImageView's current drawable was created from, so states are
     * compared against R.drawable ids.
     */
    private static int shown(AppHost host, String id) {
        return shadowOf(((ImageView) host.byId(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationChoicesAreKeptOnTheServer() {
        AppHost host = new AppHost();
        Mine.open(host, "notify@example.com", "secret1");
        host.tap(host.byId("notify_layout"));
        host.settle(500);
        assertEquals(R.drawable.switch_off, shown(host, "push_1"));
        host.tap(host.byId("push_1"));
        host.tap(host.byId("push_4"));
        host.settle(500);
        host.back();

        // Both local flags are forced off before the screen is reopened, so the switches shown
        // after relaunch come from the server's copy.
        SpUtils.INSTANCE.putNotSp("is_alarm", false);
        SpUtils.INSTANCE.putNotSp("is_push", false);
        host.launch(NotifyActivity.class);
        host.settle(1000);
        // Only the two tapped switches are on; push_2, never touched, stays off.
        assertEquals(R.drawable.switch_on, shown(host, "push_1"));
        assertEquals(R.drawable.switch_off, shown(host, "push_2"));
        assertEquals(R.drawable.switch_on, shown(host, "push_4"));
    }

    @Test
    public void privacyChoicesAreKeptOnTheServer() {
        AppHost host = new AppHost();
        Mine.open(host, "private@example.com", "secret1");
        host.tap(host.byId("privacy_clause_layout"));
        host.settle(500);
        assertEquals(R.drawable.switch_on, shown(host, "show_dynamic_img"));
        host.tap(host.byId("show_dynamic_img"));
        host.settle(500);
        // The image changes as soon as the switch is tapped, and reopening the screen shows the
        // change was kept.
        assertEquals(R.drawable.switch_off, shown(host, "show_dynamic_img"));
        host.back();

        host.tap(host.byId("privacy_clause_layout"));
        host.settle(500);
        assertEquals(R.drawable.switch_off, shown(host, "show_dynamic_img"));
        // The untouched achievement switch keeps its on state.
        assertEquals(R.drawable.switch_on, shown(host, "show_achievement_img"));
    }
}
