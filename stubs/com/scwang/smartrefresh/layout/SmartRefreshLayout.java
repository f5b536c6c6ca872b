// A small stand-in for SmartRefreshLayout 1.x, written from this app's calls. It holds a scrollable
// child: a pull down while the child is at its top runs the refresh listener, a pull up while it is
// at its bottom runs the load-more listener, and autoRefresh() runs the refresh listener at once.
// finishRefresh()/finishLoadMore() end those states so the next pull is taken.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.core.view.ScrollingView;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout {

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private boolean loading;
    private boolean dragging;
    private float downY;
    private final int touchSlop;
    /** How far a pull must go, in pixels, to start a refresh or a load. */
    private final int triggerDistance;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /** Starts a refresh as if the user had pulled: the refresh listener runs now. */
    public boolean autoRefresh() {
        if (refreshListener == null) {
            return false;
        }
        refreshing = true;
        loading = false;
        refreshListener.onRefresh(this);
        return true;
    }

    public void finishRefresh() {
        refreshing = false;
    }

    public void finishLoadMore() {
        loading = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            dragging = canPull(ev.getY() - downY);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContent();
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = canPull(dy);
                }
                if (dragging && content != null) {
                    content.setTranslationY(dy / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (content != null) {
                    content.setTranslationY(0);
                }
                if (dragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    release(dy);
                }
                dragging = false;
                break;
        }
        return true;
    }

    private boolean canPull(float dy) {
        if (refreshing || loading) {
            return false;
        }
        View content = getContent();
        if (dy > touchSlop) {
            return refreshListener != null && (content == null || !content.canScrollVertically(-1));
        }
        if (dy < -touchSlop) {
            return loadMoreListener != null && (content == null || !content.canScrollVertically(1));
        }
        return false;
    }

    private void release(float dy) {
        if (dy >= triggerDistance && refreshListener != null) {
            refreshing = true;
            refreshListener.onRefresh(this);
        } else if (dy <= -triggerDistance && loadMoreListener != null) {
            loading = true;
            loadMoreListener.onLoadMore(this);
        }
    }

    /** The scrollable child whose edges decide whether a pull refreshes or loads more. */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ScrollingView || child instanceof AbsListView || child instanceof ScrollView) {
                return child;
            }
        }
        return getChildCount() > 0 ? getChildAt(0) : null;
    }
}
