/*
 * Reads and writes string and boolean values in the app-private SharedPreferences file "DIAMOND",
 * reopening it on every call. Each write uses commit(), which saves synchronously and returns
 * whether it succeeded.
 */
package com.pelsavio.homenetworksecurity.service;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorageService {
    private Context mContext;
    public LocalStorageService(Context context) {
        mContext = context;
    }
    public boolean saveToSharedPreference(String key, String value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("DIAMOND", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * A missing key yields an empty string, not null.
     */
    public String getFromSharedPreference(String key) {
        SharedPreferences prefs = mContext.getSharedPreferences("DIAMOND", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public boolean saveToSharedPreferenceBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("DIAMOND", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * A missing key reads as false.
     */
    public boolean getFromSharedPreferenceBoolean(String key) {
        return getFromSharedPreferenceBoolean(key, false);
    }

    public boolean getFromSharedPreferenceBoolean(String key, boolean defValue) {
        SharedPreferences prefs = mContext.getSharedPreferences("DIAMOND", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Wipes every key in the file, including the scheduler's SCHEDULED_NOTIFICATIONS entry.
     */
    public boolean clearSharedPreference() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("DIAMOND", Context.MODE_PRIVATE).edit();
        editor.clear();
        return editor.commit();
    }

    public boolean removeSharedPreference(String key) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("DIAMOND", Context.MODE_PRIVATE).edit();
        editor.remove(key);
        return editor.commit();
    }
}
