// Stand-in for React Native's NativeModule: a Java object that the bundle can call by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
