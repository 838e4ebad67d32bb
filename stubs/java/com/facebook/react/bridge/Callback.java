// Stand-in for React Native's Callback: hands values back to the caller in the bundle.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
