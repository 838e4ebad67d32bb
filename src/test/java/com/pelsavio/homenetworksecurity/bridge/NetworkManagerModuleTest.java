/*
 * Tests the "NetworkManager" module on a Wi-Fi network faked with Robolectric shadows, where every
 * address is 127.0.0.1. Events the module sends to JS appear on standard output, so setUp captures
 * System.out in mOut, and waitFor polls it for an expected JSON line. Callback answers go to the
 * mResults queue, and next takes them one at a time with a timeout. The box tests either start an
 * external java process as the box or play the box themselves over UDP port 24313 and TCP port
 * 25656.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.pelsavio.homenetworksecurity.service.AutoSwitchAgent;
import com.pelsavio.homenetworksecurity.service.BoxLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The "NetworkManager" module on a Wi-Fi of this machine (127.0.0.1/32, gateway 127.0.0.1), with
 * stubs/DiamondBox.java as the box.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerModuleTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WifiManager mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
    /**
     * A blocking queue because callbacks may arrive on worker threads; next waits on it.
     */
    private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    /**
     * Saved in setUp and put back by restoreOutput.
     */
    private PrintStream mStdout;
    private NetworkManagerModule mModule;

    @Before
    public void setUp() throws Exception {
        mStdout = System.out;
        System.setOut(new PrintStream(mOut, true));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("HomeLAN");
        shadowOf(info).setBSSID("02:1a:11:f0:00:01");
        shadowOf(info).setMacAddress("a4:5e:60:c2:19:0b");
        shadowOf(mWifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        dhcp.gateway = 0x0100007F;
        shadowOf(mWifi).setDhcpInfo(dhcp);
        // Wi-Fi is the active network by default; tests switch it to mobile when they need that
        // case.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        // BoxLocator is a process-wide singleton; each test's device is a new one.
        ReflectionHelpers.setStaticField(BoxLocator.class, "_instance", null);
        ReactApplicationContext context = new ReactApplicationContext(mApp);
        context.setActive(true);
        mModule = new NetworkManagerModule(context);
    }

    @After
    public void restoreOutput() {
        System.setOut(mStdout);
    }

    /**
     * Installs a connected NetworkInfo of the given type as the connectivity manager's active
     * network.
     */
    private void setActiveNetwork(int type) {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private Object next() throws InterruptedException {
        // Returns null if nothing arrives within 10 seconds.
        return mResults.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void hostIsLookedUpReachabilityIsWifiAndTheLocalAddressIsNotLoopback() throws Exception {
        // An empty host name should never answer; the isEmpty check at the end confirms no extra
        // answer was queued.
        mModule.lookupHost("", args -> mResults.add("empty name answered"));
        mModule.lookupHost("localhost", args -> mResults.add(args[0]));
        assertEquals("127.0.0.1", next());
        mModule.getReachabilityStatus(args -> mResults.add(args[0]));
        // Reachability 2 is what the module reports while Wi-Fi is the active network.
        assertEquals(2, next());
        mModule.getLocalIP(args -> mResults.add(String.valueOf(args[0])));
        String ip = (String) next();
        assertTrue(ip, ip.equals("null") || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
        assertTrue(mResults.isEmpty());
    }

    @Test
    public void wifiSecurityNamesTheNetworkAndItsKeyManagementOnlyOnWifi() throws Exception {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is stored in quotes as Android does for configured networks. The module reports
        // it without them.
        config.SSID = "\"HomeLAN\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        WifiInfo info = mWifi.getConnectionInfo();
        // Links the connection to the added network, so the module can find its key management.
        shadowOf(info).setNetworkId(mWifi.addNetwork(config));
        mModule.getWifiSecurity(args -> mResults.add(args[0].toString()), args -> mResults.add(args[0]));
        // WPA_PSK is reported as "WPA2" and the network is not public.
        assertEquals("{\"ssid\":\"HomeLAN\",\"bssid\":\"02:1a:11:f0:00:01\",\"isPublic\":false,"
                + "\"security\":\"WPA2\"}", next());

        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        mModule.getWifiSecurity(args -> mResults.add(args[0]), args -> mResults.add(args[0]));
        // On a mobile connection the error callback gets this message.
        assertEquals("WiFi is not available", next());
    }

    @Test
    public void discoveredHostsMarkTheGatewayAndThisPhone() throws Exception {
        mModule.discoverHosts(args -> mResults.add(args[0].toString()));
        assertTrue(((String) next()).contains(
                "\"127.0.0.1\":{\"mac\":\"a4:5e:60:c2:19:0b\",\"isGateway\":true,\"isLocalhost\":true}"));
    }

    @Test
    public void boxIsFoundAndEveryAutoSwitchCheckIsReported() throws Exception {
        // Runs a separate JVM as the box, with box.id set and "1234" as its argument.
        Process box = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-Dbox.id=BOX-TEST-01", "stubs/DiamondBox.java", "1234")
                .redirectErrorStream(true).start();
        try {
            // Waits for the box's first output line, so it is listening before the probe is sent.
            new BufferedReader(new InputStreamReader(box.getInputStream())).readLine();
            // Starts discovery on UDP port 24313; the box answers with its id, host, LED status
            // and time.
            mModule.startOhiyo(24313, 0, "");
            assertTrue(waitFor("{\"event\":\"ohiyo\",\"data\":{\"result\":\"BOX-TEST-01\",\"host\":\"127.0.0.1\","
                    + "\"ledStatus\":\"1\",\"boxTime\":"));
            // The same event also carries modelVersion 2.
            assertTrue(mOut.toString().contains("\"modelVersion\":2}}"));

            // The box was started with 1234, so this code succeeds and "0000" below fails.
            mModule.triggerAutoSwitch("127.0.0.1", "1234");
            assertTrue(waitFor("{\"event\":\"autoswitch\",\"data\":{\"result\":true}}"));
            // A pause between the two switch attempts so the second does not overlap the first.
            Thread.sleep(300);
            mModule.triggerAutoSwitch("127.0.0.1", "0000");
            assertTrue(waitFor("{\"event\":\"autoswitch\",\"data\":{\"result\":false}}"));
        } finally {
            // destroy then waitFor so the box process has exited and released its ports before the
            // next test.
            box.destroy();
            box.waitFor();
        }
    }

    @Test
    public void boxIdIsReadFromItsOwnRecordWhereverItStands() throws Exception {
        // "DIAD", a status record (LED on, XOR-ed with the app's key), then the box id record.
        byte[] status = {0, 1, 0, 1, 1};
        // Each status byte is XOR-ed with the matching byte of this key, as the module expects.
        byte[] key = "9681784ADFC8A822".getBytes();
        for (int i = 0; i < status.length; i++) {
            status[i] ^= key[i];
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write("DIAD".getBytes());
        // Four bytes head each record, ending with the record's length: 5 for the status here and
        // 11 for the id below.
        answer.write(new byte[] {0, 5, 0, (byte) status.length});
        answer.write(status);
        answer.write(new byte[] {0, 1, 0, 11});
        answer.write("BOX-TEST-02".getBytes());
        // The test binds the discovery port itself and plays the box.
        try (DatagramSocket box = new DatagramSocket(new InetSocketAddress("127.0.0.1", 24313))) {
            mModule.startOhiyo(24313, 0, "");
            DatagramPacket hello = new DatagramPacket(new byte[64], 64);
            // Receives the app's probe so the reply can go back to its source address.
            box.receive(hello);
            box.send(new DatagramPacket(answer.toByteArray(), answer.size(), hello.getSocketAddress()));
            assertTrue(waitFor("{\"event\":\"ohiyo\",\"data\":{\"result\":\"BOX-TEST-02\",\"host\":\"127.0.0.1\","
                    + "\"ledStatus\":\"1\""));
        } finally {
            // Stops discovery even if the check fails, so its socket does not reach later tests.
            mModule.stopOhiyo();
        }
    }

    @Test
    public void autoSwitchTakesAReplyInPiecesAndReportsAConnectionClosedUnanswered() throws Exception {
        // The expected 20-byte SHA-1 reply for code 1234.
        byte[] reply = AutoSwitchAgent.SHA1("Hello!Diamond1234");
        try (ServerSocket box = new ServerSocket(25656, 1, InetAddress.getByName("127.0.0.1"))) {
            mModule.triggerAutoSwitch("127.0.0.1", "1234");
            try (Socket app = box.accept()) {
                // Reads the app's 20-byte request before answering.
                app.getInputStream().readNBytes(20);
                // The reply is sent as two 10-byte halves 300 ms apart, so the module must keep
                // reading until it has all 20 bytes.
                app.getOutputStream().write(reply, 0, 10);
                app.getOutputStream().flush();
                Thread.sleep(300);
                app.getOutputStream().write(reply, 10, 10);
                assertTrue(waitFor("{\"event\":\"autoswitch\",\"data\":{\"result\":true}}"));
            }
            Thread.sleep(300);
            mModule.triggerAutoSwitch("127.0.0.1", "1234");
            // A connection closed with no reply is reported as result false.
            box.accept().close();
            assertTrue(waitFor("{\"event\":\"autoswitch\",\"data\":{\"result\":false}}"));
        }
    }

    private boolean waitFor(String line) throws InterruptedException {
        // Polls up to 200 times every 50 ms, about 10 seconds, before giving up.
        for (int i = 0; i < 200 && !mOut.toString().contains(line); i++) {
            Thread.sleep(50);
        }
        return mOut.toString().contains(line);
    }
}
