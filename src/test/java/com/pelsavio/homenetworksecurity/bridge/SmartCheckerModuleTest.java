package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The SmartChecker module against a checker server on 127.0.0.1; its events as the host prints them. */
@RunWith(RobolectricTestRunner.class)
public class SmartCheckerModuleTest {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private final PrintStream mStdout = System.out;
    private final List<String> mPaths = Collections.synchronizedList(new ArrayList<>());
    private HttpServer mServer;
    private SmartCheckerModule mModule;

    @Before
    public void setUp() throws Exception {
        // Feedback is taken; the update check finds the installed scripts the newest.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mPaths.add(path);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(path.equals("/api/v1/update/check") ? 204 : 200, -1);
            exchange.close();
        });
        mServer.start();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setActive(true);
        mModule = new SmartCheckerModule(context);
        mModule.init("http://127.0.0.1:" + mServer.getAddress().getPort());
        System.setOut(new PrintStream(mOut, true));
    }

    @After
    public void tearDown() {
        System.setOut(mStdout);
        mServer.stop(0);
    }

    @Test
    public void bluetoothScanEmitsStartedOnScanAndFinishedWithTheResult() throws Exception {
        mModule.startScan((ReadableMap) Arguments.fromJson(new JSONObject("{\"callbackKey\":\"k1\","
                + "\"protocol\":\"bluetooth\",\"scanType\":2,\"mac\":{\"bluetooth\":\"AA:BB:CC:DD:EE:FF\"},\"deviceEnv\":\"home\"}")));

        List<JSONObject> events = awaitEvents("BROADCAST_SC_SCANNER_ON_FINISHED");
        assertEquals("BROADCAST_SC_SCANNER_STARTED {\"callbackKey\":\"k1\"}", eventText(events.get(0)));
        assertEquals("BROADCAST_SC_SCANNER_ON_SCAN {\"callbackKey\":\"k1\"}", eventText(events.get(1)));
        JSONObject finished = events.get(2).getJSONObject("data");
        assertEquals("k1", finished.getString("callbackKey"));
        JSONObject feedback = new JSONObject(finished.getString("sc_vulnerability"))
                .getJSONArray("feedbacks").getJSONObject(0);
        assertEquals("home", feedback.getString("device_env"));
        assertEquals(64, feedback.getString("mac").length());
        assertTrue(mPaths.contains("/api/v1/report/feedback/native"));
    }

    @Test
    public void unsupportedProtocolEmitsOnParseWithTheMessage() throws Exception {
        mModule.startScan((ReadableMap) Arguments.fromJson(
                new JSONObject("{\"callbackKey\":\"k2\",\"protocol\":\"zigbee\",\"scanType\":2}")));

        List<JSONObject> events = awaitEvents("BROADCAST_SC_SCANNER_ON_PARSE");
        assertEquals("BROADCAST_SC_SCANNER_ON_PARSE {\"callbackKey\":\"k2\",\"message\":\"unsupported protocol: zigbee\"}",
                eventText(events.get(0)));
    }

    @Test
    public void updateCallsBackWithTheCheckersCode() throws Exception {
        BlockingQueue<Object> codes = new LinkedBlockingQueue<>();
        mModule.update(args -> codes.add(args[0]));
        assertEquals(10001, codes.poll(10, TimeUnit.SECONDS));
        assertEquals("[/api/v1/update/check]", mPaths.toString());
    }

    /** The printed events up to the first named last, waiting for it at most ten seconds. */
    private List<JSONObject> awaitEvents(String last) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!mOut.toString("UTF-8").contains("\"event\":\"" + last + "\"") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<JSONObject> events = new ArrayList<>();
        for (String line : mOut.toString("UTF-8").split("\n")) {
            if (line.startsWith("{\"event\"")) {
                events.add(new JSONObject(line));
            }
        }
        return events;
    }

    private static String eventText(JSONObject event) throws Exception {
        return event.getString("event") + " " + event.get("data");
    }
}
