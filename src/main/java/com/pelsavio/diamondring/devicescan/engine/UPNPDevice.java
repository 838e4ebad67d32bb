/*
 * Holds one UPnP device found at an IP, with the address of its description document and the
 * server, st and usn strings it reported. Those five values are fixed at construction. The
 * description text, its headers and the set of services stay mutable and are filled in later.
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.util.HashSet;
import java.util.Set;

class UPNPDevice {
    final private String ip;
    final private String descriptionUrl;
    final private String server;
    final private String st;
    final private String usn;
    String descriptionXML = "";
    String descriptionHeader = "";
    /**
     * UPNPServiceInfo overrides hashCode but not equals, so this set keeps two service objects
     * with the same serviceType as separate entries.
     */
    Set<UPNPServiceInfo> serviceList = new HashSet<>();

    UPNPDevice(String ip, String descriptionUrl, String server, String st, String usn) {
        this.ip = ip;
        this.descriptionUrl = descriptionUrl;
        this.server = server;
        this.st = st;
        this.usn = usn;
    }

    public String getIPAddress() {
        return ip;
    }

    String getDescriptionUrl() {
        return descriptionUrl;
    }

    public String getServer() {
        return server;
    }

    String getSt() {
        return st;
    }

    public String getUSN() {
        return usn;
    }

    /**
     * Two devices are equal exactly when their description URLs match, whatever their ip, server,
     * st or usn, so a hash set keeps one device per description URL.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UPNPDevice device = (UPNPDevice) o;

        if (descriptionUrl != null ? !descriptionUrl.equals(device.descriptionUrl) : device.descriptionUrl != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only descriptionUrl.
        return descriptionUrl.hashCode();
    }

    @Override
    public String toString() {
        return "Device{" +
                "ip='" + ip + '\'' +
                ", descriptionUrl='" + descriptionUrl + '\'' +
                ", server='" + server + '\'' +
                ", st='" + st + '\'' +
                ", usn='" + usn + '\'' +
                '}';
    }
}
