/*
 * Tests the "NativeContext" bridge module against Robolectric's application and system services.
 * It covers the exported constants, a device id taken from the Wi-Fi MAC, intents that open the
 * Wi-Fi and app-permission settings pages, and lookups of installed packages. It also covers
 * moving the task to the background with and without a current activity. Callback answers are
 * gathered in mResults in call order.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The "NativeContext" module: constants, device id, settings pages, installed packages. */
@RunWith(RobolectricTestRunner.class)
public class NativeContextModuleTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext mContext = new ReactApplicationContext(mApp);
    private final NativeContextModule mModule = new NativeContextModule(mContext);
    private final List<Object> mResults = new ArrayList<>();

    @Test
    public void constantsGiveTheSdkAndVersionNameDotVersionCode() {
        Map<String, Object> expected = new HashMap<>();
        // Both SDK_INT and OS_VERSION report 35, the API level these tests run at.
        expected.put("SDK_INT", 35);
        expected.put("OS_VERSION", 35);
        expected.put("APP_VERSION", "1.0.1");
        assertEquals(expected, mModule.getConstants());
    }

    @Test
    public void deviceIdIsTheWifiMacWithoutColons() {
        // The MAC is set on a shadow WifiInfo and installed as the Wi-Fi manager's connection
        // info, where the module reads it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("a4:5e:60:c2:19:0b");
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        mModule.getDeviceID(args -> mResults.add(args[0]));
        // The device id is the MAC with its colons removed.
        assertEquals(Arrays.asList("a45e60c2190b"), mResults);
    }

    @Test
    public void settingsPagesOpenAsNewTasks() {
        mModule.openSettingPage();
        Intent wifi = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
        // The flags equal exactly FLAG_ACTIVITY_NEW_TASK, which starting from an application
        // context needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, wifi.getFlags());
        mModule.openAppPermissionPage();
        Intent details = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The app-details page is addressed by a "package:" URI carrying this app's own package
        // name.
        assertEquals("package:com.pelsavio.homenetworksecurity", details.getDataString());
    }

    @Test
    public void installedPackagesAreFoundAndTheTaskMovesBack() {
        // The app's own package is installed; "com.example.missing" is not.
        mModule.isPackageInstalled("com.pelsavio.homenetworksecurity", args -> mResults.add(args[0]));
        mModule.isPackageInstalled("com.example.missing", args -> mResults.add(args[0]));
        // No current activity has been set yet, so this answers false.
        mModule.moveTaskToBack(args -> mResults.add(args[0]));
        Activity activity = Robolectric.setupActivity(Activity.class);
        mContext.setCurrentActivity(activity);
        mModule.moveTaskToBack(args -> mResults.add(args[0]));
        // Answers in order: installed, missing, no activity, then moved with an activity.
        assertEquals(Arrays.asList(true, false, false, true), mResults);
    }
}
