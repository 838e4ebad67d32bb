// Stand-in for React Native's JSApplicationIllegalArgumentException: a bad value sent from the
// bundle.
package com.facebook.react.bridge;

public class JSApplicationIllegalArgumentException extends RuntimeException {
    public JSApplicationIllegalArgumentException(String detailMessage) {
        super(detailMessage);
    }
}
