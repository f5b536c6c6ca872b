/*
 * Robolectric tests of the live screens against a stub server: a home page and a followed page
 * under LiveActivity's tabs, and the replay screen of a shop. The static helpers here are shared
 * with DiancanTipActivityTest. `idle` advances the main looper, `list` waits for an exact adapter
 * count, and `row` scrolls a position into view and returns its item view. `pull` fakes a finger
 * drag on the refresh layout. `logs` counts lines under log tag "jyw", so a test can wait for a
 * request to succeed or fail. `loadMore`, `loadMoreThenRefresh` and `follow` chain these helpers
 * into paging and follow flows.
 */
package com.dorronor.waimai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorronor.common.utils.HttpUtils;
import com.dorronor.waimai.R;
import com.dorronor.waimai.TestBackend;
import com.dorronor.waimai.fragment.LiveAttentionListFragment;
import com.dorronor.waimai.fragment.LivePageFragment;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5 against the stub server: 3 shops of 12 lives (statuses 0, 1, 2 in turn), shop 1 followed. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {
    /**
     * JUnit builds a new TestBackend for each test, so follow state starts again from shop 1 being
     * followed.
     */
    @Rule
    public final TestBackend backend = new TestBackend();

    static void idle() {
        // Advances the paused main looper by 100 ms, running posted layout, scroll and fragment
        // work that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static RecyclerView list(View root, int id, int count) {
        RecyclerView rv = root.findViewById(id);
        // Polls until the adapter holds exactly `count` rows. The idle after it lets the layout
        // catch up before rows are looked up.
        TestBackend.await(() -> rv.getAdapter().getItemCount() == count);
        idle();
        return rv;
    }

    static View row(RecyclerView rv, int position) {
        // A holder exists only for laid-out positions. Scrolling and idling first keeps
        // findViewHolderForAdapterPosition from returning null.
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger pull on the refresh layout: dy > 0 pulls down (refresh), dy < 0 pulls up (load more). */
    static void pull(View srl, float dy) {
        // The three events share one timestamp; only the y coordinate moves.
        long t = SystemClock.uptimeMillis();
        // The gesture starts at y=300. With dy=-250 it ends at y=50, which is an upward drag.
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300 + dy, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300 + dy, 0));
    }

    /** At the bottom, a pull up that fails on the network adds nothing, and the next one appends page 2 (12 rows in all). */
    static void loadMore(View p, RecyclerView rv) {
        // Scrolls to row 9, the last row of the 10-row first page, so that a pull up asks for
        // more.
        row(rv, 9);
        String url = HttpUtils.baseUrl;
        // Points requests at port 1 on loopback, so the next load fails; the await below checks
        // that a failure was logged.
        HttpUtils.baseUrl = "http://127.0.0.1:1/";
        // The failure count is taken first, so the await waits for a new failure and not an old
        // one.
        long failures = logs("获取数据失败");
        pull(p.findViewById(R.id.srlMain), -250);
        TestBackend.await(() -> logs("获取数据失败") > failures);
        HttpUtils.baseUrl = url;
        pull(p.findViewById(R.id.srlMain), -250);
        // 12 rows = the 10 of page 1 + the 2 left on page 2.
        list(p, R.id.mRvList, 12);
    }

    /** Page 2 after a failed try, then a pull down at the top brings back page 1 alone. */
    static void loadMoreThenRefresh(View p, RecyclerView rv) {
        loadMore(p, rv);
        // A pull down refreshes only at the top, so row 0 is brought into view first.
        row(rv, 0);
        pull(p.findViewById(R.id.srlMain), 250);
        // The refresh replaces both pages with page 1 alone: 10 rows.
        list(p, R.id.mRvList, 10);
    }

    /** Follows from a row and waits for both replies (the follow and the list's reload), so no reload lands later. */
    static void follow(RecyclerView rv, int position) {
        // One tap gives two success lines, one for the follow and one for the list reload, so the
        // await expects exactly before + 2.
        long before = logs("获取数据成功");
        row(rv, position).findViewById(R.id.tv_attention).performClick();
        TestBackend.await(() -> logs("获取数据成功") == before + 2);
    }

    static long logs(String start) {
        // ShadowLog records the app's Log calls; only messages under tag "jyw" that start with the
        // given prefix are counted.
        return ShadowLog.getLogsForTag("jyw").stream().filter(l -> l.msg.startsWith(start)).count();
    }

    static View page(LiveActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // A hidden fragment counts as not shown and yields null, so tests can tell which tab
            // page is visible.
            if (type.isInstance(f)) return f.isHidden() ? null : f.getView();
        }
        return null;
    }

    @Test
    public void tabsSwitchPagesAndShowSelection() {
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        View home = a.findViewById(R.id.mTvTabHome), follow = a.findViewById(R.id.mTvTabAttention);
        follow.performClick();
        idle();
        assertTrue(follow.isSelected() && !home.isSelected());
        // The home page is hidden, not removed, while the followed tab is selected.
        assertEquals(null, page(a, LivePageFragment.class));
        list(page(a, LiveAttentionListFragment.class), R.id.mRvList, 10);

        home.performClick();
        idle();
        assertTrue(home.isSelected() && !follow.isSelected());
        assertEquals(null, page(a, LiveAttentionListFragment.class));
        list(page(a, LivePageFragment.class), R.id.mRvList, 10);
    }

    @Test
    public void titleTabsPickStatusAndPagesLoad() {
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        View p = page(a, LivePageFragment.class);
        RecyclerView rv = list(p, R.id.mRvList, 10);
        // Row 0 comes from the default tab, and its living marker is visible.
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.ll_living).getVisibility());

        p.findViewById(R.id.tv_replay).performClick();
        // The replay tab reloads the list; its rows show the replay marker once the reply arrives.
        TestBackend.await(() -> row(rv, 0).findViewById(R.id.tv_live_replay).getVisibility() == View.VISIBLE);
        // The selected title tab is drawn at 18 and the other tab at 14.
        assertEquals(18f, ((TextView) p.findViewById(R.id.tv_replay)).getTextSize(), 0.1f);
        assertEquals(14f, ((TextView) p.findViewById(R.id.tv_living)).getTextSize(), 0.1f);

        loadMoreThenRefresh(p, rv);
        // A follow from page 2 reloads page 1 alone.
        loadMore(p, rv);
        // Row 11 is on page 2, and following from it reloads the list to page 1's 10 rows.
        follow(rv, 11);
        list(p, R.id.mRvList, 10);

        p.findViewById(R.id.tv_title_back).performClick();
        // The page's back button finishes the hosting activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void followButtonSendsOppositeStatusAndSubscribedTabFollows() {
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        View p = page(a, LivePageFragment.class);
        RecyclerView rv = list(p, R.id.mRvList, 10);
        // Row 0 is a shop 1 live, and shop 1 starts out followed.
        assertEquals("已关注", text(row(rv, 0), R.id.tv_attention));
        // The button sends the opposite of the current status, so shop 1 becomes unfollowed.
        follow(rv, 0);
        assertEquals("关注", text(row(rv, 0), R.id.tv_attention));
        p.findViewById(R.id.tv_subscribe).performClick();
        // With no shop followed, the subscribed filter lists nothing.
        list(p, R.id.mRvList, 0);

        p.findViewById(R.id.tv_living).performClick();
        // The living tab lists all 10 first-page rows again.
        list(p, R.id.mRvList, 10);
        follow(rv, 5); // shop 2
        assertEquals("已关注", text(row(rv, 5), R.id.tv_attention));
        // Following shop 2 leaves shop 1's row 0 unfollowed.
        assertEquals("关注", text(row(rv, 0), R.id.tv_attention));
        p.findViewById(R.id.tv_subscribe).performClick();
        // The subscribed tab now puts shop 2's lives first.
        TestBackend.await(() -> "已关注".equals(text(row(rv, 0), R.id.tv_attention)));
        assertEquals("川味小厨", text(row(rv, 0), R.id.tv_live_shop));
    }

    @Test
    public void followedListPagesAndUnfollowEmptiesIt() {
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        a.findViewById(R.id.mTvTabAttention).performClick();
        idle();
        View p = page(a, LiveAttentionListFragment.class);
        RecyclerView rv = list(p, R.id.mRvList, 10);
        loadMoreThenRefresh(p, rv);
        loadMore(p, rv);
        row(rv, 11).findViewById(R.id.tv_attention).performClick();
        // Shop 1 was the only followed shop, so unfollowing it from a page-2 row empties the
        // followed list.
        list(p, R.id.mRvList, 0);
    }

    @Test
    public void rowTapOpensReplayScreenOfItsShop() {
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        RecyclerView rv = list(page(a, LivePageFragment.class), R.id.mRvList, 10);
        row(rv, 5).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // Tapping a row starts the replay screen with that row's shop id, status and shop name as
        // extras.
        assertEquals(LiveReplayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("shop_id"));
        assertEquals("0", next.getStringExtra("status"));
        assertEquals("川味小厨", next.getStringExtra("title"));
    }

    /**
     * Builds the extras the replay screen reads; the title is fixed because the screen shows the
     * name from the server.
     */
    static Intent replay(String shopId, String status) {
        return new Intent().putExtra("title", "店").putExtra("status", status).putExtra("shop_id", shopId);
    }

    @Test
    public void replayScreenShowsShopFollowsAndOpensShop() {
        LiveReplayActivity a = Robolectric.buildActivity(LiveReplayActivity.class, replay("1", "0")).setup().get();
        // 11 rows = the header row + 10 replays.
        RecyclerView rv = list(a.getWindow().getDecorView(), R.id.mRvReplayList, 11);
        View head = row(rv, 0);
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals("老王烧烤", text(head, R.id.mShopName));
        assertEquals("11人已关注", text(head, R.id.mShopSubDesc));
        assertEquals("已关注", text(head, R.id.mShopSubBtn));

        row(rv, 10);
        pull(a.findViewById(R.id.srlMain), -250);
        // After a pull up at the bottom, the list shows the header + 12 replays = 13 rows.
        list(a.getWindow().getDecorView(), R.id.mRvReplayList, 13);

        row(rv, 0).findViewById(R.id.mShopSubBtn).performClick();
        // The unfollow flips the button and reloads page 1, so the list drops back to the header +
        // 10 rows.
        TestBackend.await(() -> "关注".equals(text(head, R.id.mShopSubBtn)) && rv.getAdapter().getItemCount() == 11);
        // The follower count falls with the unfollow, from 11 to 10.
        assertEquals("10人已关注", text(head, R.id.mShopSubDesc));

        head.findViewById(R.id.mShopName).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // The shop intent is replayed into ShopActivity, whose first content child shows the shop
        // id "1".
        ViewGroup content = Robolectric.buildActivity(ShopActivity.class, shop).setup().get().findViewById(android.R.id.content);
        assertEquals("1", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void replayStatusFiltersAndUnknownShopToastsAndHidesHeader() {
        LiveReplayActivity a = Robolectric.buildActivity(LiveReplayActivity.class, replay("1", "2")).setup().get();
        // Status "2" keeps every third of shop 1's 12 lives: 4 replays + the header = 5 rows.
        list(a.getWindow().getDecorView(), R.id.mRvReplayList, 5);

        LiveReplayActivity b = Robolectric.buildActivity(LiveReplayActivity.class, replay("99", "2")).setup().get();
        // An unknown shop id yields a toast from the server reply.
        TestBackend.await(() -> "店铺不存在".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView rv = list(b.getWindow().getDecorView(), R.id.mRvReplayList, 1);
        // The list keeps only the header row, and that row is hidden.
        assertEquals(View.GONE, row(rv, 0).getVisibility());
    }
}
