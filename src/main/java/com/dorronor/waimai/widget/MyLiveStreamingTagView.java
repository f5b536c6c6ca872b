/*
 * Streaming badge inflated from live_streaming_tagview. Its text and colour come from the tagText
 * and tagTextColor attributes at construction, and the tag image's animation-list background
 * starts at once. setDescText can later replace the text.
 */
package com.dorronor.waimai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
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

public class MyLiveStreamingTagView extends LinearLayout {

    private View mView;
    private TextView mTvDesc;
    private ImageView mTagImg;

    public MyLiveStreamingTagView(@NotNull Context context) {
        super(context);
        init(context, null);
    }

    public MyLiveStreamingTagView(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyLiveStreamingTagView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public MyLiveStreamingTagView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        mView = LayoutInflater.from(context).inflate(R.layout.live_streaming_tagview, this, false);
        mTvDesc = mView.findViewById(R.id.tv_desc);
        mTagImg = mView.findViewById(R.id.tag_img);

        // With null attrs, as from the one-argument constructor, the text shows empty and the
        // colour is white.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyLiveStreamingTagView);
        // The text is null when unset, and the colour defaults to white.
        String desc = typedArray.getString(R.styleable.MyLiveStreamingTagView_tagText);
        int descColor = typedArray.getColor(R.styleable.MyLiveStreamingTagView_tagTextColor, Color.WHITE);
        mTvDesc.setText(desc);
        mTvDesc.setTextColor(descColor);
        // Recycled after both reads, since a recycled TypedArray must not be read again.
        typedArray.recycle();

        addView(mView);

        // The cast requires the background to be an AnimationDrawable or null; start() is skipped
        // when there is none.
        AnimationDrawable animationDrawable = (AnimationDrawable) mTagImg.getBackground();
        if(animationDrawable != null){
            animationDrawable.start();
        }
    }

    /**
     * Replaces the text only; the colour read at inflation stays.
     */
    public void setDescText(String desc){
        mTvDesc.setText(desc);
    }
}
