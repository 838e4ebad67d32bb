/*
 * Tests HttpClient through HttpClientModule.httpRequest against an in-process HttpServer on
 * 127.0.0.1. Each test calls the request helper, which builds the bridge's request map and returns
 * whichever callback answered, prefixed "success " or "error ". The tests cover a 200 answer,
 * server errors with and without a body, a refused connection and a server that never answers. The
 * server uses a port picked by the OS and is stopped after every test.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.pelsavio.homenetworksecurity.AndroidParts;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** HttpClient, called through HttpClientModule as the bridge calls it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientModuleTest {
    private HttpServer mServer;
    private String mBase;
    private HttpClientModule mModule;

    @Before
    public void setUp() throws Exception {
        // "/echo" answers the method, user agent and body; "/fail" a 500 with a body; others a bare 404.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String answer = path.equals("/fail") ? "boom" : path.equals("/echo") ? exchange.getRequestMethod() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no body, which is what the 404 case needs.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : path.equals("/echo") ? 200 : 404,
                    bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // Sets the http.agent system property that the client appends to the request's own
        // User-Agent.
        AndroidParts.setHttpAgent();
        mModule = new HttpClientModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void okAnswerGoesToSuccessWithStatusAndBody() throws Exception {
        JSONObject data = new JSONObject().put("status", 200)
                .put("data", "POST App/1.0 " + System.getProperty("http.agent") + " hello");
        assertEquals("success " + data, request(mBase + "/echo", "POST", 2000, "hello"));
    }

    @Test
    public void otherStatusIsServerErrorWithBodyOrElseStatusText() throws Exception {
        // A 500 carries its body "boom" as the error message.
        assertEquals("error {\"type\":\"server\",\"code\":500,\"message\":\"boom\"}",
                request(mBase + "/fail", "GET", 2000, null));
        // A 404 with no body falls back to the HTTP status text, "Not Found".
        assertEquals("error {\"type\":\"server\",\"code\":404,\"message\":\"Not Found\"}",
                request(mBase + "/missing", "GET", 2000, null));
    }

    @Test
    public void refusedOrSilentServerIsNetworkErrorWithItsCode() throws Exception {
        int freePort;
        // The port is taken and then released, so the later connect finds nothing listening and is
        // refused, giving code 10.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        assertTrue(request("http://127.0.0.1:" + freePort + "/", "GET", 2000, null)
                .startsWith("error {\"type\":\"network\",\"code\":10,"));

        // The kernel takes the connection into the backlog, but nothing ever answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(request("http://127.0.0.1:" + silent.getLocalPort() + "/", "GET", 300, null)
                    .startsWith("error {\"type\":\"network\",\"code\":11,"));
        }
    }

    /** One httpRequest: the callback that answered and the map it got. */
    private String request(String url, String method, int timeout, String body) throws Exception {
        // Headers use the map-of-arrays form, and putOpt leaves "body" out when it is null.
        JSONObject request = new JSONObject("{\"headers\":{\"map\":{\"User-Agent\":[\"App/1.0\"]}}}")
                .put("method", method).put("timeout", timeout).putOpt("body", body);
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        mModule.httpRequest(url, (ReadableMap) Arguments.fromJson(request),
                args -> results.add("success " + args[0]), args -> results.add("error " + args[0]));
        // Returns null if neither callback answers within 10 seconds.
        return results.poll(10, TimeUnit.SECONDS);
    }
}
