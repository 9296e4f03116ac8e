package com.calvadex.map;

import static org.junit.Assert.assertFalse;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.dialog.VersionUpgradeDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app-store update check, on the main screen and from About. This phone has no store, so
 * the check never reports an update and no upgrade is offered.
 */
@RunWith(AppTestRunner.class)
public class AppUpdateCheckTest {
    private final AppHost host = new AppHost();

    @After
    public void leave() {
        host.finishAll();
    }

    @Test
    public void withoutTheStoreNoUpdateIsOffered() {
        AppHost.grantAll();
        host.signIn("store.s10@example.com", "secret1");
        host.settle(1000);
        assertFalse(AppHost.dialog() instanceof VersionUpgradeDialog);
        host.tap(host.byId("personal_layout"));
        host.tap(host.byId("about_layout"));
        host.tap(host.byId("check_for_updates_btn"));
        host.settle(2000);
        assertFalse(AppHost.dialog() instanceof VersionUpgradeDialog);
    }
}
