/*
 * Spaces grid cells by giving every item space on its top and left edges, and giving the
 * RecyclerView a right margin of space so the last column also ends with a gap. With 12 px, each
 * cell sits 12 px below and to the right of its neighbour or the list edge.
 */
package com.dorronor.waimai.widget;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MyGridRvDecoration extends RecyclerView.ItemDecoration {
    int space;
    View parentView;

    public MyGridRvDecoration(int space, View v){
        this.space = space;
        parentView = v;
        setRecyclerViewRightMargin(parentView);
    }

    private void setRecyclerViewRightMargin(View v){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
        params.rightMargin = space;
        v.setLayoutParams(params);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.top = outRect.left = space;
    }
}
