package com.calvadex.commonui.login;

import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.dialog.AgreementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Test
    public void firstRunShowsTheAgreementAndDecliningFinishes() {
        AppHost.server();
        AppHost host = new AppHost();
        WelcomeActivity welcome = host.launch(WelcomeActivity.class);
        assertTrue(AppHost.dialog() instanceof AgreementDialog);
        host.tap(host.byId("btn_disagree"));
        assertTrue(welcome.isFinishing());
    }
}
