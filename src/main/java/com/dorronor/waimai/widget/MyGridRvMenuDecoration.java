/*
 * Uses the same margin trick as MyGridRvDecoration but with left spacing only. Each item gets
 * space on its left and the RecyclerView gets a right margin of space, so items are evenly gapped
 * across a row and no vertical gap is added.
 */
package com.dorronor.waimai.widget;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MyGridRvMenuDecoration extends RecyclerView.ItemDecoration {
    int space;
    View parentView;

    public MyGridRvMenuDecoration(int space, View v){
        this.space = space;
        parentView = v;
        setRecyclerViewRightMargin(parentView);
    }

    private void setRecyclerViewRightMargin(View v){
        // Casts to LinearLayout.LayoutParams, so the RecyclerView must be a child of a
        // LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
        params.rightMargin = space;
        v.setLayoutParams(params);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = space;
    }
}
