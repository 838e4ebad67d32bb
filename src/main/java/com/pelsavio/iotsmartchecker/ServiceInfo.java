package com.pelsavio.iotsmartchecker;

/**
 * One service a scanner looked at and its verdict. Field names are the feedback JSON keys.
 */
class ServiceInfo {
    String name;
    String protocol;
    boolean is_vuln;
    int conf;
    int error_code;
    String error_msg;
}
