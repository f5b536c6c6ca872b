/*
 * Live-list badge inflated from live_list_tagview that shows exactly one of three status views,
 * according to currentStatus: the living row, the not-started label or the replay label. It also
 * has a separate description label whose text and visibility callers set. The status starts as
 * LIVING and changes through setCurrentStatus, which redraws at once. Any animation-list
 * background on the tag image starts playing when the view is built.
 */
package com.dorronor.waimai.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorronor.waimai.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MyLiveListTagView extends LinearLayout {

    private View mView;
    private TextView mTvDesc;
    private ImageView mTagImg;
    private LinearLayout mLlLiving;
    private TextView mTvWellLive;
    private TextView mTvReplay;
    /**
     * The default state, applied by init before any caller can set one.
     */
    private TagStatus currentStatus = TagStatus.LIVING;
    private TextView mTvTagDesc;

    public MyLiveListTagView(@NotNull Context context) {
        super(context);
        init(context, null);
    }

    public MyLiveListTagView(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyLiveListTagView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public MyLiveListTagView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        mView = LayoutInflater.from(context).inflate(R.layout.live_list_tagview, this, false);
        mTvDesc = mView.findViewById(R.id.tv_desc);
        mTagImg = mView.findViewById(R.id.tag_img);
        mLlLiving = mView.findViewById(R.id.ll_living);
        mTvWellLive = mView.findViewById(R.id.tv_well_live);
        mTvReplay = mView.findViewById(R.id.tv_live_replay);
        mTvTagDesc = mView.findViewById(R.id.tv_tagdesc);

        addView(mView);

        // The background must be an AnimationDrawable or absent; any other drawable type makes
        // this cast throw.
        AnimationDrawable animationDrawable = (AnimationDrawable) mTagImg.getBackground();
        if(animationDrawable != null){
            animationDrawable.start();
        }

        // Runs after all the views are looked up, since the switch touches three of them.
        initStatus();
    }

    /**
     * Each case sets all three views so the previous state's view is hidden; a new enum value
     * needs its own case, or no visibility changes for it.
     */
    private void initStatus() {
        switch (currentStatus){
            case LIVING:
                mLlLiving.setVisibility(VISIBLE);
                mTvWellLive.setVisibility(GONE);
                mTvReplay.setVisibility(GONE);
                break;
            case NOSTART:
                mTvWellLive.setVisibility(VISIBLE);
                mLlLiving.setVisibility(GONE);
                mTvReplay.setVisibility(GONE);
                break;
            case REPLAY:
                mTvReplay.setVisibility(VISIBLE);
                mTvWellLive.setVisibility(GONE);
                mLlLiving.setVisibility(GONE);
                break;
        }
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setDescTextVisibility(int visibility){
        mTvTagDesc.setVisibility(visibility);
    }

    public void setDescText(String desc){
        mTvTagDesc.setText(desc);
    }

    public void setCurrentStatus(TagStatus status){
        // A null status is ignored, and the current state stays on screen.
        if(status != null){
            currentStatus = status;
            initStatus();
        }
    }

    public enum TagStatus{
        LIVING,
        NOSTART,
        REPLAY
    }
}
