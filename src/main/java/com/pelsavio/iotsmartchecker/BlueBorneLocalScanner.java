/*
 * Produces a single fixed-form scan result for the local device. Vulnerability is judged only by
 * the security patch date from SecurityVersion compared with SAFE_DATE. The one ServiceInfo entry
 * repeats the result's is_vuln flag, so the service list and the overall flag always agree.
 */
package com.pelsavio.iotsmartchecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

class BlueBorneLocalScanner implements IBluetoothScan {
    private static final String TAG = BlueBorneLocalScanner.class.getSimpleName();

    /**
     * GregorianCalendar uses the default time zone, so the cutoff is midnight local time.
     */
    private static final Date SAFE_DATE = new GregorianCalendar(2017, 8, 1).getTime();

    @Override
    public NScanResult scan() {
        NScanResult result = new NScanResult();

        result.id = "YM_BLUETOOTH_BLUEBORNE_LOCAL";
        result.is_vuln = isVulnerable();
        result.risk_level = "high";
        result.cvss = 8.3;

        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.name = "OS version";
        serviceInfo.protocol = "OS version";
        serviceInfo.is_vuln = result.is_vuln;
        serviceInfo.conf = 10;
        serviceInfo.error_code = 0;
        serviceInfo.error_msg = "";

        ArrayList<ServiceInfo> services = new ArrayList<>();
        services.add(serviceInfo);
        result.services = services;

        return result;
    }

    // Vulnerable when the security patch date is unknown or older than SAFE_DATE
    private boolean isVulnerable() {
        Date date = SecurityVersion.getSecurityPatchDate();

        if (date != null) {
            String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
            Logger.LOGD(TAG, "date: " + dateStr);

            // Date.before is strict, so a patch date exactly equal to SAFE_DATE counts as not
            // vulnerable.
            if(date.before(SAFE_DATE)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            Logger.LOGD(TAG, "hit");
            return true;
        }
    }
}
