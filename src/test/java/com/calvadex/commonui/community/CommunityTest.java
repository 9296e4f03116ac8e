/*
 * Robolectric tests that drive the community screens through AppHost against the test server: each
 * test creates accounts, publishes posts through CommunityRepository, opens the Community tab and
 * then reads or taps rows of the feed RecyclerViews. A fresh AppHost is built in start and
 * finished in leave, so no activity state is shared between tests; only the server's accounts and
 * posts persist, which is why every test uses its own email addresses. The feed, in and text
 * helpers find a row's view by adapter position. PlaceNames replaces Geocoder only in the test
 * whose @Config names it.
 */
package com.calvadex.commonui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.data.CommunityRepository;
import com.calvadex.commonutils.network.OnResultListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The community: feeds, reactions, details and comments, publishing, homepages, videos. */
@RunWith(AppTestRunner.class)
public class CommunityTest {
    private AppHost host;

    @Before
    public void start() {
        // Permissions are granted before the host is built, so they are in place before any
        // activity the host launches checks them.
        AppHost.grantAll();
        host = new AppHost();
    }

    @After
    public void leave() {
        host.finishAll();
    }

    /** The phone's geocoding service: it names every place it is asked about. */
    @Implements(Geocoder.class)
    public static class PlaceNames {
        /**
         * The one place name every lookup returns; the publish test compares both the location
         * field and the feed row's address line against it.
         */
        static final String NAME = "Kastanienallee 5, Berlin";

