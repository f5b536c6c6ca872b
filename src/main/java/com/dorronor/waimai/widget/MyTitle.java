/*
 * Builds a reusable title bar from my_title_view. The centre text comes from the layout's
 * android:text at construction and from setTitle later. The back view closes whatever Activity the
 * view's context leads to, through finishHost, which WebViewMenuTitle uses too. The right view's
 * text, visibility and click handler are all set by the screen that holds the bar.
 */
package com.dorronor.waimai.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorronor.waimai.R;

/**
 * Title bar: a back button that closes the host activity, a centred title (android:text in the
 * layout, or setTitle) and a right button that is hidden until a screen shows it.
 */
public class MyTitle extends FrameLayout {

    private TextView mTvBack;
    private TextView mTvTitle;
    private TextView mTvRight;

    /**
     * Every constructor runs init, so a title built in code and one inflated from XML get the same
     * children and back handling.
     */
    public MyTitle(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public MyTitle(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyTitle(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.my_title_view, this, true);
        mTvBack = findViewById(R.id.tv_title_back);
        mTvTitle = findViewById(R.id.tv_title_text);
        mTvRight = findViewById(R.id.tv_title_right);

        // A one-attribute array, so index 0 is android:text. When the attribute is absent, getText
        // gives null and the title starts blank. recycle returns the array to the framework and
        // must come after the read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mTvTitle.setText(typedArray.getText(0));
        typedArray.recycle();

        mTvBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishHost(getContext());
            }
        });
    }

    /** Closes the activity that a view's context stands for. */
    static void finishHost(Context context) {
        // Unwraps ContextWrapper layers, such as a theme wrapper, until an Activity turns up. If
        // the chain ends at a context that is neither, for example the application, nothing is
        // finished.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public void setChangTitleHideBack() {
        mTvBack.setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    /**
     * Takes the View visibility constants VISIBLE, INVISIBLE or GONE.
     */
    public void setRightTitleVisiblity(int visibility) {
        mTvRight.setVisibility(visibility);
    }

    public void setRightTitleText(String text) {
        mTvRight.setText(text);
    }

    public void setRightTitleListener(OnClickListener listener) {
        mTvRight.setOnClickListener(listener);
    }
}
