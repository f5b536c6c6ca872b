/*
 * Robolectric tests that drive the reminder screen against the stub server held by the TestBackend
 * rule. They cover loading the list, adding a reminder through the dialog, switching reminders on
 * and off, deleting in edit mode, and the adapter's row-count rules. Screen access goes through
 * LiveScreensTest's static helpers. `list` waits for an exact row count, and `row` scrolls before
 * it fetches a holder. `addAt705` is shared by two tests and needs the current row count, because
 * the add button is always the last row.
 */
package com.dorronor.waimai.activity;

import static com.dorronor.waimai.activity.LiveScreensTest.idle;
import static com.dorronor.waimai.activity.LiveScreensTest.list;
import static com.dorronor.waimai.activity.LiveScreensTest.row;
import static com.dorronor.waimai.activity.LiveScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorronor.waimai.R;
import com.dorronor.waimai.TestBackend;
import com.dorronor.waimai.adapter.MyDiancanTipAdapter;
import com.dorronor.waimai.model.RemindListBean;
import com.dorronor.waimai.widget.AddClockView;
import com.dorronor.waimai.widget.MyTimePicker;

import java.util.Collections;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 6 against the stub server, which starts with 9:05 (on, days 1 and 3) and 12:30 (off). */
@RunWith(RobolectricTestRunner.class)
public class DiancanTipActivityTest {
    /**
     * JUnit builds a new TestBackend for each test method, so each test starts from the stub's two
     * reminders.
     */
    @Rule
    public final TestBackend backend = new TestBackend();

    /** Adds a reminder at 7:05 through the dialog, on today and the day after. */
    static void addAt705(DiancanTipActivity a, RecyclerView rv, int count) {
        // The last row is the add button, so `count` must be the current row count including that
        // button (3 rows = 2 reminders + button).
        row(rv, count - 1).performClick();
        // Lets the dialog's fragment transaction run, so findFragmentByTag can find it by its tag.
        idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("add_tip_dialog");
        View v = dialog.getView();
        MyTimePicker picker = v.findViewById(R.id.mTimePick);
        picker.setHour(7);
        picker.setMinute(5);
        RecyclerView week = v.findViewById(R.id.mRvWeek);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives a 0-6 row index
        // into the week list (Wednesday, 4, gives row 3).
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // The dialog opens with today's day already selected, so only the next day has to be
        // clicked.
        assertTrue(row(week, today).isSelected());
        // The modulo wraps Saturday (6) to row 0.
        row(week, (today + 1) % 7).performClick();
        v.findViewById(R.id.tv_finished).performClick();
        idle();
        // Tapping finish closes the dialog itself, before the list reloads.
        assertFalse(dialog.isAdded());
        // Waits until the reload after the server reply shows one more row than before.
        list(a.getWindow().getDecorView(), R.id.mRvTips, count + 1);
    }

    @Test
    public void listsAddsAndSwitchesReminders() {
        // setup() takes the activity through create, start and resume, which starts the first list
        // request.
        DiancanTipActivity a = Robolectric.buildActivity(DiancanTipActivity.class).setup().get();
        // 3 rows = the stub's two reminders plus the add button.
        RecyclerView rv = list(a.getWindow().getDecorView(), R.id.mRvTips, 3);
        assertEquals("9:05", text(row(rv, 0), R.id.tvClockTime));
        // The day names of an enabled reminder are joined with " , ".
        assertEquals("周一 , 周三", text(row(rv, 0), R.id.tvClockDays));
        // A selected switch icon means the reminder is on.
        assertTrue(row(rv, 0).findViewById(R.id.ivBtnOpen).isSelected());
        assertEquals("编辑", text(a.getWindow().getDecorView(), R.id.tv_title_right));

        addAt705(a, rv, 3);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, next = (today + 1) % 7;
        String[] w = AddClockView.weeks;
        assertEquals("7:05", text(row(rv, 2), R.id.tvClockTime));
        // Days are listed in ascending index order. When today is Saturday (6), next is 0, so the
        // expected text is w[0] + " , " + w[6].
        assertEquals(next > today ? w[today] + " , " + w[next] : w[next] + " , " + w[today],
                text(row(rv, 2), R.id.tvClockDays));

        // The 9:05 reminder starts on, so a tap must turn it off once the server replies; await
        // polls for the change.
        row(rv, 0).findViewById(R.id.ivBtnOpen).performClick();
        TestBackend.await(() -> !row(rv, 0).findViewById(R.id.ivBtnOpen).isSelected());
        // The 12:30 reminder starts off, so a tap must turn it on.
        row(rv, 1).findViewById(R.id.ivBtnOpen).performClick();
        TestBackend.await(() -> row(rv, 1).findViewById(R.id.ivBtnOpen).isSelected());
    }

