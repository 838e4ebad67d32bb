/*
 * Robolectric tests for two bridge modules behind the debug report: LogHelperModule zips the debug
 * log, and MailManagerModule hands a mail with that zip to a mail app. setUp gives each test an
 * active React context and routes standard output into a buffer, so events sent to JS can be
 * checked as text. tearDown puts the real stream back. The collect helper drives the module's
 * asynchronous answer by idling the main looper until the callback fires. unzip reads the archive
 * back in entry order.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** LogHelper, which zips the debug log, and MailManager, which hands a mail with it to a mail app. */
@RunWith(RobolectricTestRunner.class)
public class DebugReportModulesTest {
    /**
     * Collects everything printed during a test; the mail test reads the emitted finish event from
     * here.
     */
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    /**
     * Kept so tearDown can restore the real standard output; otherwise later tests would print
     * into this buffer.
     */
    private final PrintStream mStdout = System.out;
    private ReactApplicationContext mContext;

    @Before
    public void setUp() {
        mContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Marked active so that events the modules send to JS are delivered instead of dropped.
        mContext.setActive(true);
        // Auto-flushing, so each printed line is in mOut as soon as it is written.
        System.setOut(new PrintStream(mOut, true));
    }

    @After
    public void tearDown() {
        System.setOut(mStdout);
    }

    @Test
    public void collectDebugLogZipsStateAndLogcatOutput() throws Exception {
        // Token "abc" and a state text give a zip that holds both a state entry and a log entry.
        File zip = new File(collect("abc", "scan state"));

        // The zip goes under the cache's logs folder. Its name is the token, a dash, then the rest
        // of the fixed name with the platform and version 1.0.1.
        assertEquals(new File(mContext.getCacheDir(), "logs/abc-DiamondDebugLog-android-1.0.1.zip"), zip);
        Map<String, String> entries = unzip(zip);
        // The key order is the zip's entry order, so this also checks that state.txt is written
        // before the log.
        assertEquals("[state.txt, DiamondDebugLog.txt]", entries.keySet().toString());
        assertEquals("scan state", entries.get("state.txt"));
        // The module's own call is logged with the token and version, and that log line ends up
        // inside the zipped log.
        assertTrue(entries.get("DiamondDebugLog.txt").contains("[ D/LogHelper ]\ncollectDebugLog token: abc, version:1.0.1\n"));
    }

    @Test
    public void nextCollectClearsTheLastOneAndZipsOnlyTheLogWithoutState() throws Exception {
        // A first report is made so the next call can be seen to delete it.
        File first = new File(collect("old", "scan state"));
        // With a null token the name loses its token-and-dash prefix. With null state no state.txt
        // entry is written.
        File zip = new File(collect(null, null));

        assertFalse(first.exists());
        assertEquals("DiamondDebugLog-android-1.0.1.zip", zip.getName());
        assertEquals("[DiamondDebugLog.txt]", unzip(zip).keySet().toString());
    }

    @Test
    public void composeMailStartsHtmlMailWithTheAttachmentThroughTheFileProvider() throws Exception {
        File log = new File(mContext.getCacheDir(), "logs/report.zip");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "zip".getBytes(StandardCharsets.UTF_8));
        // The argument map is built as JSON and converted the way bridge arguments arrive:
        // subject, a recipient array, an HTML body and the attachment's file path.
        new MailManagerModule(mContext).composeMail((ReadableMap) Arguments.fromJson(new JSONObject()
                .put("subject", "Report").put("recipients", new JSONArray().put("help@example.com"))
                .put("body", "<b>Hi</b>").put("attachment", new JSONObject().put("filename", log.getPath()))));

        // Robolectric records started activities on the application, so the mail intent can be
        // read back without a real mail app.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/html", mail.getAction() + " " + mail.getType());
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("[help@example.com]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The body text is "Hi" with no "<b>" tags, so the HTML is turned into styled text rather
        // than passed through raw.
        assertEquals("Hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The read grant is needed because the receiving app reads the attachment through the
        // content URI, not the file path.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // cache/logs/report.zip maps to the provider's authority plus the path logs/report.zip.
        assertEquals("content://com.pelsavio.homenetworksecurity.fileprovider/logs/report.zip", uri.toString());
        // Opening the URI through the content resolver returns the bytes written above, which
        // proves the provider resolves back to the same file.
        assertEquals("zip", new String(mContext.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));
        // The finish event, with result 2, is read back from captured standard output.
        assertTrue(mOut.toString("UTF-8").contains("{\"event\":\"finish\",\"data\":{\"result\":2}}"));
    }

    @Test
    public void canSendMailOnlyWhenAnAppTakesHtmlMail() {
        MailManagerModule module = new MailManagerModule(mContext);
        List<Object> answers = new ArrayList<>();
        // First query, made before any app is registered for HTML mail, so it answers false.
        module.canSendMail(args -> answers.add(args[0]));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers an activity for ACTION_SEND with type text/html. The module answers true only
        // once such an activity resolves.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/html"), mailApp);
        module.canSendMail(args -> answers.add(args[0]));
        // One answer per call, in call order: false before the mail app is registered, true after.
        assertEquals("[false, true]", answers.toString());
    }

    /** collectDebugLog as the bridge calls it; its answer comes on the main looper. */
    private String collect(String token, String state) throws Exception {
        // Synchronized because the callback may run on a worker thread while this loop reads the
        // list.
        List<Object> answer = Collections.synchronizedList(new ArrayList<>());
        new LogHelperModule(mContext).collectDebugLog(token, state, args -> answer.add(args[0]));
        // Waits at most 10 seconds, idling the main looper each pass so an answer posted there can
        // run.
        long end = System.currentTimeMillis() + 10000;
        while (answer.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If no answer came within the deadline, get(0) throws IndexOutOfBoundsException and fails
        // the test.
        return (String) answer.get(0);
    }

    /** The zip's entries by name, as text. */
    private static Map<String, String> unzip(File zip) throws Exception {
        // A LinkedHashMap keeps the zip's entry order, which the key-order assertions depend on.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                entries.put(entry.getName(), new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
