// Stand-in for React Native's Promise: settles a call from the bundle with a value or an error.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
