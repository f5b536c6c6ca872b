// A small stand-in for LRecyclerView's LRecyclerViewAdapter, written from this app's calls: the app
// only constructs it around its adapter, so it is the same wrapping adapter as HeaderViewAdapter.
package com.github.jdsjlzx.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.headerviewadapter.adapter.HeaderViewAdapter;

public class LRecyclerViewAdapter extends HeaderViewAdapter {

    public LRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        super(adapter);
    }
}
