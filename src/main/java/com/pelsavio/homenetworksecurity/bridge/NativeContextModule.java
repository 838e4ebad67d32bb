/*
 * Gives React Native JavaScript, under the name NativeContext, device and app facts and a few
 * system actions. Build and version values are fixed once as constants, while the device ID and
 * installed-package checks answer through callbacks. The settings pages are started from the
 * application context with NEW_TASK, and moveTaskToBack works on the current Activity instead.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class NativeContextModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NativeContext";
    private ReactApplicationContext mContext;
    public NativeContextModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // SDK_INT and OS_VERSION carry the same API level number.
        constants.put("SDK_INT", android.os.Build.VERSION.SDK_INT);

        PackageManager packageManager = mContext.getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            // Version name and code are joined with a dot, so name 1.4 and code 12 give 1.4.12. If
            // the lookup fails, APP_VERSION stays empty.
            versionName = info.versionName + "." + info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        constants.put("APP_VERSION", versionName);
        constants.put("OS_VERSION", Build.VERSION.SDK_INT);
        return constants;
    }

    @ReactMethod
    public void openSettingPage() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    @ReactMethod
    public void getDeviceID(Callback callback) {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // The WifiInfo address is the fallback ID, used when wlan0 is missing or gives no
            // 6-byte address.
            String deviceID = wm.getConnectionInfo().getMacAddress();
            try {
                // From Android 6 WifiInfo gives every app the placeholder 02:00:00:00:00:00; the
                // Wi-Fi interface still has the address where the platform lets apps read it.
                NetworkInterface wlan = NetworkInterface.getByName("wlan0");
                byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
                if (mac != null && mac.length == 6) {
                    // Each byte becomes two lowercase hex digits, giving 12 characters with no
                    // separators.
                    deviceID = String.format("%02x%02x%02x%02x%02x%02x", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
            if (deviceID != null) {
                // Stripping colons makes the fallback match the wlan0 format, so aa:bb:cc:dd:ee:ff
                // becomes aabbccddeeff.
                deviceID = deviceID.replace(":", "");
            }



            // The callback receives null if WifiInfo had no address and wlan0 gave none.
            callback.invoke(deviceID);
    }

    @ReactMethod
    public void moveTaskToBack(Callback callback) {
        Activity currentActivity = this.getCurrentActivity();
        // The result is false when no Activity is attached. Passing true sends the task back even
        // if this activity is not its root, and the callback may be omitted.
        boolean result = currentActivity != null && currentActivity.moveTaskToBack(true);
        if(callback != null) {
            callback.invoke(result);
        }
    }

    @ReactMethod
    public void openAppPermissionPage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        mContext.startActivity(intent);
    }

    @ReactMethod
    public void isPackageInstalled(String packagename, Callback callback) {
        ReactContext reactContext = getReactApplicationContext();
        PackageManager pm = reactContext.getPackageManager();

        try {
            // Any exception, not only a missing package, is reported as false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            callback.invoke(true);
        }
        catch (Exception e) {
            callback.invoke(false);
        }
    }
}
