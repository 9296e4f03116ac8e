/*
 * Switches the app language from the Mine tab. It checks that MainActivity comes back showing the
 * Chinese label of the personal tab instead of the English Me, and that the language screen then
 * has its Chinese title.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LanguageActivityTest {
    @Test
    public void choosingChineseRestartsTheMainScreenInChinese() {
        AppHost host = new AppHost();
        Mine.open(host, "language@example.com", "secret1");
        assertTrue(host.texts().contains("Me"));
        host.tap(host.byId("language_switch_layout"));
        host.tap(host.byText("简体中文"));
        host.tap(host.byId("confirm_btn"));
        host.settle(1500);

        assertTrue(host.current() instanceof MainActivity);
        // The visible texts are the failure message, so a failed check shows what the screen held.
        assertTrue(host.texts().toString(), host.texts().contains("我的"));
        host.tap(host.byId("personal_layout"));
        host.tap(host.byId("language_switch_layout"));
        assertEquals("语言", ((TextView) host.byId("base_title_text")).getText().toString());
    }
}
