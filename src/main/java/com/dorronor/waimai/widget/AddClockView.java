/*
 * Builds a clock-entry panel with a time picker, a five-column grid of the seven weekday labels,
 * and cancel and finish buttons, all inflated from add_clock_view and added as this frame's only
 * child. Tapping a day adds or removes that day's index, as a string, in mSelectedWeek, which
 * starts out holding today's index. Finish packs the picker's hour, a two-digit minute and that
 * list into a ClockBean for the OnActionListener, while cancel only notifies it. Neither button
 * does anything until a listener is set.
 */
package com.dorronor.waimai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorronor.common.adapter.BaseRvAdapter;
import com.dorronor.common.adapter.BaseViewHolder;
import com.dorronor.waimai.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddClockView extends FrameLayout {

    private Context mContext;
    private View mView;
    private MyTimePicker mTimePick;
    private RecyclerView mRvWeek;
    private TextView mTvCancel;
    private TextView mTvFinished;
    /**
     * Indexed from Sunday at 0, so a Calendar DAY_OF_WEEK value minus one picks the label.
     */
    public static final String[] weeks = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
    private int weekNum;
    /**
     * Holds the selected day indexes as decimal strings, in tap order rather than sorted; the
     * adapter shares it, and it is handed out by reference.
     */
    private List<String> mSelectedWeek;



    public AddClockView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public AddClockView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AddClockView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public AddClockView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        // Passing this as the parent with attachToRoot false lets the layout root keep its layout
        // params until the addView at the end of init.
        mView = LayoutInflater.from(mContext).inflate(R.layout.add_clock_view, this, false);

        Calendar calendar = Calendar.getInstance();
        // This list must exist before the adapter is built, because the MyWeekAdapter constructor
        // adds today's index to it.
        mSelectedWeek = new ArrayList<String>();

        weekNum = calendar.get(Calendar.DAY_OF_WEEK);
        mTimePick = mView.findViewById(R.id.mTimePick);
        mRvWeek = mView.findViewById(R.id.mRvWeek);
        mTvCancel = mView.findViewById(R.id.tv_cancel);
        mTvFinished = mView.findViewById(R.id.tv_finished);

        // Five columns put the seven days on two rows, five then two.
        mRvWeek.setLayoutManager(new GridLayoutManager(mContext, 5));
        MyWeekAdapter weekAdapter = new MyWeekAdapter(mContext, weekNum);
        weekAdapter.setData(weeks);

        int spacing = mContext.getResources().getDimensionPixelSize(R.dimen.dp_12);
        // The decoration's constructor casts mRvWeek's layout params to LinearLayout.LayoutParams,
        // so the layout must place it inside a LinearLayout.
        MyGridRvDecoration myGridRvDecoration = new MyGridRvDecoration(spacing, mRvWeek);
        mRvWeek.addItemDecoration(myGridRvDecoration);
        mRvWeek.setAdapter(weekAdapter);

        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.DiancanTipItemView);
        typedArray.recycle();

        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onActionListener != null){
                    onActionListener.onCancelClicked();
                }
            }
        });

        mTvFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onActionListener != null){
                    ClockBean clockBean = new ClockBean();
                    clockBean.hour = mTimePick.getCurrentHour();
                    // Single-digit minutes get a leading zero, so 5 becomes 05 while 12 stays 12;
                    // the hour is passed as an unpadded int.
                    String minute = mTimePick.getCurrentMinute()+"";
                    if(mTimePick.getCurrentMinute() < 10){
                        minute = "0" + minute;
                    }
                    clockBean.minute = minute;
                    // This is the same list object as mSelectedWeek, so later day taps also change
                    // the bean's list.
                    clockBean.allSelectedWeekPosi = mSelectedWeek;
                    onActionListener.onFinishClicked(clockBean);
                }
            }
        });

        addView(mView);
    }

    /**
     * An inner class, so it can read and write the enclosing view's mSelectedWeek.
     */
    class MyWeekAdapter extends BaseRvAdapter<String>{

        private int defWeekNum;

        public MyWeekAdapter(Context context, int weekNum) {
            super(context);
            // DAY_OF_WEEK is 1-based starting at Sunday, matching weeks[0]
            defWeekNum = weekNum - 1;
            // On a Wednesday DAY_OF_WEEK is 4, so the string 3 is stored and the fourth cell
            // starts selected.
            mSelectedWeek.add(defWeekNum + "");
        }

        @Override
        public int getLayoutResourceId(int viewType) {
            return R.layout.week_item_view;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, final int position) {
            final TextView tv = (TextView) holder.itemView;
            tv.setText(data.get(position));
            // Today starts selected; a rebind shows the day as it stands and adds nothing.
            tv.setSelected(mSelectedWeek.contains(position + ""));
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is matched on the decimal string of the bound position, and remove
                    // with a String argument removes by equality, not by list index.
                    if(mSelectedWeek.contains(position + "")){
                        tv.setSelected(false);
                        mSelectedWeek.remove(position + "");
                    }else{
                        tv.setSelected(true);
                        mSelectedWeek.add(position + "");
                    }
                }
            });
        }

        /**
         * Null or empty input leaves the current data and display untouched; otherwise the list is
         * replaced and the grid redrawn.
         */
        public void setData(String... strs){
            List<String> list = new ArrayList<String>();
            if(strs != null){
                for(int i = 0; i < strs.length; i++){
                    list.add(strs[i]);
                }
            }
            if(list.size() > 0) {
                data.clear();
                addData(list);
                notifyDataSetChanged();
            }
        }
    }

    public static class ClockBean{
        public int hour;
        public String minute;
        public List<String> allSelectedWeekPosi;
    }

    public interface OnActionListener{
        public void onCancelClicked();
        public void onFinishClicked(ClockBean clockBean);
    }

    public OnActionListener onActionListener;

    /**
     * Replaces any earlier listener; passing null turns both buttons into no-ops.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
