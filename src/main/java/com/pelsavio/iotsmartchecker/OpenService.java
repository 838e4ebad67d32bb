package com.pelsavio.iotsmartchecker;

/**
 * A service seen open on the device. Field names are the feedback JSON keys.
 */
class OpenService {
    String name;
    String protocol;
}
