/*
 * Drives the QR scanner view end to end under Robolectric: the manager creates the view, resuming
 * the host opens the camera, the view is laid out, and hand-built NV21 preview frames are fed
 * straight into its preview callback. Standard output is swapped for a buffer before each test and
 * put back after, because the bridge's events are read back as printed JSON. Each decoded code
 * must appear there as a topChange event carrying the view's tag.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelsavio.homenetworksecurity.AndroidParts;
import com.pelsavio.homenetworksecurity.ui.QRCodeScannerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/** The "QRCodeScanner" view: a camera frame holding a QR code reaches JS as its change event. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerTest {
    /**
     * Layout size given to the view only; the frames themselves use the preview size read from the
     * camera later.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 640;
    /**
     * Spliced unescaped into the expected event text, so a payload with quotes or backslashes
     * would need escaping in the assertion too.
     */
    private static final String WIFI_CODE = "WIFI:S:HomeLAN;T:WPA;P:s3cret;;";

    /**
     * Paired with an autoflushing PrintStream, so toString sees each printed line at once.
     */
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private PrintStream mStdout;

    @Before
    public void captureOutput() {
        // Kept so the After method can restore it; otherwise later tests in the same JVM would
        // print into this buffer.
        mStdout = System.out;
        System.setOut(new PrintStream(mOut, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(mStdout);
    }

    @Test
    public void framesWithQrCodesAreDecodedOnResumeAndEachIsSentAsTopChange() throws Exception {
        // Registered before the resume, because the scanner opens the camera then and the test
        // later opens index 0 itself.
        AndroidParts.addBackCamera();
        Activity activity = Robolectric.setupActivity(Activity.class);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setActive(true);
        QRCodeScannerManager manager = new QRCodeScannerManager();
        // The tag 6 given here is the "view" value every expected event must carry.
        QRCodeScannerView view = manager.createView(6, new ThemedReactContext(context, activity), new JSONObject());

        // The camera opens on the resume, on the scanner's own thread.
        context.onHostResume(activity);
        // Polls at most 100 times, 20 ms apart (about two seconds), until the camera preview child
        // appears, idling the main looper each round so work posted there runs; a timeout does not
        // fail here, only the later assertions do.
        for (int i = 0; i < 100 && view.getChildCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Exact 480 x 640 specs give the view a real size before any frame arrives.
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, HEIGHT);
        // Frames come in the preview size the scanner chose for the camera.
        Camera camera = Camera.open(0);
        // Frames must be built in this size, since the view reads the bytes as a frame of the
        // camera's preview size.
        Camera.Size size = camera.getParameters().getPreviewSize();

        view.onPreviewFrame(frame(WIFI_CODE, size), camera);
        // The decode result is delivered through the main looper, so it must be idled before the
        // output is searched.
        ShadowLooper.idleMainLooper();
        assertTrue(mOut.toString().contains(
                "{\"event\":\"topChange\",\"view\":6,\"data\":{\"data\":\"" + WIFI_CODE + "\"}}"));

        // Scanning goes on: the next code is sent too.
        view.onPreviewFrame(frame("DIAMOND:179DD482B44F", size), camera);
        ShadowLooper.idleMainLooper();
        // Only the data part is matched, because the buffer still holds the first event as well.
        assertTrue(mOut.toString().contains("\"data\":{\"data\":\"DIAMOND:179DD482B44F\"}}"));
    }

    /** An NV21 preview frame, white, with the QR code of the text in its middle. */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        // 120 x 120 must fit inside the preview size, or left and top go negative and the writes
        // below index outside the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        // NV21 holds width * height luma bytes followed by half as many chroma bytes, e.g. 640 x
        // 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luma plane is set to white; the chroma bytes stay zero.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // Centres the code: for a 640-wide preview and a 120-wide code, left = (640 - 120) / 2 =
        // 260.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each dark module becomes a black luma byte at row top + y, rows being
                    // size.width bytes apart.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
