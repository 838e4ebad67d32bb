package com.pelsavio.iotsmartchecker;

import android.util.Log;

/**
 * Log lines of the smart checker, written to the Android log.
 */
class Logger {
    static void LOGD(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void LOGI(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void LOGW(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void LOGE(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
