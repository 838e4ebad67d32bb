/*
 * Runs MainActivity under Robolectric against a bundle file of JSON lines and checks the JSON
 * lines that appear on System.out. Each test goes through start, which writes the lines to a
 * temporary file, points the react.bundle property at it, builds the activity and idles the main
 * looper until the React host reports the bundle done. captureOutput swaps System.out for a buffer
 * before each test, and restoreOutput puts it back and clears react.bundle afterwards, so neither
 * output nor the bundle path carries into the next test. Assertions search the captured text for
 * exact JSON fragments.
 */
package com.pelsavio.homenetworksecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** MainActivity as the app's start: the React host it builds, its permission ask, network callback and click slot. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The module names the first test writes a constants line for, and then expects to find echoed
     * on the captured output.
     */
    private static final List<String> MODULES = Arrays.asList("NativeContext", "LocalStorageService",
            "LogHelper", "PushNotification", "NetworkManager", "MailManager", "UBMTracking", "HttpClient",
            "ImageHelper", "RemoteConfigManager", "CrashlyticsManager", "DiamondRingManager", "SmartChecker",
            "SSOManager");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Collects everything printed during one test; each test's assertions read it through
     * toString.
     */
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private PrintStream mStdout;

    @Before
    public void captureOutput() {
        // Kept so restoreOutput can put the real stream back after the test.
        mStdout = System.out;
        System.setOut(new PrintStream(mOut, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(mStdout);
        // Cleared so a later test or class never reads this test's bundle path.
        System.clearProperty("react.bundle");
    }

    private MainActivity start(Intent intent, List<String> bundleLines) throws Exception {
        // The TemporaryFolder rule deletes this file after the test.
        File bundle = mFolder.newFile();
        Files.write(bundle.toPath(), bundleLines);
        System.setProperty("react.bundle", bundle.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Each pass advances the main looper by 100 ms of clock; if the host never reports the
        // bundle done, this loop does not end.
        while (!activity.getReactInstanceManager().isBundleDone()) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return activity;
    }

    @Test
    public void hostMakesEveryModuleAndViewManagerAndHandsOnTheLaunchNotification() throws Exception {
        // One constants line per module, in MODULES order, followed by two view lines.
        List<String> lines = new ArrayList<>();
        for (String module : MODULES) {
            lines.add("{\"constants\":\"" + module + "\"}");
        }
        lines.add("{\"view\":\"NativeImage\"}");
        lines.add("{\"view\":\"QRCodeScanner\"}");
        // The launch intent carries these extras under LAUNCH_KEY_NOTIFICATION_EXTRAS, as a
        // notification click would.
        Bundle clicked = new Bundle();
        clicked.putString("type", "5");
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("LAUNCH_KEY_NOTIFICATION_EXTRAS", clicked), lines);

        String out = mOut.toString();
        for (String module : MODULES) {
            assertTrue(module, out.contains("{\"constants\":\"" + module + "\""));
        }
        // The test expects each view line to come back with the tag shown here, 2 for NativeImage
        // and 4 for QRCodeScanner.
        assertTrue(out.contains("{\"view\":\"NativeImage\",\"tag\":2}"));
        assertTrue(out.contains("{\"view\":\"QRCodeScanner\",\"tag\":4}"));
        // The launch extras must reach PushNotification's constants as initialNotification,
        // holding the extras as a JSON string, so {"type":"5"} appears escaped inside the outer
        // object.
        assertTrue(out.contains("{\"constants\":\"PushNotification\",\"data\":{\"initialNotification\":\"{\\\"type\\\":\\\"5\\\"}\"}}"));
    }

    @Test
    public void networkChangeReachesNetworkManagerAsAReachabilityEvent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No intent and an empty bundle: only the host's own start-up matters here.
        start(null, new ArrayList<String>());
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every callback the app registered is told that a network with id 1 became available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        ShadowLooper.idleMainLooper();
        // The reachability line is not assumed to be printed once the looper is idle; this waits
        // for it up to 100 times 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && !mOut.toString().contains("reachability"); i++) {
            Thread.sleep(50);
        }
        // Robolectric's device is on a connected mobile network.
        assertTrue(mOut.toString().contains("{\"event\":\"reachability\",\"data\":{\"result\":1}}"));
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhileNotGranted() throws Exception {
        MainActivity activity = start(null, new ArrayList<String>());
        // Without the permission granted, the ask must request exactly POST_NOTIFICATIONS and
        // nothing else.
        activity.askNotificationPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // The grant is made on the application before a second activity is started, so that
        // activity sees it from the start and records no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity granted = start(null, new ArrayList<String>());
        granted.askNotificationPermission();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void notificationClickReachesJsAfterTheHostIsDestroyedAndResumed() throws Exception {
        MainActivity activity = start(null, new ArrayList<String>());
        // Destroying and resuming the host first checks that a click delivered afterwards still
        // reaches JS.
        activity.getReactInstanceManager().onHostDestroy();
        activity.getReactInstanceManager().onHostResume(activity);
        Bundle clicked = new Bundle();
        clicked.putString("type", "5");
        // The click arrives as a new intent with the click action and the same extras key as a
        // launch; the event's data is the extras as a JSON string.
        activity.onNewIntent(new Intent("com.pelsavio.homenetworksecurity.ACTION_NOTIFICATION_CLICKED")
                .putExtra("LAUNCH_KEY_NOTIFICATION_EXTRAS", clicked));
        assertTrue(mOut.toString().contains("{\"event\":\"remoteNotificationReceived\",\"data\":\"{\\\"type\\\":\\\"5\\\"}\"}"));
    }
}
