/*
 * Puts mSpace to the left of every item and pulls the RecyclerView left by the same amount, so the
 * first item's gap is cancelled and that item lines up with the container edge.
 */
package com.dorronor.waimai.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class LiveGoodsItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpace;

    public LiveGoodsItemDecoration(int space, RecyclerView recyclerView) {
        this.mSpace = space;
        // This cast needs the RecyclerView to sit in a LinearLayout, and setMargins also zeroes
        // its top, right and bottom margins.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        layoutParams.setMargins(-mSpace,0,0,0);
        recyclerView.setLayoutParams(layoutParams);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = mSpace;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);

    }
}
