/*
 * Loads the MAC prefix-to-vendor table from an app asset. The constructor opens the asset reader,
 * getMacVendor reads it to the end into the caller's map, and close releases it. Because the
 * reader is used up after one pass, a second getMacVendor call adds nothing, so load once and then
 * close.
 */
package com.pelsavio.diamondring.devicescan.engine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the mac-vendor asset: one "PREFIX,Vendor" line per IEEE OUI, PREFIX being the first
 * three octets in hex without separators.
 */
class MacDBUtil {
    private static final String TAG = "MacDBUtil";
    private static final String DB_ASSET = "oui.txt";
    private BufferedReader mReader;

    MacDBUtil(Context context) {
        try {
            mReader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(DB_ASSET), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.e(TAG, "can not open " + DB_ASSET + ":" + e.toString());
        }
    }

    /** Puts each prefix (upper case) with its vendor into macVendors. */
    void getMacVendor(Map<String, String> macVendors) {
        // mReader is null when the asset could not be opened; the map is then left untouched.
        if (mReader == null) {
            return;
        }
        try {
            String line;
            while ((line = mReader.readLine()) != null) {
                int comma = line.indexOf(',');
                // Accepts only a comma at index 6, after exactly six prefix characters, so headers
                // and malformed lines are skipped. For example, "abcdef, Some Vendor" stores
                // ABCDEF with "Some Vendor". A repeated prefix keeps the last vendor read.
                if (comma == 6) {
                    macVendors.put(line.substring(0, comma).toUpperCase(Locale.US), line.substring(comma + 1).trim());
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "read failed:" + e.toString());
        }
    }

    void close() {
        try {
            if (mReader != null) {
                mReader.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "close failed:" + e.toString());
        }
    }
}
