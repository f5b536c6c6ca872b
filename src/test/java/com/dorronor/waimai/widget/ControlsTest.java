/*
 * Robolectric tests of the custom widgets, each added to a vertical LinearLayout set as the
 * content of a plain running Activity. `messageList` builds a RecyclerView of WechatMsgAdapter
 * rows. The adapter test uses it directly, the banner test uses it as a horizontal scroll target
 * for BannerTask, and the decoration test uses it as a host for the two item decorations. The
 * other tests inflate tag views from built attribute sets, check a head layout's size callback,
 * and check WebViewMenuTitle's bound views and back button. Every test idles the main looper so
 * that layout, posted work and click handling finish before the assertions.
 */
package com.dorronor.waimai.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorronor.mall.utils.BannerTask;
import com.dorronor.waimai.R;
import com.dorronor.waimai.adapter.WechatMsgAdapter;
import com.dorronor.waimai.model.MessageBean;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8-11: the controls, each placed in a layout in a running activity. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Rebuilt by setUp before every test, so views added in one test never reach another.
     */
    private Activity activity;
    private LinearLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Views added to root later get attached to the window and laid out.
        activity.setContentView(root);
    }

    /**
     * Builds `count` beans whose fields end in their index (shop1, msg1, 10:01), so a test can
     * tell which row it is looking at.
     */
    private RecyclerView messageList(int orientation, int count) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        WechatMsgAdapter adapter = new WechatMsgAdapter(activity);
        rv.setAdapter(adapter);
        List<MessageBean> beans = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MessageBean bean = new MessageBean();
            bean.shop_title = "shop" + i;
            bean.content_format = "msg" + i;
            // Gives "10:00" to "10:04" for the counts used here.
            bean.dateline_label = "10:0" + i;
            beans.add(bean);
        }
        adapter.addData(beans);
        // A fixed height of 300 gives the list room to lay out its rows.
        root.addView(rv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        // Runs the pending layout pass, so the rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();
        return rv;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void wechatMsgAdapterBindsRowsAndReportsClick() {
        RecyclerView rv = messageList(RecyclerView.VERTICAL, 2);
        WechatMsgAdapter adapter = (WechatMsgAdapter) rv.getAdapter();
        // An array holds the listener's position and bean, because a lambda cannot assign local
        // variables.
        Object[] clicked = new Object[2];
        adapter.setOnItemClickListener((position, bean) -> {
            clicked[0] = position;
            clicked[1] = bean;
        });

        // Child 1 is the second laid-out row, bound from bean 1.
        View row = rv.getChildAt(1);
        assertEquals("shop1", text(row, R.id.tv_shop_name));
        assertEquals("msg1", text(row, R.id.tvMsg));
        assertEquals("10:01", text(row, R.id.tvMsgTime));
        row.performClick();
        // The position arrives boxed as an Integer, so it compares equal to 1.
        assertEquals(1, clicked[0]);
        assertEquals("shop1", ((MessageBean) clicked[1]).shop_title);
    }

    @Test
    public void bannerTaskScrollsOneItemAndMovesItsDot() {
        // 5 items and 3 dots: the banner scrolls over more items than it has dots.
        RecyclerView rv = messageList(RecyclerView.HORIZONTAL, 5);
        LinearLayout dots = new LinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            dots.addView(new View(activity), 20, 20);
        }
        root.addView(dots);

        // One run, called directly, highlights dot 0 (0xFF999999) and greys the rest (0xFFEEEEEE).
        new BannerTask(rv, new Handler(Looper.getMainLooper()), dots).run();
        assertEquals(0xFF999999, ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFFEEEEEE, ((ColorDrawable) dots.getChildAt(1).getBackground()).getColor());

        // The scroll to item 1 ends within the 4 s, and the next tick highlights dot 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        // The scroll is only required to have moved at least one item, not to stop exactly on item
        // 1.
        assertTrue(lm.findFirstVisibleItemPosition() >= 1);
        assertEquals(0xFFEEEEEE, ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFF999999, ((ColorDrawable) dots.getChildAt(1).getBackground()).getColor());
        // A banner whose dots are not added yet still ticks.
        new BannerTask(rv, new Handler(Looper.getMainLooper()), new LinearLayout(activity)).run();
    }

    @Test
    public void tagViewsShowTheirPartsFromXmlAttributes() {
        MyLiveEnterView plain = new MyLiveEnterView(activity);
        // The liveEnterIcon attribute replaces the default icon with an animation drawable.
        MyLiveEnterView custom = new MyLiveEnterView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.liveEnterIcon, "@drawable/live_streaming_anim").build());
        // tagText and tagTextColor are read from the attribute set when the view is built.
        MyLiveStreamingTagView tag = new MyLiveStreamingTagView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tagText, "live now")
                .addAttribute(R.attr.tagTextColor, "#FF0000").build());
        root.addView(plain);
        root.addView(custom);
        root.addView(tag);
        plain.setDescText("enter");
        // Runs the layout and any posted work of the three new views.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("enter", text(plain, R.id.tv_desc));
        Bitmap icon = ((BitmapDrawable) ((ImageView) plain.findViewById(R.id.tag_img)).getDrawable()).getBitmap();
        // The default icon is checked by the ARGB value of one of its pixels.
        assertEquals(0xFFFFD600, icon.getPixel(1, 1));
        assertTrue(((ImageView) custom.findViewById(R.id.tag_img)).getDrawable() instanceof AnimationDrawable);

        TextView desc = tag.findViewById(R.id.tv_desc);
        assertEquals("live now", desc.getText().toString());
        assertEquals(0xFFFF0000, desc.getCurrentTextColor());
        // The tag's animated background is already running after the view is built.
        assertTrue(((AnimationDrawable) tag.findViewById(R.id.tag_img).getBackground()).isRunning());

        MyLiveListTagView listTag = new MyLiveListTagView(activity);
        root.addView(listTag);
        // The list tag's animation runs from construction, before any status is set.
        assertTrue(((AnimationDrawable) listTag.findViewById(R.id.tag_img).getBackground()).isRunning());
        int[] shown = {R.id.ll_living, R.id.tv_well_live, R.id.tv_live_replay};
        MyLiveListTagView.TagStatus[] states = MyLiveListTagView.TagStatus.values();
        // TagStatus values pair with `shown` by index: state s must show only view s and hide the
        // other two.
        for (int s = 0; s < states.length; s++) {
            listTag.setCurrentStatus(states[s]);
            for (int v = 0; v < shown.length; v++) {
                assertEquals(s == v ? View.VISIBLE : View.GONE, listTag.findViewById(shown[v]).getVisibility());
            }
        }
    }

    @Test
    public void decorationsSpaceTheItemsAndHeadReportsItsSize() {
        RecyclerView goods = messageList(RecyclerView.HORIZONTAL, 2);
        // Spacing 12 puts a -12 left margin on the list itself and a 12 offset before each item,
        // as asserted below.
        goods.addItemDecoration(new LiveGoodsItemDecoration(12, goods));
        RecyclerView menu = messageList(RecyclerView.HORIZONTAL, 2);
        // Spacing 8 puts an 8 right margin on the list and an 8 offset before each item.
        menu.addItemDecoration(new MyGridRvMenuDecoration(8, menu));
        int[] size = new int[2];
        MyOrderDetailHeadLinearLayout head = new MyOrderDetailHeadLinearLayout(activity);
        // The listener stores the width and height it reports in `size`.
        head.setOnSizeChangedListener((w, h) -> { size[0] = w; size[1] = h; });
        // The head is given 200 by 60, and the idle layout pass reports exactly that size.
        root.addView(head, new LinearLayout.LayoutParams(200, 60));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-12, ((LinearLayout.LayoutParams) goods.getLayoutParams()).leftMargin);
        assertEquals(12, goods.getLayoutManager().getLeftDecorationWidth(goods.getChildAt(0)));
        assertEquals(8, ((LinearLayout.LayoutParams) menu.getLayoutParams()).rightMargin);
        assertEquals(8, menu.getLayoutManager().getLeftDecorationWidth(menu.getChildAt(0)));
        assertEquals(200, size[0]);
        assertEquals(60, size[1]);
    }

    @Test
    public void webViewMenuTitleIsBoundAndBackClosesTheActivity() {
        WebViewMenuTitle title = new WebViewMenuTitle(activity);
        root.addView(title);

        // Each of these fields must have been bound when the title was built.
        for (View view : new View[] {title.ivIcon, title.tvLeftTitle, title.ivClose, title.llTitle,
                title.llContentMenu}) {
            assertNotNull(view);
        }
        // rvMenu must be the same instance as the view found by its id.
        assertSame(title.findViewById(R.id.rv_menu), title.rvMenu);
        title.llBack.performClick();
        // The back area finishes the hosting activity.
        assertTrue(activity.isFinishing());
        // Lets ButterKnife's click debouncing re-enable itself.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
