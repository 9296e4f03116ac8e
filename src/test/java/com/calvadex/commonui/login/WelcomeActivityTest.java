/*
 * On a first launch of WelcomeActivity the agreement dialog must be on screen, and tapping its
 * disagree button must leave the activity finishing.
 */
package com.calvadex.commonui.login;

import static org.junit.Assert.assertTrue;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.dialog.AgreementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class WelcomeActivityTest {
    @Test
    public void firstRunShowsTheAgreementAndDecliningFinishes() {
        AppHost host = new AppHost();
        WelcomeActivity welcome = host.launch(WelcomeActivity.class);
        assertTrue(AppHost.dialog() instanceof AgreementDialog);
        host.tap(host.byId("btn_disagree"));
        assertTrue(welcome.isFinishing());
    }
}
