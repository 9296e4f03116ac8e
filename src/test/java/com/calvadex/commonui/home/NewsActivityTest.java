/*
 * Drives the message centre end to end: twelve notices are seeded on the server for a new vehicle,
 * a rider bound to it signs in, and the envelope icon on the vehicle tab opens NewsActivity. The
 * list first holds one page of ten. Scrolling to its end loads the rest, ending with the oldest
 * notice. A long press on the top row asks for confirmation and then removes that notice from the
 * same adapter.
 */
package com.calvadex.commonui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.AppTestRunner;
import com.calvadex.commonui.R;
import com.calvadex.commonui.network.bean.NewsBean;
import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The device message centre opened from the vehicle tab: paged list, long-press delete. */
@RunWith(AppTestRunner.class)
public class NewsActivityTest {
    private final AppHost host = new AppHost();

    /**
     * Closing every activity after the test keeps this test's screens out of the next one.
     */
    @After
    public void closeTheApp() {
        host.finishAll();
    }
    @Test
    public void theMessageCentrePagesAndDeletesOnLongPress() {
        AppHost.grantAll();
        String mac = Garage.vehicle("SoofunEBike_V1", "67", "SoofunEBike_V1", false);
        // Twelve notices is two more than the ten the first page is asserted to hold, so a second
        // request is needed before "Notice 1" appears.
        for (int i = 1; i <= 12; i++) AppHost.server().state().addNews(mac, "Notice " + i, "Vehicle notice number " + i);
        Rider.signInWithVehicle(host, "news@example.com", "secret1", mac);
        host.settle(1000);

        host.tap(host.byId("msg_img"));
        host.settle(1000);
        assertTrue(host.current() instanceof NewsActivity);
        RecyclerView list = (RecyclerView) host.byId("news_list");
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        assertEquals(10, adapter.getData().size());
        // Scrolling to the last item is what makes the list fetch its next page, so "Notice 1" is
        // only present after this and the settle.
        list.scrollToPosition(adapter.getItemCount() - 1);
        host.settle(1000);
        assertTrue(titles(adapter).contains("Notice 1"));

        list.scrollToPosition(0);
        host.settle(300);
        // After scrolling back to position 0, child 0 is the top row, and the final assertion
        // expects it to be "Notice 12", the newest.
        list.getChildAt(0).performLongClick();
        host.settle(300);
        assertTrue(host.texts().contains(AppHost.app().getString(R.string.delete_notice_hint)));
        host.tap(host.byId("confirm_btn"));
        host.settle(1000);
        // The adapter fetched before the delete is read again, so this checks that its data lost
        // the row.
        assertFalse(titles(adapter).contains("Notice 12"));
    }

    /**
     * Every item is cast to NewsBean, so the helper throws ClassCastException if the adapter holds
     * anything else.
     */
    private static List<String> titles(BaseQuickAdapter<?, ?> adapter) {
        List<String> out = new ArrayList<>();
        for (Object o : adapter.getData()) out.add(((NewsBean) o).getTitle());
        return out;
    }
}
