/*
 * Exposes a native `ImageView` to React Native as "NativeImage", showing app drawables chosen by
 * name. The `src` prop is turned into a drawable resource id: the name is lower-cased and hyphens
 * become underscores, so "Logo-Main" looks up `logo_main`. On Android P and later `src` is a JSON
 * object with `src` and `opacity` fields; before P it is the bare name. `resizeMode` maps React
 * Native's names to `ImageView` scale types.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONObject;

public class ImageViewManager extends SimpleViewManager<ImageView> {

    public ImageView createViewInstance(ThemedReactContext c) {
        ImageView view = new ImageView(c);
        // Views start stretched to fill their bounds until a `resizeMode` prop sets something
        // else.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    @ReactProp(name = "src")
    public void setSource(ImageView view, String source) {
        // An empty or null source sets resource id 0.
        if (source == null || source.length() == 0) {
            view.setImageResource(0);
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    JSONObject json = new JSONObject(source);
                    // If the JSON has no `src` field this is null and the next line throws; the
                    // catch then sets resource 0.
                    String uri = json.optString("src", null);
                    Log.d("ImageViewManager", "setSource:" + uri);
                    String resource = uri.toLowerCase().replace("-", "_");
                    // `getIdentifier` returns 0 when no drawable has that name.
                    int resId = view.getContext().getResources().getIdentifier(resource, "drawable",
                            view.getContext().getPackageName());
                    Log.d("ImageViewManager", "resId:" + resId);
                    view.setImageResource(resId);
                    String opacity =
                            json.optString("opacity", "undefined");
                    // A missing `opacity` field defaults to "undefined", and that counts as fully
                    // opaque.
                    if (TextUtils.isEmpty(opacity)
                            || "undefined".equals(opacity)) {
                        view.setAlpha(255);
                    } else {
                        float o = Float.parseFloat(opacity);
                        // The integer `setAlpha` takes 0–255, so opacity "0.5" becomes 127.
                        view.setAlpha((int) (o * 255));
                    }
                } else {
                    Log.d("ImageViewManager", "setSource:" + source);
                    String resource = source.toLowerCase().replace("-", "_");
                    int resId = view.getContext().getResources().getIdentifier(resource, "drawable",
                            view.getContext().getPackageName());
                    Log.d("ImageViewManager", "resId:" + resId);
                    view.setImageResource(resId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                view.setImageResource(0);
            }
        }
    }

    @ReactProp(name = "resizeMode")
    public void setResizeMode(ImageView view, String resizeMode) {
        view.setScaleType(toScaleType(resizeMode));
    }

    /**
     * A null mode gives CENTER_INSIDE, the same as "contain". Any other unknown string throws, so
     * a typo in the JS prop surfaces as an error.
     */
    private static ImageView.ScaleType toScaleType(String resizeMode) {
        if ("contain".equals(resizeMode)) {
            return ImageView.ScaleType.CENTER_INSIDE;
        }
        if ("cover".equals(resizeMode)) {
            return ImageView.ScaleType.CENTER_CROP;
        }
        if ("stretch".equals(resizeMode)) {
            return ImageView.ScaleType.FIT_XY;
        }
        if (resizeMode != null) {
            throw new JSApplicationIllegalArgumentException("Invalid resize mode: '" + resizeMode + "'");
        }
        return ImageView.ScaleType.CENTER_INSIDE;
    }

    @Override
    public String getName() {
        return "NativeImage";
    }

}
