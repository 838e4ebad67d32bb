package com.pelsavio.iotsmartchecker;

import android.os.Build;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class SecurityVersion {
    /**
     * The security patch level of the device (Build.VERSION.SECURITY_PATCH, "yyyy-MM-dd") as a
     * date in the default time zone, or null when it is unknown or can't be read.
     */
    static Date getSecurityPatchDate() {
        String patch = Build.VERSION.SECURITY_PATCH;
        if (TextUtils.isEmpty(patch)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(patch);
        } catch (ParseException e) {
            return null;
        }
    }
}