        @Implementation
        protected static boolean isPresent() {
            // Reporting the service as present lets code that tests Geocoder.isPresent go on to
            // call getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Always a single address, whatever maxResults asks for: placing the phone at 52.5380,
            // 13.4110 yields NAME at exactly those coordinates.
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, NAME);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return List.of(address);
        }
    }

    /** The signed-in user publishes a public post through the app's repository. */
    private void post(String content, String imageUrls, String sizes) {
        // A one-element array because the anonymous listener can only capture effectively final
        // locals; onError leaves it at 0, so a refused post fails the assert below.
        int[] done = {0};
        new CommunityRepository(host.current()).releaseNews("", content, "", "", 0.0, 0.0, "1", imageUrls, sizes,
                new OnResultListener<Integer>() {
                    @Override public void onSuccess(Integer result) { done[0]++; }
                    @Override public void onError(int id, Throwable e) { }
                });
        // Gives the request time to reach the server and call back before done is checked.
        host.settle(150);
        assertEquals(1, done[0]);
    }

    /** The Community tab's page: 1 friends (Following), 2 recommended. */
    private RecyclerView feed(int type) {
        // The Community tab's fragment is looked up by tag "2"; its child fragments are told apart
        // only by their "type" argument, and an unknown type ends in an AssertionError.
        Fragment dynamic = ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("2");
        for (Fragment f : dynamic.getChildFragmentManager().getFragments()) {
            if (f.requireArguments().getInt("type") == type) return f.requireView().findViewById(R.id.attention_list);
        }
        throw new AssertionError("no page " + type);
    }

    /** The view of a post row (0 the newest). */
    private static View in(RecyclerView list, int row, int id) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the row must be
        // on screen or this throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) in(list, row, id)).getText().toString();
    }

    private void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The listener is read by reflection and called directly, standing in for the swipe
        // gesture; settle then lets the reload answer.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        host.settle(500);
    }

    private void scrollToEnd(RecyclerView list) {
        // Scrolling to the last loaded row is how the next page gets requested, as the item count
        // grows afterwards; an empty adapter would scroll to -1.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.settle(500);
    }

    @Test
    public void theFeedsPageOnAndTheFollowingFeedShowsTheAuthorsOneFollows() throws Exception {
        AppHost.addAccount("pat.c1@example.com", "secret1");
        AppHost.addAccount("quinn.c1@example.com", "secret1");
        host.logIn("pat.c1@example.com", "secret1");
        // Eleven posts, one more than the page size the later asserts show: 10 on the first load,
        // 11 after scrolling.
        for (int i = 1; i <= 11; i++) post("lap " + i, "", "");

        host.logIn("quinn.c1@example.com", "secret1");
        host.tap(host.byId("community_layout"));
        host.settle(500);
        RecyclerView recommended = feed(2), following = feed(1);
        // Quinn follows nobody yet, so the Following feed starts empty while the recommended feed
        // already shows Pat's newest post.
        assertEquals(0, dataSize(following));
        assertEquals("lap 11", text(recommended, 0, R.id.content_tv));
        int before = dataSize(recommended);
        scrollToEnd(recommended);
        assertTrue(dataSize(recommended) > before);

        recommended.scrollToPosition(0);
        host.settle(300);
        // Every row belongs to Pat, so following the author of row 0 follows Pat.
        host.tap(in(recommended, 0, R.id.attention_btn));
        host.settle(300);
        assertEquals(AppHost.app().getString(R.string.followed), text(recommended, 0, R.id.attention_btn));
        // The list's parent is its SwipeRefreshLayout.
        pullToRefresh((SwipeRefreshLayout) ((View) following.getParent()));
        // A refresh after following loads the first page, 10 of Pat's 11 posts; scrolling to the
        // end then adds the eleventh.
        assertEquals(10, dataSize(following));
        assertEquals("lap 11", text(following, 0, R.id.content_tv));
        scrollToEnd(following);
        assertEquals(11, dataSize(following));
    }

    private static int dataSize(RecyclerView list) {
        // Counts the posts held in the adapter's data rather than getItemCount, which may include
        // rows that are not posts.
        return ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size();
    }

    @Test
    public void aPostInTheFeedIsLikedItsImageOpensAndItsAuthorDeletesIt() {
        host.signIn("rae.c2@example.com", "secret1");
        String root = AppHost.server().rootUrl();
        // Image URLs and their sizes are comma-separated and paired by position, one width-height
        // pair per image.
        post("sunny ride", root + "a.jpg," + root + "b.jpg", "10-10,10-10");
        host.tap(host.byId("community_layout"));
        host.settle(500);
        RecyclerView recommended = feed(2);
        assertEquals("sunny ride", text(recommended, 0, R.id.content_tv));

        host.tap(in(recommended, 0, R.id.praise_img));
        host.settle(300);
        assertEquals("1", text(recommended, 0, R.id.praise_count_tv));

        RecyclerView images = (RecyclerView) in(recommended, 0, R.id.img_child_list);
        // Opening the second image shows the viewer's position as "2/2".
        host.tap(images.findViewHolderForAdapterPosition(1).itemView);
        assertTrue(host.texts().contains("2/2"));
        host.back();

        host.tap(in(recommended, 0, R.id.delete_tv));
        host.tap(host.byId("confirm_btn"));
        host.settle(500);
        // Passes when the list is empty or row 0 is no longer the deleted post.
        assertFalse(dataSize(recommended) > 0 && "sunny ride".equals(text(recommended, 0, R.id.content_tv)));
    }

    @Test
    public void aPostDeletedFromTheFeedStaysGoneWhenTheNextPageLoads() {
        host.signIn("kai.c2@example.com", "secret1");
        // Twelve posts: deleting "sprint 12" and then loading the next page must leave "sprint 11"
        // at row 0, not bring the deleted post back.
        for (int i = 1; i <= 12; i++) post("sprint " + i, "", "");
        host.tap(host.byId("community_layout"));
        host.settle(500);
        RecyclerView recommended = feed(2);
        host.tap(in(recommended, 0, R.id.delete_tv));
        host.tap(host.byId("confirm_btn"));
        host.settle(500);
        scrollToEnd(recommended);
        recommended.scrollToPosition(0);
        host.settle(300);
        assertEquals("sprint 11", text(recommended, 0, R.id.content_tv));
    }

    @Test
    public void aCommentIsRefusedEmptyThenAddedRepliedToAndTheReplyDeleted() {
        AppHost.addAccount("uma.c3@example.com", "secret1");
        AppHost.addAccount("val.c3@example.com", "secret1");
        host.logIn("uma.c3@example.com", "secret1");
        post("coffee stop", "", "");

        host.logIn("val.c3@example.com", "secret1");
        host.tap(host.byId("community_layout"));
        host.settle(500);
        host.tap(in(feed(2), 0, R.id.comment_img));
        assertTrue(host.current() instanceof DynamicDetailsActivity);
        host.tap(host.byId("dynamic_details_comment_btn"));
        // Sending with an empty field is refused with a toast and posts nothing.
        assertEquals(AppHost.app().getString(R.string.please_enter_content), ShadowToast.getTextOfLatestToast());
        host.type(host.byId("dynamic_details_et"), "looks great");
        host.tap(host.byId("dynamic_details_comment_btn"));
        host.settle(300);
        assertTrue(host.texts().contains("looks great"));
        host.back();
        // Back on the feed, the comment count of the post has become 1.
        assertEquals("1", text(feed(2), 0, R.id.comment_count_tv));

        replyAsAuthor("uma.c3@example.com", "looks great", "thanks");
        TextView reply = (TextView) host.byId("dynamic_details_reply_tv");
        assertTrue(reply.getText().toString().contains("thanks"));

        Spanned spans = (Spanned) reply.getText();
        // The reply is a span inside the TextView, so its ClickableSpan is clicked directly to
        // open the options holding delete_btn.
        spans.getSpans(0, spans.length(), ClickableSpan.class)[0].onClick(reply);
        host.settle(300);
        host.tap(host.byId("delete_btn"));
        host.settle(300);
        assertEquals(AppHost.app().getString(R.string.successfully_deleted), ShadowToast.getTextOfLatestToast());
        // Joined into one string because the reply may share a text with other words.
        assertFalse(String.join(" ", host.texts()).contains("thanks"));
    }

    @Test
    public void aReplyWithAPercentSignIsShown() {
        AppHost.addAccount("jon.c3@example.com", "secret1");
        host.signIn("ida.c3@example.com", "secret1");
        post("hill repeats", "", "");

        host.logIn("jon.c3@example.com", "secret1");
        host.tap(host.byId("community_layout"));
        host.settle(500);
        host.tap(in(feed(2), 0, R.id.comment_img));
        host.type(host.byId("dynamic_details_et"), "how steep?");
        host.tap(host.byId("dynamic_details_comment_btn"));
        host.settle(300);
        host.back();

        // The reply "100%" must appear with the percent sign intact.
        replyAsAuthor("ida.c3@example.com", "how steep?", "100%");
        assertTrue(((TextView) host.byId("dynamic_details_reply_tv")).getText().toString().contains("100%"));
    }

    /** The author opens the newest post from the feed, taps a comment on it and replies. */
    private void replyAsAuthor(String author, String comment, String reply) {
        // Relies on the author's post being the newest, so it sits at row 0 of the recommended
        // feed.
        host.logIn(author, "secret1");
        host.tap(host.byId("community_layout"));
        host.settle(500);
        host.tap(in(feed(2), 0, R.id.comment_img));
        host.tap(host.byText(comment));
        host.type(host.byId("dynamic_details_et"), reply);
        host.tap(host.byId("dynamic_details_comment_btn"));
        host.settle(300);
    }

    @Test
    @Config(shadows = PlaceNames.class)
    public void aPostWithTextAPhotoAndItsPlaceIsPublishedAndShowsInTheFeed() throws Exception {
        // Marks external storage as mounted for the release screen's photo handling.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone's position is what the PlaceNames shadow is asked to name.
        AppHost.placePhone(52.5380, 13.4110);
        host.signIn("wes.c4@example.com", "secret1");
        host.tap(host.byId("community_layout"));
        host.tap(host.byId("add_dynamic_layout"));
        host.tap(host.byId("release_dynamic_layout"));
        assertTrue(host.current() instanceof ReleaseDynamicActivity);
        // Publishing with no content is refused with a toast.
        host.tap(host.byId("base_right_title"));
        assertEquals(AppHost.app().getString(R.string.post_content_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        host.type(host.byId("release_content_et"), "morning loop");
        host.tap(host.byId("release_news_location_layout"));
        assertEquals(PlaceNames.NAME, ((TextView) host.byId("release_news_location_tv")).getText().toString());
        RecyclerView grid = (RecyclerView) host.byId("release_news_list");
        host.tap(grid.findViewHolderForAdapterPosition(0).itemView);
        host.tap(host.byId("content1_tv"));
        Activity release = host.current();
        ShadowActivity.IntentForResult camera = shadowOf(release).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // inputPhotoFile is static, hence get(null); a 40x30 JPEG is written where the camera
        // would have saved its shot, and then the camera's OK result is delivered.
        java.lang.reflect.Field target = ReleaseDynamicActivity.class.getDeclaredField("inputPhotoFile");
        target.setAccessible(true);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new java.io.FileOutputStream((java.io.File) target.get(null))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(release).receiveResult(camera.intent, Activity.RESULT_OK, null);
        host.settle(500);
        // The grid holds two cells once the photo is taken.
        assertEquals(2, grid.getAdapter().getItemCount());

        host.tap(host.byId("base_right_title"));
        // A longer settle covers the upload and the publish before the screen closes.
        host.settle(1500);
        assertFalse(host.current() instanceof ReleaseDynamicActivity);
        RecyclerView recommended = feed(2);
        assertEquals("morning loop", text(recommended, 0, R.id.content_tv));
        // The feed row shows the one published photo and the geocoded place.
        assertEquals(1, ((RecyclerView) in(recommended, 0, R.id.img_child_list)).getAdapter().getItemCount());
        assertEquals(PlaceNames.NAME, text(recommended, 0, R.id.address_tv));
    }

    @Test
    public void aHomepageShowsTheUsersPostsAndFollowsThem() {
        AppHost.addAccount("xia.c5@example.com", "secret1");
        AppHost.addAccount("yan.c5@example.com", "secret1");
        host.logIn("xia.c5@example.com", "secret1");
        post("hill climb", "", "");
        post("river path", "", "");

        host.logIn("yan.c5@example.com", "secret1");
        host.tap(host.byId("community_layout"));
        host.settle(500);
        host.tap(in(feed(2), 0, R.id.avatar_img));
        host.settle(500);
        assertTrue(host.current() instanceof HomepageActivity);
        // The homepage shows the user's name as the part of the email before the '@'.
        assertTrue(host.texts().contains("xia.c5"));
        assertTrue(host.texts().contains("river path"));
        // Xia published two posts, so the post counter reads "2".
        assertEquals("2", ((TextView) host.byId("dynamic_tv")).getText().toString());
        host.tap(host.byId("attention_btn"));
        host.settle(300);
        assertEquals(AppHost.app().getString(R.string.followed), ((TextView) host.byId("attention_btn")).getText().toString());
    }

    @Test
    public void aVideoPostOpensItsPreviewWithTheFirstFrameAsCover() throws Exception {
        String clip = AppHost.server().rootUrl() + "app-bucket/clip.mp4";
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // Registers the frame for the clip's URL so a metadata lookup on it finds this bitmap as
        // the cover.
        ShadowMediaMetadataRetriever.addFrame(clip, new HashMap<>(), 1, frame);
        host.signIn("zoe.c6@example.com", "secret1");
        post("short clip", clip, "16-9");
        host.tap(host.byId("community_layout"));
        host.settle(500);
        View video = in(feed(2), 0, R.id.video_layout);
        assertEquals(View.VISIBLE, video.getVisibility());
        host.tap(video);
        assertTrue(host.current() instanceof VideoPreviewActivity);
        VideoView player = (VideoView) host.byId("video_preview");
        assertEquals(clip, shadowOf(player).getVideoPath());
        assertEquals(View.VISIBLE, host.byId("first_frame_img").getVisibility());
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so prepare() on a
        // player for this clip completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer prepared = new MediaPlayer();
        prepared.setDataSource(clip);
        prepared.prepare();
        // The preview's own prepared listener is driven with a prepared player; it hides the
        // first-frame cover, which stayed visible until then.
        shadowOf(player).getOnPreparedListener().onPrepared(prepared);
        assertEquals(View.GONE, host.byId("first_frame_img").getVisibility());
    }
}
