// Stand-in for React Native's ReactRootView: the view the app's native views are shown in; it
// starts the host's bundle.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
            Bundle initialProps) {
        reactInstanceManager.startApplication(this, moduleName, initialProps);
    }
}
