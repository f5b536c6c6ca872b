// A small stand-in for springview's DensityUtil, written from this app's calls: dip2px only.
package com.liaoinstan.springview.utils;

import android.content.Context;

public class DensityUtil {

    /** Converts dp to whole pixels for the screen's density, rounded. */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
