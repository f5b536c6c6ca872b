/*
 * Adds mSpace below every item, the last one included, so rows are separated by a fixed gap.
 */
package com.dorronor.waimai.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class LivelistItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpace;

    public LivelistItemDecoration(int space, RecyclerView recyclerView) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The other edges keep what the superclass set, which is zero for a plain ItemDecoration.
        outRect.bottom = mSpace;
    }

}
