package com.pelsavio.diamondring.devicescan.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.pelsavio.diamondring.devicescan.model.DeviceCategory;
import com.pelsavio.diamondring.devicescan.model.DeviceInfo;
import com.pelsavio.diamondring.devicescan.utils.CheckNetwork;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    private static DnsResponse parse(byte[] packet) {
        return NetworkUtil.getDNSResponse(new DnsByteArrayInputStream(packet, packet.length));
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.write(text.length());
        out.write(text.getBytes(), 0, text.length());
    }

    @Test
    public void dnsPacketRoundTrip() {
        byte[] query = NetworkUtil.createDNSPacket("_services._dns-sd._udp.local.",
                NetworkUtil.DnsResourceRecord.TYPE_PTR, NetworkUtil.DnsClass.CLASS_IN);
        DnsResponse parsedQuery = parse(query);
        assertFalse(parsedQuery.isResponse());
        assertEquals(0, parsedQuery.getANSCount());

        // the query turned into an answer: one PTR answer and one TXT additional record, whose
        // names point back into the question ("local." starts at offset 35)
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query, 0, query.length);
        byte[] packet;
        write(out, 0xC0, 0x0C, 0, 12, 0x80, 1, 0, 0, 0x11, 0x94, 0, 12);
        write(out, "_smb");
        write(out, "_tcp");
        write(out, 0xC0, 35);
        write(out, "Xserve1");
        write(out, 0xC0, 35, 0, 16, 0, 1, 0, 0, 0, 120, 0, 24);
        write(out, "model=Xserve");
        write(out, "osxvers=18");
        packet = out.toByteArray();
        packet[2] = (byte) 0x84;
        packet[7] = 1;
        packet[11] = 1;

        DnsResponse resp = parse(packet);
        assertTrue(resp.isResponse());
        DNSData ptr = resp.getANSList().get(0);
        assertEquals("_services._dns-sd._udp.local.", ptr.getDomainName());
        assertEquals(NetworkUtil.DnsResourceRecord.TYPE_PTR, ptr.getDNSType());
        assertEquals(NetworkUtil.DnsClass.CLASS_IN, ptr.getDNSClass());
        assertEquals(4500, ptr.getTTL());
        assertEquals("_smb._tcp.local.", ptr.getDataService());
        DNSData txt = resp.getADDList().get(0);
        assertEquals("Xserve1.local.", txt.getDomainName());
        assertNull(txt.getDataService());
        assertEquals(Arrays.asList("model=Xserve", "osxvers=18"), txt.getDataTxtList());

        assertNull(parse(Arrays.copyOf(packet, packet.length - 5)));
    }

    @Test
    public void arpaNames() {
        assertEquals("4.3.2.1.in-addr.arpa.", NetworkUtil.getArpaAddr("1.2.3.4"));
        assertTrue(NetworkUtil.getArpaAddr6("fe80::1").startsWith("1.0.0.0.0.0.0.0.0.0"));
        assertTrue(NetworkUtil.getArpaAddr6("fe80::1").endsWith("0.8.e.f.ip6.arpa."));
    }

    @Test
    public void publicNetworkRanges() {
        CheckNetwork check = CheckNetwork.getInstance();
        for (String ip : new String[] {"10.1.2.3", "172.16.0.1", "172.31.255.255", "192.168.1.1",
                "127.0.0.1", "169.254.9.9", "100.64.0.1", "100.127.255.255", "HomeWifi", "1.2.3", "256.1.1.1"}) {
            assertFalse(ip, check.IsPublicNetwork(ip));
        }
        for (String ip : new String[] {"8.8.8.8", "172.32.0.1", "100.128.0.1", "192.169.0.1"}) {
            assertTrue(ip, check.IsPublicNetwork(ip));
        }
    }

    @Test
    public void vendorByMacPrefix() {
        DeviceScanUtil util = new DeviceScanUtil();
        util.initScan(RuntimeEnvironment.getApplication(), "p", "v", "d", "k", "", null);
        util.loadDB();
        assertEquals("Raspberry Pi Foundation", util.getMacVendor("b8:27:eb:5a:07:14"));
        assertEquals("Cisco Systems, Inc", util.getMacVendor("00:00:0C:01:02:03"));
        assertEquals("", util.getMacVendor("b8-27-eb-5a-07-14"));
        assertEquals("", util.getMacVendor("02:00:00:00:00:01"));
    }

    @Test
    public void serverResults() {
        DeviceScanUtil util = new DeviceScanUtil();
        DeviceInfo gateway = new DeviceInfo();
        gateway.setDeviceFlag(DeviceCategory.DF_Gateway);
        util.mDeviceInfos.put("10.0.0.1", gateway);

        DeviceInfo dev = util.parseServerResult("{\"result\":{\"friendly_name\":\"NAS\",\"host_ip\":\"10.0.0.1\","
                + "\"host_mac\":\"00:11:32:00:00:01\",\"device_category\":2,\"category_class\":\"C2\"}}");
        assertEquals("NAS", dev.getFriendlyName());
        assertEquals(DeviceCategory.DF_Gateway, dev.getDeviceFlag());
        assertEquals(dev, util.mDeviceInfos.get("10.0.0.1"));

        assertNull(util.parseServerResult("{\"result\":{\"friendly_name\":\"\",\"host_ip\":\"10.0.0.2\","
                + "\"host_mac\":\"00:11:32:00:00:02\"}}"));
        assertNull(util.parseServerResult("{\"error\":\"none\"}"));
        assertEquals(1, util.mDeviceInfos.size());
    }

    private static int category(String vendor, String hostName, String service, int given) {
        DeviceInfo dev = new DeviceInfo();
        dev.setVendor(vendor);
        dev.setHostName(hostName);
        ArrayList<String> services = new ArrayList<>();
        services.add(service);
        return DeviceScanUtil.getDeviceCategory(services, dev, given);
    }

    @Test
    public void categoryPrecedence() {
        assertEquals(36, category("Ruckus Wireless", "MacBook-Pro", "._ipp._tcp.", 3));
        assertEquals(38, category("", "macbook-mini", "._ipp._tcp.", 3));
        assertEquals(5, category("", "my-mac-mini", "._ipp._tcp.", 3));
        assertEquals(7, category("", "printer", "._ipp._tcp.", 3));
        assertEquals(3, category("", "box", "._ssh._tcp.", 3));
    }

    /** A server on loopback, set as drs.server, that keeps "path body" of each request and answers with the given body. */
    private static HttpServer server(BlockingQueue<String> posts, String answer) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("drs.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Test
    public void nsdServiceResolvedTwiceIsPostedOnce() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer server = server(posts, "");
        try {
            DeviceScanUtil util = new DeviceScanUtil();
            util.mIpMacMap.put("10.0.0.5", "00:11:32:00:00:05");
            NsdScanner scanner = new NsdScanner(util);
            for (int i = 0; i < 2; i++) {
                NsdServiceInfo service = new NsdServiceInfo();
                service.setServiceName("nas");
                service.setServiceType("_smb._tcp.");
                service.setHost(InetAddress.getByAddress("nas.local", new byte[] {10, 0, 0, 5}));
                service.setPort(445);
                scanner.onServiceResolved(service);
            }
            scanner.doNsdQuery();
            assertEquals("/mdns {\"dev_ip\":\"10.0.0.5\",\"dev_mac\":\"00:11:32:00:00:05\",\"service_name\":\"nas\","
                    + "\"service_type\":\"_smb._tcp.\",\"hostname\":\"nas.local\",\"port\":\"445\",\"txt\":[]}",
                    posts.poll(10, TimeUnit.SECONDS));
            assertNull(posts.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
            System.clearProperty("drs.server");
        }
    }

    /** Robolectric's NsdManager, which answers a stop on the caller's thread, failing each start or each stop when told. */
    @Implements(NsdManager.class)
    public static class ShadowFailingNsdManager extends ShadowNsdManager {
        static String sFail = "";

        @Implementation
        @Override
        protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
            if (sFail.equals("start")) {
                listener.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR);
            } else {
                super.discoverServices(type, protocol, listener);
            }
        }

        @Implementation
        @Override
        protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
            if (sFail.equals("stop")) {
                listener.onStopDiscoveryFailed(getDiscoveryListenerServiceType(listener), NsdManager.FAILURE_INTERNAL_ERROR);
            } else {
                super.stopServiceDiscovery(listener);
            }
        }
    }

    @Test
    @Config(shadows = ShadowFailingNsdManager.class)
    public void nsdScanEndsWhenTheStopIsAnsweredAtOnceOrTheStartOrStopFails() throws Exception {
        DeviceScanUtil util = new DeviceScanUtil();
        util.initScan(RuntimeEnvironment.getApplication(), "p", "v", "d", "k", "", null);
        for (String fail : new String[] {"", "start", "stop"}) {
            ShadowFailingNsdManager.sFail = fail;
            FutureTask<Void> scan = new FutureTask<>(new NsdScanner(util)::scan, null);
            new Thread(scan).start();
            scan.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void smbScanGoesOnPastAHostItCannotConnectTo() throws Exception {
        DeviceScanUtil util = new DeviceScanUtil();
        // a connect to the loopback broadcast fails at once, as to a network that is unreachable
        for (String ip : new String[] {"127.255.255.255", "127.0.0.1"}) {
            DeviceInfo dev = new DeviceInfo();
            dev.setIpAdder(ip);
            util.mDeviceInfos.put(ip, dev);
        }
        try (ServerSocket smb = new ServerSocket(445, 1, InetAddress.getByName("127.0.0.1"))) {
            smb.setSoTimeout(5000);
            new SmbScanner(util).doSmbScan();
            try (Socket host = smb.accept()) {
                // the SMB negotiate request, 0x85 bytes long
                assertEquals(0x85, new DataInputStream(host.getInputStream()).readInt());
            }
        }
    }

    @Test
    public void upnpProtocolQueryAndDetailAddresses() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer server = server(requests, "<scpd>\n  <actionList>\n    <action>\n      <name>GetProtocolInfo</name>\n"
                + "    </action>\n  </actionList>\n</scpd>\n");
        String host = System.getProperty("drs.server");
        try {
            UPNPServiceInfo service = new UPNPServiceInfo();
            service.serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";
            service.scpdURL = "/scpd.xml";
            service.controlURL = "/control";
            service.getActionList(host);
            assertEquals("/scpd.xml ", requests.poll(10, TimeUnit.SECONDS));
            assertTrue(requests.poll(10, TimeUnit.SECONDS).startsWith("/control <?xml"));

            DeviceScanUtil util = new DeviceScanUtil();
            util.mIpMacMap.put("127.0.0.1", "00:11:32:00:00:05");
            new UpnpScanner(util).remoteDeviceAdded(null, new RemoteDevice(new RemoteDeviceIdentity(new URL(host + "/desc.xml")),
                    new DeviceDetails("Box", new ManufacturerDetails("Acme", new URI("http://www.acme.example/")),
                            new ModelDetails("B1", null, null, new URI("http://www.acme.example/b1")), null)));
            JSONObject post = new JSONObject(requests.poll(10, TimeUnit.SECONDS).substring(2));
            assertEquals("http://www.acme.example/", post.getString("manufacturerURL"));
            assertEquals("http://www.acme.example/b1", post.getString("modelURL"));
        } finally {
            server.stop(0);
            System.clearProperty("drs.server");
        }
    }
}
