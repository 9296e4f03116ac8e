/*
 * Covers two screens opened from the Mine tab. Feedback with a title and content is submitted,
 * shows the successful-operation toast and closes back to MainActivity. Feedback with only a title
 * stays on FeedbackActivity with the please-enter-content toast. About shows the version label and
 * opens the user agreement in WebActivity.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Sending feedback (FeedbackActivity) and the About screen (AboutActivity). */
@RunWith(AppTestRunner.class)
public class FeedbackAndAboutTest {
    @Test
    public void feedbackIsSentAndTheScreenCloses() {
        AppHost host = new AppHost();
        Mine.open(host, "feedback@example.com", "secret1");
        host.tap(host.byId("feedback_layout"));
        host.settle(500);
        assertEquals("support@calvadex-service.com", ((TextView) host.byId("mail_tv")).getText().toString());
        host.type(host.byId("feedback_title_et"), "Brake noise");
        host.type(host.byId("feedback_content_et"), "The front brake squeaks in the rain.");
        host.tap(host.byId("btn_submit"));
        host.settle(1000);
        assertEquals(AppHost.app().getString(R.string.successful_operation), ShadowToast.getTextOfLatestToast());
        // A successful submit finishes FeedbackActivity, leaving MainActivity on top.
        assertTrue(host.current() instanceof com.calvadex.commonui.home.MainActivity);
    }

    @Test
    public void feedbackWithoutContentIsRefused() {
        AppHost host = new AppHost();
        Mine.open(host, "nofeedback@example.com", "secret1");
        host.tap(host.byId("feedback_layout"));
        // Only the title is filled in; the content field is left empty so the submit is refused.
        host.type(host.byId("feedback_title_et"), "Brake noise");
        host.tap(host.byId("btn_submit"));
        assertTrue(host.current() instanceof FeedbackActivity);
        assertEquals(AppHost.app().getString(R.string.please_enter_content), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() {
        AppHost host = new AppHost();
        Mine.open(host, "about@example.com", "secret1");
        host.tap(host.byId("about_layout"));
        assertTrue(host.current() instanceof AboutActivity);
        // The version label is the current_version string followed by a space and V1.0.0.
        assertEquals(AppHost.app().getString(R.string.current_version) + " V1.0.0", ((TextView) host.byId("version_tv")).getText().toString());
        host.tap(host.byId("user_agreement_layout"));
        host.settle(1000);
        assertTrue(host.current() instanceof WebActivity);
    }
}
