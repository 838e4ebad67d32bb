/*
 * Gives the names of the broadcast actions sent for network changes, device discovery scans and
 * security scans, plus the extra keys that carry a device, a vulnerability or a device list with
 * them. Senders and receivers must use the same strings for a broadcast or extra to reach its
 * handler.
 */
package com.pelsavio.homenetworksecurity.data;

public class ReactConstants {
    // Network Change
    public static final String BROADCAST_NETWORK_CHANGED = "BROADCAST_NETWORK_CHANGED";

    // Device Check Broadcasts
    public static final String BROADCAST_DR_SCANNER_STARTED = "BROADCAST_DR_SCANNER_STARTED";
    /**
     * The constant's name includes DID, but its value does not. Receivers registering for the raw
     * text must use the value.
     */
    public static final String BROADCAST_DR_SCANNER_DID_FOUND_NEW_DEVICE = "BROADCAST_DR_SCANNER_FOUND_NEW_DEVICE";
    public static final String BROADCAST_DR_DEVICE_LIST_REFRESHED = "BROADCAST_DR_DEVICE_LIST_REFRESHED";
    public static final String BROADCAST_DR_DEVICE_LIST_RELOADED = "BROADCAST_DR_DEVICE_LIST_RELOADED";
    public static final String BROADCAST_DR_SCANNER_STOPPED = "BROADCAST_DR_SCANNER_STOPPED";

    // Security Check Broadcasts
    public static final String BROADCAST_SC_SCANNER_STARTED = "BROADCAST_SC_SCANNER_STARTED";
    public static final String BROADCAST_SC_SCANNER_ON_PARSE = "BROADCAST_SC_SCANNER_ON_PARSE";
    public static final String BROADCAST_SC_SCANNER_ON_SCAN = "BROADCAST_SC_SCANNER_ON_SCAN";
    public static final String BROADCAST_SC_SCANNER_IP = "BROADCAST_SC_SCANNER_IP";
    public static final String BROADCAST_SC_SCANNER_ON_FINISHED = "BROADCAST_SC_SCANNER_ON_FINISHED";

    /**
     * The extra keys are short lowercase strings unrelated to the action names. Reading an extra
     * with any other key finds nothing.
     */
    public static final String BROADCAST_EXTRAS_DEVICE_INFO = "dr_device";
    public static final String BROADCAST_EXTRAS_VULNERABILITIY = "sc_vulnerability";
    public static final String BROADCAST_EXTRAS_DEVICE_INFO_LIST = "dr_device_list";
}
