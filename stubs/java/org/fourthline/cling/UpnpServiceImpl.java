// Stand-in for the cling UPnP library (not served). A search sends one SSDP M-SEARCH (ssdp:all, the given MX) to
// 239.255.255.250:1900 out of the interface of the device's address, collects the LOCATION of each answer for MX
// seconds (plus one), fetches each description over HTTP and hands the root device's details to the listeners.
package org.fourthline.cling;

import android.util.Log;
import android.util.Xml;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UpnpServiceImpl implements UpnpService {
    private static final String TAG = "UpnpServiceImpl";
    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int HTTP_TIMEOUT_MS = 5000;
    private static final List<String> FIELDS = Arrays.asList("friendlyName", "manufacturer", "manufacturerURL",
            "modelDescription", "modelName", "modelNumber", "modelURL", "serialNumber");

    private final AndroidUpnpServiceConfiguration mConfiguration;
    private final List<RegistryListener> mListeners;
    /**
     * An empty registry: unlike cling's, it keeps no devices, so listeners can look nothing up in
     * it.
     */
    private final Registry mRegistry = new Registry() { };
    private volatile MulticastSocket mSocket;

    public UpnpServiceImpl(AndroidUpnpServiceConfiguration configuration, RegistryListener... listeners) {
        mConfiguration = configuration;
        mListeners = Arrays.asList(listeners);
    }

    @Override
    public ControlPoint getControlPoint() {
        return this::search;
    }

    /** Ends a search still listening for answers. */
    @Override
    public void shutdown() {
        // Only closes the search socket; cling's shutdown also stops its registry and calls each
        // listener's beforeShutdown and afterShutdown, which this never does.
        MulticastSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    private void search(final int mx) {
        final InetAddress local = mConfiguration.getLocalAddress();
        if (local == null) {
            Log.w(TAG, "The device has no address on this machine; no search sent");
            return;
        }
        new Thread(() -> runSearch(local, mx), "upnp-search").start();
    }

    private void runSearch(InetAddress local, int mx) {
        Set<String> locations = new HashSet<>();
        try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(local, 0))) {
            mSocket = socket;
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(local));
            socket.setTimeToLive(4);
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: " + mx + "\r\nST: ssdp:all\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));

            long deadline = System.currentTimeMillis() + (mx + 1) * 1000L;
            byte[] buffer = new byte[4096];
            for (long left = deadline - System.currentTimeMillis(); left > 0;
                    left = deadline - System.currentTimeMillis()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = headerValue(
                        new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII), "location");
                if (location != null && locations.add(location)) {
                    // The description is fetched at once on the search thread; unlike cling, no
                    // remoteDeviceDiscoveryStarted call comes first, and found devices are never
                    // kept, updated or removed later.
                    addDevice(location);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "SSDP search failed", e);
        }
    }

    private static String headerValue(String response, String name) {
        for (String line : response.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private void addDevice(String location) {
        URL url;
        try {
            url = new URL(location);
        } catch (IOException e) {
            Log.w(TAG, "Bad LOCATION: " + location);
            return;
        }
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(url);
        DeviceDetails details;
        try {
            details = readDetails(url);
        } catch (Exception e) {
            for (RegistryListener listener : mListeners) {
                listener.remoteDeviceDiscoveryFailed(mRegistry, new RemoteDevice(identity, null), e);
            }
            return;
        }
        RemoteDevice device = new RemoteDevice(identity, details);
        for (RegistryListener listener : mListeners) {
            listener.remoteDeviceAdded(mRegistry, device);
        }
    }

    /** The details of the root device (the <device> directly under <root>) of the description at url. */
    private static DeviceDetails readDetails(URL url) throws Exception {
        if (!"http".equals(url.getProtocol())) {
            throw new IOException("Not an HTTP description URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        Map<String, String> fields = new HashMap<>();
        boolean found = false;
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            boolean inRootDevice = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getDepth() == 2) {
                    inRootDevice = "device".equals(parser.getName());
                    found |= inRootDevice;
                } else if (parser.getDepth() == 3 && inRootDevice && FIELDS.contains(parser.getName())) {
                    // Only these root-device fields are read; the embedded devices and services
                    // that cling also builds from a description are not.
                    fields.put(parser.getName(), parser.nextText().trim());
                }
            }
        } finally {
            connection.disconnect();
        }
        if (!found) {
            throw new IOException("No device in the description at " + url);
        }
        return new DeviceDetails(fields.get("friendlyName"),
                new ManufacturerDetails(fields.get("manufacturer"), toUri(fields.get("manufacturerURL"))),
                new ModelDetails(fields.get("modelName"), fields.get("modelDescription"), fields.get("modelNumber"),
                        toUri(fields.get("modelURL"))),
                fields.get("serialNumber"));
    }

    private static URI toUri(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new URI(value);
        } catch (Exception e) {
            return null;
        }
    }
}
