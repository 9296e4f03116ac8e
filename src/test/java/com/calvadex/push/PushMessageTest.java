/*
 * Drives the app's Firebase messaging service by hand with built RemoteMessages, then checks what
 * the signed-in main screen and the notification manager show. Each test signs in through AppHost
 * and hands one message to deliver, which creates the service with Robolectric and lets the host
 * settle. Results are then read back through Robolectric shadows.
 */
package com.calvadex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Firebase messages delivered to the app's messaging service while the main screen is open. */
@RunWith(AppTestRunner.class)
public class PushMessageTest {
    private AppHost host;

    @Before
    public void start() {
        AppHost.grantAll();
        host = new AppHost();
    }

    @After
    public void leave() {
        host.finishAll();
    }

    private void deliver(String pushType, String title, String content) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("rider@fcm.example.com")
                .addData("pushType", pushType).addData("title", title).addData("content", content).build());
        // Gives the host 300 ms to settle so the work the message started has run before the
        // caller asserts.
        host.settle(300);
    }

    @Test
    public void aMessageBecomesANotificationAndLightsTheMessageBell() {
        host.signIn("ann.n1@example.com", "secret1");
        deliver("2", "Fence alarm", "Your bike left the fence");
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        // The loop passes if any posted notification has the title; contentEquals is used because
        // the shadow returns a CharSequence.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            shown |= "Fence alarm".contentEquals(shadowOf(n).getContentTitle());
        }
        assertTrue(shown);
        // The bell counts as lit when the msg_img drawable was created from msg_press_img.
        assertEquals(R.drawable.msg_press_img, shadowOf(((ImageView) host.byId("msg_img")).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRemoteLoginMessageShowsTheRemoteLoginDialog() {
        host.signIn("ben.n1@example.com", "secret1");
        // pushType 1 with empty title and content is enough to raise the remote-login dialog,
        // whose title is then looked for among the screen's texts.
        deliver("1", "", "");
        assertNotNull(AppHost.dialog());
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.remote_login_title)));
    }
}
