/*
 * A plain LinearLayout that logs its new height and forwards every size change to one optional
 * listener, so callers learn its laid-out width and height without measuring it themselves.
 */
package com.dorronor.waimai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class MyOrderDetailHeadLinearLayout extends LinearLayout {
    private static final String TAG = "OrderDetailHead";

    private OnSizeChangedListener onSizeChangedListener;

    public MyOrderDetailHeadLinearLayout(Context context) {
        super(context);
    }

    public MyOrderDetailHeadLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyOrderDetailHeadLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyOrderDetailHeadLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass call runs first, and the listener gets only the new size, not the old
        // one.
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged: height = " + h);
        // The first layout also counts as a change, from 0 x 0, so a listener set after that only
        // hears of later changes.
        if(onSizeChangedListener != null){
            onSizeChangedListener.onSizeChanged(w,h);
        }
    }

    public interface OnSizeChangedListener{
        void onSizeChanged(int width, int height);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        this.onSizeChangedListener = onSizeChangedListener;
    }
}
