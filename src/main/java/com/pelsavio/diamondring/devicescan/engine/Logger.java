package com.pelsavio.diamondring.devicescan.engine;

import android.util.Log;

/**
 * Log wrapper of the scan engine. Debug lines are written only while debug mode is on.
 */
class Logger {
    private static volatile boolean sDebug = false;

    static void setLog(boolean isOpen) {
        sDebug = isOpen;
    }

    static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
