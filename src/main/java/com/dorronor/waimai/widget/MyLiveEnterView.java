/*
 * Inflates live_enter_view as this layout's single child and sets its tag image from the
 * liveEnterIcon attribute once, at construction. Afterwards only the description text can be
 * changed, through setDescText; there is no setter for the image here.
 */
package com.dorronor.waimai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dorronor.waimai.R;

import org.jetbrains.annotations.NotNull;

public class MyLiveEnterView extends LinearLayout {

    private View mView;
    private TextView mTvDesc;
    private ImageView mTagImg;

    public MyLiveEnterView(@NotNull Context context) {
        super(context);
        init(context, null);
    }

    public MyLiveEnterView(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyLiveEnterView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public MyLiveEnterView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        // Inflating with attachToRoot false and then calling addView below keeps the layout root's
        // params relative to this LinearLayout.
        mView = LayoutInflater.from(context).inflate(R.layout.live_enter_view, this, false);
        mTvDesc = mView.findViewById(R.id.tv_desc);
        mTagImg = mView.findViewById(R.id.tag_img);

        // With the one-argument constructor attrs is null, so only the default icon applies.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyLiveEnterView);
        // The icon falls back to icon_live_enter when unset.
        int imgResId = typedArray.getResourceId(R.styleable.MyLiveEnterView_liveEnterIcon, R.mipmap.icon_live_enter);
        mTagImg.setImageResource(imgResId);
        typedArray.recycle();

        addView(mView);
    }

    /**
     * Changes only the tv_desc text; the icon stays as it was set at inflation.
     */
    public void setDescText(String desc){
        mTvDesc.setText(desc);
    }
}
