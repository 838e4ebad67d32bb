/*
 * Lets React Native code pick a photo from the device gallery, shrink or rotate it, and cut a
 * circle out of an image. `launchImageLibrary` saves the JS callback and the parsed options in
 * fields, then starts the system picker. `handleActivityResult` later reads the chosen image's
 * size and EXIF orientation. It returns the original uri when no change is needed; otherwise it
 * calls `getResizedImage` and returns a new JPEG file. `clipCircle` runs separately on a
 * background `CropTask` and returns a base64 PNG. Only one picker request can be pending at a
 * time, because the callback and options live in shared fields.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;

public class ImageHelperModule extends ReactContextBaseJavaModule {
    private static final String TAG = "ImageHelper";

    /**
     * Zero means no limit on that side. `parseOptions` resets both on each launch, and
     * `getResizedImage` fills a zero in with the target size it was given.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;

    /**
     * JPEG quality from 0 to 100; anything below 100 forces a re-encode even when the size already
     * fits.
     */
    private int quality = 100;
    /**
     * Extra rotation in degrees asked for by the caller, applied on top of the EXIF rotation.
     */
    private int rotation = 0;

    /**
     * True when the caller passed no `storageOptions`; `createNewFile` then writes to the external
     * cache directory instead of the app's Pictures directory.
     */
    private Boolean isTmpImage;

    /**
     * Lets `handleActivityResult` ignore results that belong to other activity requests.
     */
    private static final int REQUEST_LAUNCH_IMAGE_LIBRARY = 13002;

    private final ReactApplicationContext mReactContext;

    /**
     * The callback for the single pending picker request, cleared after each invoke so a later
     * result can't answer it twice.
     */
    private Callback mCallback;

    /**
     * Static, so it holds only the resolver, the uri string and the two callbacks, never the
     * module; both callbacks are invoked from the background thread.
     */
    private static class CropTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver contentResolver;
        private String uriString;
        private Callback success;
        private Callback error;

        private CropTask(ContentResolver contentResolver, String uriString, Callback success, Callback error) {
            this.contentResolver = contentResolver;
            this.uriString = uriString;
            this.success = success;
            this.error = error;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "clipCircle");
            Uri uri = Uri.parse(uriString);
            try {
                // Throws for a uri the resolver can't open; the outer catch turns that into an
                // error callback with the exception message.
                InputStream inputStream = contentResolver.openInputStream(uri);
                if (inputStream == null) {
                    error.invoke("open uri failed");
                    return null;
                }
                // A failed decode leaves `bm` null; `getClip` then throws, and the outer catch
                // reports it through `error`.
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                int orientation = 0;
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    ExifInterface exif;
                    // From Android N the EXIF data is read through a file descriptor, so content
                    // uris work; older versions treat the uri path as a file path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ParcelFileDescriptor exifDescriptor = contentResolver.openFileDescriptor(uri, "r");
                        exif = new ExifInterface(
                                exifDescriptor
                                        .getFileDescriptor());
                        exifDescriptor.close();
                    } else {
                        exif = new ExifInterface(uri.getPath());
                    }
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    Log.d(TAG, "clipCircle orientation:" + orientation);
                    // The EXIF tag is turned into degrees: 270 becomes -90, the same quarter turn
                    // counter-clockwise. Flips and undefined values give 0.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            orientation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            orientation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            orientation = -90;
                            break;
                        default:
                            orientation = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The circle is cut before rotating, so it is centred on the stored pixels.
                // Rotating a circle on a transparent background keeps it a circle.
                Bitmap clip = getClip(bm);
                bm.recycle();
                bm = clip;
                if (orientation != 0) {
                    Log.d(TAG, "clipCircle rotation:" + orientation);
                    Matrix m = new Matrix();
                    m.postRotate(orientation);
                    // If the rotated copy can't be made, the unrotated clip is kept.
                    Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
                    if (bm1 != null) {
                        bm.recycle();
                        bm = bm1;
                    }
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG keeps the transparent corners outside the circle; PNG is lossless, so the
                // quality value is ignored.
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bm.recycle();
                String base64Clip = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                success.invoke(base64Clip);
            } catch (Exception e) {
                error.invoke(e.getMessage());
            }
            return null;
        }

        /**
         * The output has the same size as the input. Example: for a 400x300 bitmap the circle sits
         * at (200,150) with radius 200, so it is wider than the image is tall and gets cut off at
         * the top and bottom edges.
         */
        private Bitmap getClip(Bitmap bm) {
            Bitmap output =
                    Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());

            paint.setAntiAlias(true);
            // Starts from fully transparent pixels, so everything outside the circle stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);

            // draw circle
            canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, bm.getWidth() / 2, paint);

            // draw pic
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // With SRC_IN the photo is kept only where the circle was drawn, and its pixels take
            // the circle's coverage as their alpha.
            canvas.drawBitmap(bm, rect, rect, paint);

            return output;
        }
    }

    public ImageHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;

        // Results from every activity reach `handleActivityResult`, which filters them by request
        // code.
        reactContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                handleActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onNewIntent(Intent intent) {
            }
        });
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Answers through `callback` exactly when it returns early or the picker fails to start;
     * otherwise the answer comes later from `handleActivityResult`.
     */
    @ReactMethod
    public void launchImageLibrary(ReadableMap options, Callback callback) {
        WritableMap response = Arguments.createMap();

        Activity currentActivity = mReactContext.getCurrentActivity();
        if (currentActivity == null) {
            response.putString("error", "can't find current Activity");
            callback.invoke(response);
            return;
        }

        // When permission is missing, the grant dialog is shown and the callback is never invoked,
        // so JS must call again after the grant.
        if (!permissionsCheck(currentActivity)) {
            return;
        }

        parseOptions(options);

        // Stored before the picker starts, so the result handler can find it; a second launch
        // before the result arrives replaces the first callback.
        mCallback = callback;

        Intent libraryIntent = new Intent(Intent.ACTION_PICK);
        libraryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // Checks that some app can handle the pick intent before trying to start it.
        if (libraryIntent.resolveActivity(mReactContext.getPackageManager()) == null) {
            response.putString("error", "Cannot launch photo library");
            callback.invoke(response);
            return;
        }

        try {
            currentActivity.startActivityForResult(libraryIntent, REQUEST_LAUNCH_IMAGE_LIBRARY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            WritableMap error = Arguments.createMap();
            error.putString("error", "Cannot launch photo library");
            callback.invoke(error);
        }
    }

    @ReactMethod
    public void clipCircle(String uriString, ReadableMap options, Callback success, Callback error) {
        // The `options` map is not passed on; each call gets its own task, run through
        // `AsyncTask.execute`.
        new CropTask(mReactContext.getContentResolver(), uriString, success, error).execute();
    }

    /**
     * @param activity
     * @return true if permission is granted
     */
    private boolean permissionsCheck(Activity activity) {
        // Before Android 13 (TIRAMISU) the storage write permission is checked; from 13 on, the
        // permission to read media images is checked.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        int res = ActivityCompat.checkSelfPermission(activity, permission);
        if (res != PackageManager.PERMISSION_GRANTED) {
            // Can't get permission, starts grant dialog
            ActivityCompat.requestPermissions(activity, new String[] {permission}, 1);
            return false;
        }
        return true;
    }

    /**
     * Parse the picker options
     *
     * @param options
     */
    private void parseOptions(final ReadableMap options) {
        // Each option is reset to its default first, so values from an earlier launch never carry
        // over.
        maxWidth = 0;
        if (options.hasKey("maxWidth")) {
            maxWidth = options.getInt("maxWidth");
        }

        maxHeight = 0;
        if (options.hasKey("maxHeight")) {
            maxHeight = options.getInt("maxHeight");
        }

        quality = 100;
        if (options.hasKey("quality")) {
            // `quality` arrives as a fraction: 0.5 becomes 50. The cast truncates, it does not
            // round.
            quality = (int) (options.getDouble("quality") * 100);
        }

        this.isTmpImage = !options.hasKey("storageOptions");

        rotation = 0;
        if (options.hasKey("rotation")) {
            rotation = options.getInt("rotation");
        }
    }

    /**
     * When an image has been received
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is pending, for example after a cancel or result was already delivered, so the
        // result is dropped.
        if (mCallback == null) {
            return;
        }

        if (requestCode != REQUEST_LAUNCH_IMAGE_LIBRARY) {
            return;
        }

        WritableMap response = Arguments.createMap();

        if (resultCode != Activity.RESULT_OK) {
            response.putBoolean("didCancel", true);
            mCallback.invoke(response);
            mCallback = null;
            return;
        }

        // The uri of the picked image; a content uri from the gallery provider.
        Uri uri = data.getData();
        int initialWidth = 0, initialHeight = 0;
        int rotation = 0;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;  // Set inJustDecodeBounds sets width/height of the file
        ParcelFileDescriptor fileDescriptor = null;

        try {
          fileDescriptor = mReactContext.getContentResolver().openFileDescriptor(uri, "r");
          BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
          fileDescriptor.close();
          initialWidth = options.outWidth;      // Get width excluding backscaling
          initialHeight = options.outHeight;

          // Stays true for no rotation or a 180 turn; only the 90 and 270 EXIF tags mark the image
          // as sideways.
          boolean isVertical = true;
          int orientation = getOrientation(uri);
          switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
              rotation = 90;
              isVertical = false;
              break;
            case ExifInterface.ORIENTATION_ROTATE_180:
              rotation = 180;
              break;
            case ExifInterface.ORIENTATION_ROTATE_270:
              rotation = 270;
              isVertical = false;
              break;
          }
          response.putBoolean("isVertical", isVertical);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          response.putString("error", e.getMessage());
          mCallback.invoke(response);
          mCallback = null;
          return;
        } catch (IOException e) {
          e.printStackTrace();
          response.putString("error", e.getMessage());
          mCallback.invoke(response);
          mCallback = null;
          return;
        }

        // The box holds the image as shown, so a quarter turn (EXIF and asked for) swaps its sides
        boolean turned = (rotation + this.rotation) % 180 != 0;
        // Example: a 4000x3000 file with EXIF ROTATE_90 and no requested rotation gives 90 % 180
        // != 0, so width=3000, height=4000. With maxWidth 1000 the fit test fails and the image is
        // resized. The test uses strict `<`, so an image exactly as wide as maxWidth still takes
        // the resize path.
        int width = turned ? initialHeight : initialWidth, height = turned ? initialWidth : initialHeight;
        // No resize needed if the image fits, keeps full quality and is asked for no rotation
        if ((width < this.maxWidth && this.maxWidth > 0 || this.maxWidth == 0)
                && (height < this.maxHeight && this.maxHeight > 0 || this.maxHeight == 0)
                && this.quality == 100
                && this.rotation == 0) {
          // The raw stored size is reported here, not the rotated size.
          response.putInt("width", initialWidth);
          response.putInt("height", initialHeight);
        } else {
          // Receives the displayed (swapped) size, so the ratios in `getResizedImage` compare the
          // box against the image as shown.
          File resized = getResizedImage(uri, width, height);

          // If resize failed
          if (resized == null) {
            response.putString("error", "Can't resize the image");
          } else {
            uri = Uri.fromFile(resized);
            // `options` still has `inJustDecodeBounds` set, so this reads only the new file's
            // size, not its pixels.
            BitmapFactory.decodeFile(resized.getAbsolutePath(), options);
            response.putInt("width", options.outWidth);
            response.putInt("height", options.outHeight);
          }
        }

        // Either the untouched picker uri or a file uri for the new JPEG. After a resize failure
        // it is still the picker uri, sent together with the error.
        response.putString("uri", uri.toString());
        mCallback.invoke(response);
        mCallback = null;
    }

    /**
     * Scales the image to fit the max box while keeping its aspect ratio. It applies the caller's
     * rotation and then the EXIF rotation, and writes a JPEG at this.quality. Returns null when
     * the image can't be opened, decoded or written.
     */
    private File getResizedImage(final Uri uri, final int initialWidth, final int initialHeight) {
        Bitmap photo = null;
        ParcelFileDescriptor fileDescriptor = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // prevents Android from scaling the images according to densities
        try {
            fileDescriptor = mReactContext.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Full pixel decode; `inJustDecodeBounds` is off here, so this allocates the whole bitmap.
        photo = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
        try {
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (photo == null) {
            return null;
        }

        // Writes the field itself, so a zero limit means "keep this side". Example: maxHeight 0
        // with height 4000 gives a height ratio of 1.0.
        if (maxWidth == 0) {
            maxWidth = initialWidth;
        }

        if (maxHeight == 0) {
            maxHeight = initialHeight;
        }

        // The ratios use the size as shown, after rotation. For 4000x3000 with a 1000x1000 box, the
        // ratios are 0.25 and 0.333, so the output is 1000x750. A box larger than the image gives
        // a ratio above 1 and enlarges it: 500x400 in 1000x1000 becomes 1000x800.
        double widthRatio = (double) maxWidth / initialWidth;
        double heightRatio = (double) maxHeight / initialHeight;

        // The smaller ratio wins, so both sides fit inside the box.
        double ratio = (widthRatio < heightRatio) ? widthRatio : heightRatio;


        Matrix matrix = new Matrix();
        // The caller's rotation is applied to the raw pixels before scaling. A uniform scale
        // commutes with rotation, so only the order of the two rotations affects the result.
        matrix.postRotate(rotation);
        matrix.postScale((float) ratio, (float) ratio);

        try {
            // If EXIF can't be read, only the caller's rotation is applied.
            int orientation = getOrientation(uri);
              if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
              } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
              } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
              }
            } catch (IOException e) {
              e.printStackTrace();
        }

        // `filter=true` smooths the pixels when scaling; the matrix holds both rotations and the
        // scale.
        Bitmap scaled = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The JPEG is written at `this.quality`, so a quality below 100 also re-encodes an image
        // whose size already fits.
        scaled.compress(Bitmap.CompressFormat.JPEG, this.quality, baos);

        // If writing fails, null is returned, and the empty file made by `createNewFile` is left
        // on disk.
        File imageFile = createNewFile();
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            imageFile = null;
        }

        // Clean up
        scaled.recycle();
        photo.recycle();
        // Both bitmaps are released after the JPEG bytes have been written, then a collection is
        // requested.
        System.gc();

        return imageFile;
    }

    /**
     * Returns the raw EXIF orientation constant, or ORIENTATION_UNDEFINED when there is no tag. It
     * throws `IOException` when the uri can't be opened, and each caller decides how to handle
     * that.
     */
    private int getOrientation(Uri uri) throws IOException {
      ExifInterface exif = null;
      ParcelFileDescriptor fileDescriptor = null;
      fileDescriptor = mReactContext.getContentResolver().openFileDescriptor(uri, "r");
      Objects.requireNonNull(fileDescriptor.getFileDescriptor(), "fileDescriptor cannot be null");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          exif = new ExifInterface(fileDescriptor.getFileDescriptor());
      } else {
          exif = new ExifInterface(uri.getPath());
      }
      // The EXIF data has been parsed in the constructor by this point, so the descriptor can be
      // closed before the tag is read.
      fileDescriptor.close();
      return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    }

    /**
     * A random UUID in the name keeps files from different picks apart. The directory depends on
     * `isTmpImage`, so `parseOptions` must have run first.
     */
    private File createNewFile() {
        String filename = "image-" + UUID.randomUUID().toString() + ".jpg";
        File path = isTmpImage ? mReactContext.getExternalCacheDir() : mReactContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File f = new File(path, filename);
        // `mkdirs` also returns false when the directory already exists, so this log does not by
        // itself mean the directory is missing; the method carries on either way.
        if (path == null || !path.mkdirs()) {
            Log.e(TAG, "Directory not created");
        }

        try {
            // Failures here are only logged; the `File` object is returned anyway and the caller's
            // write reports any real error.
            if (!f.createNewFile()) {
                Log.e(TAG, "File not created");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return f;
    }

    /**
     * Looks up the file path in the MediaStore DATA column; when the query returns no cursor it
     * falls back to the uri's own path.
     */
    private String getRealPathFromURI(Uri uri) {
        String realPath;

        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = mReactContext.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            realPath = uri.getPath();
        } else {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            realPath = cursor.getString(column_index);
            cursor.close();
        }

        return realPath;
    }

    private File createFileFromURI(Uri uri) throws Exception {
        // The copy goes to the external cache, named "photo-" plus the uri's last path segment, so
        // copying the same uri again overwrites the earlier copy.
        File file = new File(mReactContext.getExternalCacheDir(), "photo-"+uri.getLastPathSegment());

        InputStream input = mReactContext.getContentResolver().openInputStream(uri);
        OutputStream output = new FileOutputStream(file);

        try {
            // Copies in 4 KiB chunks; a null input stream leaves an empty file.
            byte[] buffer = new byte[4 * 1024];
            if (input != null) {

                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }

            output.flush();
        } finally {
            // Closing happens in `finally`, so both streams are released even when a read or write
            // throws; the exception then reaches the caller.
            output.close();

            if (input != null)
                input.close();
        }

        return file;
    }
}
