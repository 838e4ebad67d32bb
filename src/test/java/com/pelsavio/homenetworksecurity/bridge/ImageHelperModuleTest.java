/*
 * Tests ImageHelperModule's circle clip and its image picker. The photo helper writes a 40x30 red
 * JPEG with a chosen EXIF orientation. pick drives launchImageLibrary with a registered gallery
 * activity, then feeds the picked file back through onActivityResult. describe reads an image's
 * format from its leading bytes and its size from a bounds-only decode. The EXIF shadow is
 * installed for the whole class through @Config.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.pelsavio.homenetworksecurity.AndroidParts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The ImageHelper module: a circle clip and a picked image, as the bridge and the host call it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidParts.ShadowExifInterfaceWithoutDup.class)
public class ImageHelperModuleTest {
    private ReactApplicationContext mContext;
    private ImageHelperModule mModule;

    @Before
    public void setUp() {
        mContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        mModule = new ImageHelperModule(mContext);
    }

    @Test
    public void clipCircleGivesBase64PngTurnedByExif() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        // The 40x30 photo is tagged as turned 90 degrees, so its shown size is 30x40.
        mModule.clipCircle(Uri.fromFile(photo("a.jpg", ExifInterface.ORIENTATION_ROTATE_90)).toString(), null,
                args -> results.add((String) args[0]), args -> results.add("error " + args[0]));

        // The success callback gives Base64 without line breaks. It decodes to a PNG whose size is
        // the turned 30x40, not the stored 40x30.
        assertEquals("PNG 30x40", describe(Base64.decode(results.poll(10, TimeUnit.SECONDS), Base64.NO_WRAP)));
    }

    @Test
    public void pickedImageIsScaledIntoTheBoxAsNewJpeg() throws Exception {
        // A maxWidth of 20 halves the 40x30 photo to 20x15. Quality 0.8 makes the module write a
        // new JPEG.
        JSONObject response = pick(photo("b.jpg", ExifInterface.ORIENTATION_NORMAL), "{\"maxWidth\":20,\"quality\":0.8}");
        assertEquals(true, response.getBoolean("isVertical"));
        assertEquals("20x15", response.getInt("width") + "x" + response.getInt("height"));
        File resized = new File(Uri.parse(response.getString("uri")).getPath());
        // The resized file is written straight into the external cache folder.
        assertEquals(mContext.getExternalCacheDir(), resized.getParentFile());
        // The name is "image-" plus a 36-character UUID, so repeated picks do not overwrite each
        // other.
        assertTrue(resized.getName().matches("image-[0-9a-f-]{36}\\.jpg"));
        assertEquals("JPEG 20x15", describe(Files.readAllBytes(resized.toPath())));
    }

    @Test
    public void pickedImageTurnedByExifIsScaledIntoTheBoxAsShown() throws Exception {
        // Turned 90 degrees the photo shows as 30x40. Only the 35 height limit binds, so the scale
        // is 35/40 = 0.875, and 30 × 0.875 = 26.25 truncates to 26.
        JSONObject response = pick(photo("d.jpg", ExifInterface.ORIENTATION_ROTATE_90), "{\"maxWidth\":100,\"maxHeight\":35}");
        assertEquals("26x35", response.getInt("width") + "x" + response.getInt("height"));
    }

    @Test
    public void pickedImageThatFitsAtFullQualityComesBackAsItIsWithItsTurn() throws Exception {
        File photo = photo("c.jpg", ExifInterface.ORIENTATION_ROTATE_270);
        // The photo fits the 100x100 box and no quality is given, so no new file is needed.
        JSONObject response = pick(photo, "{\"maxWidth\":100,\"maxHeight\":100}");
        // The original file's URI comes back with the stored 40x30 size. The replace undoes
        // JSONObject's escaping of "/".
        assertEquals("{\"isVertical\":false,\"width\":40,\"height\":30,\"uri\":\"" + Uri.fromFile(photo) + "\"}",
                response.toString().replace("\\/", "/"));
    }

    @Test
    public void pickedImageThatCannotBeOpenedGivesAnError() throws Exception {
        // A file that does not exist yields a response with an "error" key rather than a thrown
        // exception.
        assertTrue(pick(new File(mContext.getCacheDir(), "gone.jpg"), "{\"quality\":0.8}").has("error"));
    }

    /** The image's format and size. */
    private static String describe(byte[] image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without building a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        // A PNG file starts with 0x89 'P' and a JPEG with 0xFF 0xD8. Anything else is reported as
        // "?".
        String format = (image[0] & 0xff) == 0x89 && image[1] == 'P' ? "PNG" : (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8 ? "JPEG" : "?";
        return format + " " + options.outWidth + "x" + options.outHeight;
    }

    /** A 40x30 JPEG in the cache folder with the given EXIF orientation. */
    private File photo(String name, int orientation) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; the colour is solid so the size, not the content, is what gets
            // checked.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // The orientation tag is written into the file so the module reads it from disk like a
        // real photo.
        exif.saveAttributes();
        return file;
    }

    /** launchImageLibrary with a gallery app at hand, whose pick of the file the host hands back. */
    private JSONObject pick(File picked, String options) throws Exception {
        // The module starts the picker from the current activity, so a live activity must be set
        // first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mContext.setCurrentActivity(activity);
        // Granted so the module goes straight to the picker without asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        // Without an activity for ACTION_PICK on images, no gallery app resolves for the intent.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), gallery);
        Object[] response = new Object[1];

        mModule.launchImageLibrary((ReadableMap) Arguments.fromJson(new JSONObject(options)), args -> response[0] = args[0]);
        // The intent the module started for a result. Its request code is needed to route the
        // answer back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // Hands the picked file's URI back as the gallery's result. The module answers through the
        // callback captured above.
        mContext.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return (JSONObject) Arguments.toJson(response[0]);
    }
}
