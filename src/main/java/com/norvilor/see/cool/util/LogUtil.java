/*
 * Sends debug, warning and error messages to Android's log, all under one fixed tag.
 */
package com.norvilor.see.cool.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "SeeCool";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
