package com.pelsavio.iotsmartchecker;

import java.util.ArrayList;

/**
 * The feedback of one scanned device. Field names are the feedback JSON keys; a field left null
 * is left out.
 */
class NDataFeedback {
    String mac;
    String device_env;
    String protocol;
    String device_name;
    String status;
    boolean vulnerabilities_found;
    int scan_duration;
    ArrayList<NScanResult> vulnerabilities_details = new ArrayList<>();
    ArrayList<OpenService> open_services = new ArrayList<>();
}
