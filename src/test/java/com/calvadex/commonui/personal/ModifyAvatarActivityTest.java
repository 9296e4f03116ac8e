/*
 * Plays the gallery and the crop app for the avatar screen through Robolectric's recorded activity
 * starts. The picked image URI must reach the crop request, and the crop's output URI is served a
 * generated JPEG through the shadow content resolver. The stored avatar must then be a
 * downloadable URL under the configured S3 endpoint, and removing it leaves sp_avatar empty.
 */
package com.calvadex.commonui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonutils.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@RunWith(AppTestRunner.class)
public class ModifyAvatarActivityTest {
    private static void openAvatar(AppHost host, String email) {
        Mine.open(host, email, "secret1");
        host.tap(host.byId("personal_information_layout"));
        host.tap(host.byId("avatar_img"));
        assertTrue(host.current() instanceof ModifyAvatarActivity);
        // The menu button opens a popup whose entries are found with Mine.popup.
        host.tap(host.byId("base_menu_layout"));
    }

    private static byte[] croppedPicture() {
        // A 150 by 150 bitmap of one colour, compressed as JPEG at quality 90, gives an upload
        // with a non-empty body.
        Bitmap bitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the picker the screen opened as the gallery or crop app would. */
    private static Intent answer(AppHost host, String action, Intent data) {
        Activity screen = host.current();
        // Takes the next activity the screen started for a result and checks its action. It then
        // delivers RESULT_OK with the given data to that request.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, data);
        return asked.intent;
    }

    @Test
    public void aPickedPictureBecomesTheAvatarUntilItIsRemoved() throws IOException {
        AppHost host = new AppHost();
        openAvatar(host, "avatar@example.com");
        host.tap(Mine.popup("content2_tv"));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        answer(host, Intent.ACTION_PICK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(host.current()).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] picture = croppedPicture();
        // Reading the output URI through the content resolver now yields the JPEG bytes, so the
        // screen finds a cropped picture at the URI it asked the crop to write to.
        shadowOf(AppHost.app().getContentResolver()).registerInputStream(output, new ByteArrayInputStream(picture));
        shadowOf(host.current()).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        host.settle(3000);

        assertTrue(host.current() instanceof PersonalActivity);
        String avatar = SpUtils.INSTANCE.getStringSp("sp_avatar");
        assertTrue(avatar, avatar.startsWith(System.getProperty("calvadex.s3_endpoint") + "app-bucket/"));
        // Opening the stored URL and reading a non-empty body shows the upload reached the storage
        // the endpoint points at.
        try (InputStream in = new URL(avatar).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        host.tap(host.byId("avatar_img"));
        host.tap(host.byId("base_menu_layout"));
        // The fourth popup entry clears the avatar, after which the stored value is an empty
        // string.
        host.tap(Mine.popup("content4_tv"));
        host.settle(1000);
        assertTrue(host.current() instanceof PersonalActivity);
        assertEquals("", SpUtils.INSTANCE.getStringSp("sp_avatar"));
    }
}
