package com.dorronor.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts with the application's context, which App hands in at start.
 */
public class ToastUtil {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void show(String text) {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }
}
