/*
 * Puts the Robolectric device on the Wi-Fi given by system properties, with defaults for any left
 * out, then applies the AndroidParts set-up before MainActivity is built, so the app sees all of
 * it from its first call. The loop advances the main looper by 50 ms of clock, runs queued job
 * work, prints each newly active notification, and sleeps 50 ms of real time, until the React host
 * reports the bundle done. The activity is then paused, stopped and destroyed. The shadows in
 * @Config replace Robolectric's job scheduler, ExifInterface descriptor check and NsdManager for
 * this run.
 */
package com.pelsavio.homenetworksecurity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.service.notification.StatusBarNotification;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app (not a test): mvn -q test -Dtest=Start -Dreact.bundle=FILE [-Dwifi.ip=...
 * -Dwifi.netmask=... -Dwifi.gateway=... -Dwifi.ssid=... -Dwifi.bssid=...]. The device is on that
 * Wi-Fi, with the parts of Android in AndroidParts; MainActivity starts, and the main looper runs in
 * step with the clock until the React host has run the bundle. Queued job work runs meanwhile, and
 * each notification posted is printed as a JSON line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidParts.ShadowJobQueue.class, AndroidParts.ShadowExifInterfaceWithoutDup.class,
        ShadowNsdManagerOverJmdns.class})
public class Start {

    @Test
    public void start() throws Exception {
        joinWifi(System.getProperty("wifi.ip", "127.0.0.1"),
                System.getProperty("wifi.netmask", "255.255.255.255"),
                System.getProperty("wifi.gateway", "127.0.0.1"),
                System.getProperty("wifi.ssid", "HomeLAN"),
                System.getProperty("wifi.bssid", "02:00:00:00:00:00"));
        Context context = RuntimeEnvironment.getApplication();
        // Done before buildActivity, so the signature, camera and http.agent are in place when the
        // activity is created.
        AndroidParts.signApp(context);
        AndroidParts.addBackCamera();
        AndroidParts.setHttpAgent();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager manager = controller.get().getReactInstanceManager();
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications already printed; each posted object is printed once however many passes
        // still see it active.
        Set<Notification> printed = new HashSet<>();
        while (!manager.isBundleDone()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Runs between looper passes, so work enqueued during a pass runs before the next one.
            AndroidParts.runJobs();
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                Notification notification = posted.getNotification();
                if (printed.add(notification)) {
                    Arguments.printLine("notification", new JSONObject().put("id", posted.getId())
                            .put("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                            .put("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
                }
            }
            // Real time for threads outside the main looper, such as the NSD callback thread,
            // between passes.
            Thread.sleep(50);
        }
        // Takes the activity through the rest of its lifecycle in Android's order once the bundle
        // is done.
        controller.pause().stop().destroy();
    }

    private static void joinWifi(String ip, String netmask, String gateway, String ssid, String bssid)
            throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // COMPLETED marks the Wi-Fi association as finished, as on a connected phone.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds addresses as ints in the byte order toInt produces.
        dhcp.ipAddress = toInt(ip);
        dhcp.netmask = toInt(netmask);
        dhcp.gateway = toInt(gateway);
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected Wi-Fi network, matching the WifiInfo and DhcpInfo set
        // above.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Android's order: the first byte of the address is the lowest of the int. */
    private static int toInt(String address) throws Exception {
        byte[] bytes = InetAddress.getByName(address).getAddress();
        // Masking with 0xFF stops sign extension: the byte for 192 is -64 and would otherwise set
        // every high bit.
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16
                | (bytes[3] & 0xFF) << 24;
    }
}