    @Test
    public void editModeDeletesAndEmptyListHidesEditButtonAndLeavesEditMode() {
        DiancanTipActivity a = Robolectric.buildActivity(DiancanTipActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        RecyclerView rv = list(root, R.id.mRvTips, 3);
        View edit = root.findViewById(R.id.tv_title_right);
        // Tapping the title's right button enters edit mode, and its label changes to 完成.
        edit.performClick();
        idle();
        assertEquals("完成", text(root, R.id.tv_title_right));
        // Edit mode drops the add-button row, so 2 reminders give 2 rows.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.ivBtnDel).getVisibility());
        row(rv, 0).findViewById(R.id.ivBtnDel).performClick();
        // Deleting one reminder leaves 1 row, and the screen stays in edit mode.
        list(root, R.id.mRvTips, 1);
        assertEquals("完成", text(root, R.id.tv_title_right));
        row(rv, 0).findViewById(R.id.ivBtnDel).performClick();
        // Deleting the last reminder hides the edit button once the reply arrives.
        TestBackend.await(() -> edit.getVisibility() == View.GONE);
        assertEquals(1, rv.getAdapter().getItemCount());
        // Only the add button is left, and it is a plain TextView row, which shows that the list
        // is back to normal mode.
        assertEquals("+ 添加提醒", ((TextView) row(rv, 0)).getText().toString());

        // With only the button left, the row count is 1, so the new reminder makes 2 rows.
        addAt705(a, rv, 1);
        // The edit label is back, so the screen left edit mode when the list emptied.
        assertEquals("编辑", text(root, R.id.tv_title_right));
        edit.performClick();
        idle();
        assertEquals("完成", text(root, R.id.tv_title_right));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.ivBtnDel).getVisibility());
    }

    /**
     * nCopies returns one shared empty bean n times; only the count matters to the row rules.
     */
    static List<RemindListBean.DataBean.RemindBean> reminds(int n) {
        return Collections.nCopies(n, new RemindListBean.DataBean.RemindBean());
    }

    @Test
    public void adapterRowCountRules() {
        MyDiancanTipAdapter adapter = new MyDiancanTipAdapter(RuntimeEnvironment.getApplication());
        adapter.setStatus(MyDiancanTipAdapter.normalStatus);
        adapter.setData(reminds(4));
        // In normal status, 4 reminders give 4 clock rows plus the add button at position 4.
        assertEquals(5, adapter.getItemCount());
        assertEquals(MyDiancanTipAdapter.TYPE_CLOCK, adapter.getItemViewType(3));
        assertEquals(MyDiancanTipAdapter.TYPE_BTN, adapter.getItemViewType(4));
        adapter.setData(reminds(5));
        // At 5 reminders there is no add button, and all 5 rows are clocks.
        assertEquals(5, adapter.getItemCount());
        assertEquals(MyDiancanTipAdapter.TYPE_CLOCK, adapter.getItemViewType(4));
        adapter.setData(reminds(7));
        // 7 reminders are still capped at 5 rows.
        assertEquals(5, adapter.getItemCount());

        adapter.setStatus(MyDiancanTipAdapter.editStatus);
        // Right after switching to edit status, the count reads 0 until data is set again.
        assertEquals(0, adapter.getItemCount());
        adapter.setData(reminds(5));
        // In edit status, 5 reminders give 5 rows, and the last one is an edit row rather than a
        // button.
        assertEquals(5, adapter.getItemCount());
        assertEquals(MyDiancanTipAdapter.TYPE_EDIT, adapter.getItemViewType(4));
        adapter.setStatus(MyDiancanTipAdapter.normalStatus);
    }
}
