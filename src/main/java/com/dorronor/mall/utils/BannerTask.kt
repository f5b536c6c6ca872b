/*
 * Each run reads the first fully visible banner position, shades the dot for that position modulo
 * the dot count, smooth-scrolls one item ahead and reposts itself on the same handler. The list
 * and dots are held weakly, so once the list is collected the task stops reposting.
 */
package com.dorronor.mall.utils

import android.graphics.Color
import android.os.Handler
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

/**
 * Auto-scrolls a banner list one item every 4 seconds and highlights the matching dot.
 */
class BannerTask(
    recyclerView: RecyclerView,
    private val handler: Handler,
    llDots: LinearLayout
): Runnable{
    val reference = WeakReference(recyclerView)
    val llDotsRef = WeakReference(llDots)
    override fun run() {
        reference.get()?.let {
            // The cast throws if the list has no LinearLayoutManager.
            val layoutManager = it.layoutManager as LinearLayoutManager
            // This is -1 when no item is fully visible, such as mid-scroll.
            var firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()
            val ll = llDotsRef.get()
            // Item 7 with 3 dots highlights dot 1; with no dots there is nothing to highlight.
            ll?.takeIf { it.childCount > 0 }?.let { llDots ->
                val currentItem = firstVisibleItem % llDots.childCount
                // A position of -1 gives -1 here, so every dot is drawn light.
                for (index in 0 until llDots.childCount){
                    if (index==currentItem){
                        llDots.getChildAt(index).setBackgroundColor(Color.parseColor("#999999"))
                    }else{
                        llDots.getChildAt(index).setBackgroundColor(Color.parseColor("#eeeeee"))
                    }
                }
            }
            // On -1 the scroll is skipped, but the task still reposts and retries 4 seconds later.
            if (firstVisibleItem >= 0) {
                firstVisibleItem++
                it.smoothScrollToPosition(firstVisibleItem)
            }
            handler.postDelayed(this, 4000)
        }
    }

}
