/*
 * Tests the "NativeImage" view manager on an ImageView built by createViewInstance with a themed
 * React context. It checks that a JSON source string chooses a drawable by name and sets its
 * opacity, and that resize mode names map to ImageView scale types.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.pelsavio.homenetworksecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "NativeImage" view manager. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewManagerTest {
    private final ImageViewManager mManager = new ImageViewManager();
    private final ImageView mView = mManager.createViewInstance(new ThemedReactContext(
            new ReactApplicationContext(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication()));

    @Test
    public void showsTheDrawableNamedBySrcWithOpacity() {
        // The source prop is a JSON string. "Ico-Notifi-Diamond" is lowercased with dashes turned
        // to underscores to find the drawable resource.
        mManager.setSource(mView, "{\"src\":\"Ico-Notifi-Diamond\",\"opacity\":\"0.5\"}");
        assertEquals(R.drawable.ico_notifi_diamond, shadowOf(mView.getDrawable()).getCreatedFromResId());
        // Opacity 0.5 becomes image alpha 127, since 0.5 × 255 = 127.5 is truncated.
        assertEquals(127, mView.getImageAlpha());
    }

    @Test
    public void resizeModesMapToScaleTypesAndUnknownOnesAreRejected() {
        mManager.setResizeMode(mView, "cover");
        assertEquals(ImageView.ScaleType.CENTER_CROP, mView.getScaleType());
        // A null mode falls back to CENTER_INSIDE.
        mManager.setResizeMode(mView, null);
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, mView.getScaleType());
        // An unknown mode such as "repeat" throws instead of keeping the previous scale type.
        assertThrows(JSApplicationIllegalArgumentException.class, () -> mManager.setResizeMode(mView, "repeat"));
    }
}
