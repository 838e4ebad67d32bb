/*
 * Robolectric tests for the Crashlytics and Remote Config bridge modules, each called the way the
 * bridge calls it. The first test turns JS stack frames into a recorded exception and checks that
 * exception's message and stack. The second reads the config twice: once with no fetched values,
 * giving the defaults, and once after values are loaded from a JSON file named by the
 * "remoteconfig.fetch" system property.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** CrashlyticsManager and RemoteConfigManager, called as the bridge calls them. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseModulesTest {

    @Test
    public void jsFramesBecomeTheRecordedExceptionsStack() throws Exception {
        CrashlyticsManagerModule module = new CrashlyticsManagerModule(
                new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // Two frames: one complete, one with only a file name, to exercise the fallbacks for a
        // missing function name and line number.
        ReadableArray frames = (ReadableArray) Arguments.fromJson(new JSONArray(
                "[{\"functionName\":\"render\",\"fileName\":\"App.js\",\"lineNumber\":12},{\"fileName\":\"index.js\"}]"));
        module.recordCustomExceptionName("TypeError", "x is undefined", frames);

        // Only the last recorded exception is checked, so exceptions recorded earlier in the run
        // do not matter.
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions();
        Throwable exception = recorded.get(recorded.size() - 1);
        // The exception message is the error name and the JS message joined by a newline.
        assertEquals("TypeError\nx is undefined", exception.getMessage());
        StackTraceElement[] stack = exception.getStackTrace();
        assertEquals(2, stack.length);
        assertEquals("render", stack[0].getMethodName());
        assertEquals("App.js", stack[0].getFileName());
        assertEquals(12, stack[0].getLineNumber());
        // A frame with no function name gets "Unknown Function", and a missing line number becomes
        // -1.
        assertEquals("Unknown Function", stack[1].getMethodName());
        assertEquals(-1, stack[1].getLineNumber());
    }

    @Test
    public void remoteConfigGivesDefaultsThenFetchedObjectValuesOnly() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Remote Config needs an initialized FirebaseApp before a module can be built.
        FirebaseApp.initializeApp(context);
        String[] config = new String[1];

        // Cleared so this first module finds nothing fetched and answers only its defaults.
        System.clearProperty("remoteconfig.fetch");
        // The config string is the second callback argument.
        new RemoteConfigModule(context).getRemoteConfig((args) -> config[0] = (String) args[1]);
        assertEquals("{\"app_settings\":{}}", config[0]);

        File fetched = File.createTempFile("remoteconfig", ".json");
        Files.write(fetched.toPath(),
                "{\"app_settings\":\"{\\\"scan\\\":true}\",\"banner\":\"plain text\"}".getBytes("UTF-8"));
        System.setProperty("remoteconfig.fetch", fetched.getPath());
        try {
            RemoteConfigModule module = new RemoteConfigModule(context);
            // Idling the main looper lets the fetch started by the constructor finish before the
            // config is read.
            shadowOf(Looper.getMainLooper()).idle();
            module.getRemoteConfig((args) -> config[0] = (String) args[1]);
        } finally {
            // Cleared in finally so a failure here cannot leak the fetched file into other tests.
            System.clearProperty("remoteconfig.fetch");
        }
        // app_settings is parsed into a nested object and banner is left out, so only values that
        // parse as JSON objects are kept.
        assertEquals("{\"app_settings\":{\"scan\":true}}", config[0]);
    }
}
