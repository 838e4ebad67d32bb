/*
 * Checks the SmartChecker bridge module through the events it prints to standard output. setUp
 * builds an active context, creates and initialises the module, and only then redirects output, so
 * only what happens from that point on is captured. A scan starts from a map built from JSON, and
 * awaitEvents polls the captured text until the named event shows up, then parses each event line
 * into JSON for exact comparison.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** The SmartChecker module; its events as the host prints them. */
@RunWith(RobolectricTestRunner.class)
public class SmartCheckerModuleTest {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    /**
     * Read when the test instance is built, before setUp swaps the stream, so it holds the real
     * output to restore.
     */
    private final PrintStream mStdout = System.out;
    private SmartCheckerModule mModule;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setActive(true);
        mModule = new SmartCheckerModule(context);
        // Nothing listens there; a scan the checker cannot parse never reaches the server.
        mModule.init("http://127.0.0.1:1");
        System.setOut(new PrintStream(mOut, true));
    }

    @After
    public void tearDown() {
        System.setOut(mStdout);
    }

    @Test
    public void unsupportedProtocolEmitsOnParseWithTheMessage() throws Exception {
        mModule.startScan((ReadableMap) Arguments.fromJson(
                new JSONObject("{\"callbackKey\":\"k2\",\"protocol\":\"zigbee\",\"scanType\":2}")));

        List<JSONObject> events = awaitEvents("BROADCAST_SC_SCANNER_ON_PARSE");
        // get(0) requires the parse event to be the first event printed, with nothing emitted
        // before it.
        assertEquals("BROADCAST_SC_SCANNER_ON_PARSE {\"callbackKey\":\"k2\",\"message\":\"unsupported protocol: zigbee\"}",
                eventText(events.get(0)));
    }

    /** The printed events up to the first named last, waiting for it at most ten seconds. */
    private List<JSONObject> awaitEvents(String last) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The wait also ends at the deadline without failing; then the assertion fails, or get(0)
        // throws, if the event never came.
        while (!mOut.toString("UTF-8").contains("\"event\":\"" + last + "\"") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<JSONObject> events = new ArrayList<>();
        // Lines not starting with {"event" are skipped, so other printed output cannot break the
        // JSON parsing.
        for (String line : mOut.toString("UTF-8").split("\n")) {
            if (line.startsWith("{\"event\"")) {
                events.add(new JSONObject(line));
            }
        }
        return events;
    }

    private static String eventText(JSONObject event) throws Exception {
        // Event name, one space, then the data object as text, so the expected string depends on
        // the key order that data prints in.
        return event.getString("event") + " " + event.get("data");
    }
}
