// Stand-in for Firebase Remote Config's value (the real library needs Google's backend): one config value, kept
// as the string it was given in.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String mValue;

    FirebaseRemoteConfigValue(String value) {
        mValue = value;
    }

    public String asString() {
        return mValue;
    }
}
