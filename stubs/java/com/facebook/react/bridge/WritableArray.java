// Stand-in for React Native's WritableArray: an array built in Java for the bundle.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);
}
