/*
 * Shows one clock row from mydiancan_tip_itemview: a time label, a days label, and either an
 * edit-mode delete button with an arrow or an open toggle. Which of these appears is chosen once,
 * from the isEdit attribute, when the view is inflated. Toggle and delete taps only report to the
 * OnDiancanTipActionListener; the toggle's selected look changes only when a caller runs open() or
 * close(). The open flag is static, so every instance reads and writes the same value.
 */
package com.dorronor.waimai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorronor.waimai.R;

public class DiancanTipItemView extends FrameLayout {


    private Context mContext;
    private View mView;
    private ImageView mIvBtnDel;
    private ImageView mIvArrow;
    private ImageView mIvBtnOpen;
    private TextView mTvClockTime;
    private TextView mTvClockDays;

    private boolean isEdit;
    /**
     * Because it is static, each inflation overwrites it with that view's own isOpen attribute, so
     * the initial true only holds until the first instance is built.
     */
    public static boolean isOpen = true;

    public DiancanTipItemView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public DiancanTipItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DiancanTipItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public DiancanTipItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        mView = LayoutInflater.from(mContext).inflate(R.layout.mydiancan_tip_itemview, this, false);
        mIvBtnDel = mView.findViewById(R.id.ivBtnDel);
        mIvBtnOpen = mView.findViewById(R.id.ivBtnOpen);
        mIvArrow = mView.findViewById(R.id.ivArrow);

        mTvClockTime = mView.findViewById(R.id.tvClockTime);
        mTvClockDays = mView.findViewById(R.id.tvClockDays);

        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.DiancanTipItemView);
        // Both flags default to false.
        isEdit = typedArray.getBoolean(R.styleable.DiancanTipItemView_isEdit, false);
        isOpen = typedArray.getBoolean(R.styleable.DiancanTipItemView_isOpen, false);

        // Edit mode shows the delete button and arrow and hides the toggle; otherwise the reverse,
        // so only one of the two control sets is ever visible.
        if(isEdit){
            mIvBtnDel.setVisibility(View.VISIBLE);
            mIvArrow.setVisibility(View.VISIBLE);
            mIvBtnOpen.setVisibility(View.GONE);
        }else{
            mIvBtnDel.setVisibility(View.GONE);
            mIvArrow.setVisibility(View.GONE);
            mIvBtnOpen.setVisibility(View.VISIBLE);
        }

        mIvBtnOpen.setSelected(isOpen);

        // Recycled only after both attributes are read, since a recycled TypedArray must not be
        // used again.
        typedArray.recycle();

        mIvBtnOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap is ignored.
                if(onDiancanTipActionListener != null){
                    onDiancanTipActionListener.onOpenBtnClicked();
                }
            }
        });
        mIvBtnDel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onDiancanTipActionListener != null){
                    onDiancanTipActionListener.onBtnDelClicked();
                }
            }
        });
        addView(mView);
    }


    public static interface OnDiancanTipActionListener{
        public void onBtnDelClicked();
        public void onOpenBtnClicked();
    }
    /**
     * Holds at most one listener; setOnDiancanTipActionListener replaces it.
     */
    private OnDiancanTipActionListener onDiancanTipActionListener;

    /**
     * The text is shown exactly as given; formatting the time is up to the caller.
     */
    public void setClockTime(String time){
        mTvClockTime.setText(time);
    }

    public void setClockWeek(String week){
        mTvClockDays.setText(week);
    }

    /**
     * Updates the shared flag but only this instance's toggle; other instances keep their drawn
     * state until they are refreshed.
     */
    public void open(){
        isOpen = true;
        mIvBtnOpen.setSelected(isOpen);
    }
    public void close(){
        isOpen = false;
        mIvBtnOpen.setSelected(isOpen);
    }

    public void setOnDiancanTipActionListener(OnDiancanTipActionListener onDiancanTipActionListener) {
        this.onDiancanTipActionListener = onDiancanTipActionListener;
    }

}
