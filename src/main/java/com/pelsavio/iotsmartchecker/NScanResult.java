package com.pelsavio.iotsmartchecker;

import java.util.ArrayList;

/**
 * The result of one vulnerability check. Field names are the feedback JSON keys.
 */
class NScanResult {
    String id;
    boolean is_vuln;
    String risk_level;
    double cvss;
    ArrayList<ServiceInfo> services = new ArrayList<>();
}
