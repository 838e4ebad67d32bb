/*
 * Tests the scanner library against a local HttpServer on a free port. Update check requests
 * record their body and are answered with checkAnswer, or 204 when that is null; /pkg/ paths serve
 * pkg, other /api/ posts are recorded, and anything else gets 404. Gzipped request bodies are
 * inflated first so the recorded text can be read. setUp points the VulnerabilityScannerImpl
 * singleton at the server and resolves the scripts directory; offerPackage builds a tar.gz and a
 * check answer offering it, which the update tests drive through update().
 */
package com.pelsavio.iotsmartchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SmartCheckerTest {
    private HttpServer server;
    private String base;
    /** Bodies POSTed to the event and feedback paths, as "path body". */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private byte[] pkg;
    /**
     * Null makes the check answer 204 with no body.
     */
    private String checkAnswer;
    /**
     * Written on the server's thread with the body of the most recent update check.
     */
    private String lastCheck;
    private File scripts;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            int code = 200;
            if (path.equals("/api/v1/update/check")) {
                lastCheck = new String(body, StandardCharsets.UTF_8);
                code = checkAnswer == null ? 204 : 200;
                answer = checkAnswer == null ? null : checkAnswer.getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/pkg/")) {
                answer = pkg;
            } else if (path.startsWith("/api/")) {
                posts.add(path + " " + new String(body, StandardCharsets.UTF_8));
            } else {
                code = 404;
            }
            // A length of -1 sends no body, which the 204 answer needs; otherwise the exact length
            // is declared before writing.
            ex.sendResponseHeaders(code, answer == null ? -1 : answer.length);
            if (answer != null) {
                ex.getResponseBody().write(answer);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        // Done in every test because the singleton outlives a test while the port changes each
        // time.
        VulnerabilityScannerImpl.getInstance().init(context, base);
        scripts = new File(context.getFilesDir(), "scripts");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void bluetoothScanReportsAndPostsFeedback() throws Exception {
        // A patch date before September 2017, which the BlueBorne check reports as vulnerable.
        ShadowBuild.setVersionSecurityPatch("2017-08-05");
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the anonymous callback hand the result out; the latch marks
        // onFinish.
        String[] result = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        HashMap<String, String> mac = new HashMap<>();
        mac.put("bluetooth", "AA:BB:CC:DD:EE:FF");
        // "home" must come back as device_env, and the map key "bluetooth" carries the address.
        ScanParameter sp = new ScanParameter("key1", "bluetooth", mac, "home", null);

        VulnerabilityScannerImpl.getInstance().scan(sp, 2, new ScanCallback() {
            public void onStart(String key) { calls.add("start " + key); }
            public void onScan(String key) { calls.add("scan " + key); }
            public void onScanError(String key, String message) { calls.add("error " + key); }
            public void onFinish(String key, String res) {
                calls.add("finish " + key);
                result[0] = res;
                done.countDown();
            }
        });

        // Waits at most ten seconds for onFinish; false means the scan never finished.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Exact order and no error call.
        assertEquals("[start key1, scan key1, finish key1]", calls.toString());
        JSONObject feedback = new JSONObject(result[0]).getJSONArray("feedbacks").getJSONObject(0);
        assertTrue(feedback.getBoolean("vulnerabilities_found"));
        assertEquals("home", feedback.getString("device_env"));
        // The feedback does not hold the 17-character address as given but a 64-character value.
        assertEquals(64, feedback.getString("mac").length());
        assertEquals("YM_BLUETOOTH_BLUEBORNE_LOCAL",
                feedback.getJSONArray("vulnerabilities_details").getJSONObject(0).getString("id"));
        assertEquals("OS version", feedback.getJSONArray("open_services").getJSONObject(0).getString("name"));
        // The result text is posted unchanged as the only post, to the native feedback path.
        assertEquals("[/api/v1/report/feedback/native " + result[0] + "]", posts.toString());
    }

    @Test
    public void blueBorneCountsPatchesFromSeptemberFirst2017AsSafe() {
        ShadowBuild.setVersionSecurityPatch("2017-08-31");
        // The boundary: 2017-08-31 still counts as vulnerable, 2017-09-01 does not.
        assertTrue(new BlueBorneLocalScanner().scan().is_vuln);
        ShadowBuild.setVersionSecurityPatch("2017-09-01");
        assertFalse(new BlueBorneLocalScanner().scan().is_vuln);
    }

    @Test
    public void updateInstallsPackageAndAcks() throws Exception {
        offerPackage("1.2.0", "/pkg/1.2.0.tar.gz", null);

        // 0 is the code returned for a successful install.
        assertEquals(0, VulnerabilityScannerImpl.getInstance().update());

        // The manifest lands in scripts with the nse subdirectory kept, and the downloaded archive
        // is deleted afterwards.
        assertEquals("1.2.0", ConfigGetter.getConfig(new File(scripts, "manifest.json").getPath()).getString("version"));
        assertTrue(new File(scripts, "nse/a.nse").isFile());
        assertFalse(new File(scripts, "1.2.0.tar.gz").exists());
        assertEquals(1, posts.size());
        // Drops the path and its trailing space to leave the JSON body.
        JSONObject event = new JSONObject(posts.get(0).substring("/api/v1/update/event ".length()));
        assertEquals("android", event.getString("platform"));
        // from_version is 0.0.0 because nothing was installed before this update.
        assertEquals("{\"type\":0,\"from_version\":\"0.0.0\",\"to_version\":\"1.2.0\"}",
                event.getJSONObject("event").toString());
        // The next check posts the installed version; a 204 answer ends with 10001 and no event.
        checkAnswer = null;
        assertEquals(10001, VulnerabilityScannerImpl.getInstance().update());
        assertTrue(lastCheck.contains("\"script_version\":\"1.2.0\""));
        // Still one post: the 204 check sent no event.
        assertEquals(1, posts.size());
    }

    @Test
    public void updateStopsWith20002WhenDownloadFails() throws Exception {
        // This path is outside /pkg/, so the server answers 404 and the download fails.
        offerPackage("1.2.0", "/missing/1.2.0.tar.gz", null);

        assertEquals(20002, VulnerabilityScannerImpl.getInstance().update());
        // The failure is posted as an event carrying its code as type.
        assertTrue(posts.get(0).contains("\"type\":20002"));
    }

    @Test
    public void updateStopsWith20004OnWrongFingerprint() throws Exception {
        // "00" cannot match the package's digest, so nothing may be installed.
        offerPackage("1.2.0", "/pkg/1.2.0.tar.gz", "00");

        assertEquals(20004, VulnerabilityScannerImpl.getInstance().update());
        assertFalse(new File(scripts, "manifest.json").exists());
        assertTrue(posts.get(0).contains("\"type\":20004"));
    }

    @Test
    public void downloadNamesFileByVersionInUrl() {
        pkg = new byte[] {1, 2, 3};
        // The download is written into scripts, so the directory must exist first.
        scripts.mkdirs();
        UpdateHandler handler = new UpdateHandler();
        // The expected name keeps only version and extension: "scripts-1.20.3.tar.gz?sig=9" must
        // be saved as 1.20.3.tar.gz in scripts.
        handler.getContext().url = base + "/pkg/v2/scripts-1.20.3.tar.gz?sig=9";

        // Runs only the download step on a handler whose context holds the url.
        DownloadState.getInstance().onHandle(handler);

        assertEquals(scripts.getPath() + "/1.20.3.tar.gz", handler.getContext().downloadFilePath);
        // All three served bytes must be written.
        assertEquals(3, new File(handler.getContext().downloadFilePath).length());
    }

    /** Makes a package holding manifest.json and nse/a.nse and lets the check answer offer it. */
    private void offerPackage(String version, String path, String fp) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream, so out holds a complete archive
        // when read below.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(out))) {
            addEntry(tar, "manifest.json", "{\"version\":\"" + version + "\"}");
            addEntry(tar, "nse/a.nse", "-- a");
        }
        pkg = out.toByteArray();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pkg)) {
            // Two lowercase hex digits per byte, 64 characters for the SHA-256 digest.
            sha.append(String.format("%02x", b));
        }
        // The answer nests url, fp and size under app.source and the version under manifest; fp
        // defaults to the real digest when none is given.
        checkAnswer = new JSONObject()
                .put("app", new JSONObject().put("source", new JSONObject().put("url", base + path)
                        .put("fp", fp != null ? fp : sha.toString()).put("size", pkg.length).put("plainSize", 4096)))
                .put("manifest", new JSONObject().put("version", version)).toString();
    }

    private static void addEntry(TarArchiveOutputStream tar, String name, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The tar header records the size before the data is written, so it must equal the bytes
        // written.
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }
}
