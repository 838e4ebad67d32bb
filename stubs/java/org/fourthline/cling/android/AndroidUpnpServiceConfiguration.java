// Stand-in for the cling UPnP library (not served): which local address the UPnP service searches from. That is
// the device's Wi-Fi address, named by the system property wifi.ip (the one the start gives the device), when it
// is an address of this machine; otherwise there is none and no search is sent.
package org.fourthline.cling.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class AndroidUpnpServiceConfiguration {
    private static final String ADDRESS_PROPERTY = "wifi.ip";

    /** The device's address, or null when it has none on this machine. */
    public InetAddress getLocalAddress() {
        String ip = System.getProperty(ADDRESS_PROPERTY);
        if (ip == null || ip.isEmpty()) {
            return null;
        }
        try {
            InetAddress address = InetAddress.getByName(ip);
            return NetworkInterface.getByInetAddress(address) != null ? address : null;
        } catch (IOException e) {
            return null;
        }
    }
}
