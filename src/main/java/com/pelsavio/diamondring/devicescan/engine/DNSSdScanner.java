/*
 * Runs a raw multicast DNS scan over IPv4 and IPv6 and later reports what was heard. scan() resets
 * the shared maps, opens one socket per group on this phone's Wi-Fi interface, and starts
 * NsdRunnable and Nsd6Runnable on their own threads. Those threads fill mAddrList and, under
 * mDNSLock or mDNSLock6, the per-host record sets. stop() raises isStop and joins both threads,
 * and doDnsSdQuery() then merges the two maps and posts each host's records to the /mdns endpoint.
 * Calls go scan, stop, doDnsSdQuery; stop may be called again afterwards because it skips null
 * threads.
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw mDNS scan: NsdRunnable and Nsd6Runnable query the mDNS groups of the Wi-Fi interface and
 * gather every record each host sends back; the records are then posted to the server per host.
 */
class DNSSdScanner extends ScannerBase {
    private static final String TAG = "DNSSdScanner";
    static final int MDNS_PORT = 5353;

    MulticastSocket mMulticastSocket;
    InetAddress mMulticastAddr;
    MulticastSocket mMCSocket6;
    InetAddress mMCAddr6;
    /**
     * Starts true so nothing counts as running before scan(). It is volatile because the receive
     * threads read it while stop() writes it from another thread.
     */
    volatile boolean isStop = true;
    // hosts that answered the service enumeration; NsdRunnable sends them reverse queries
    Map<String, Integer> mAddrList = new ConcurrentHashMap<>();
    /**
     * Keyed by host address. It is a plain HashMap, so every read or write goes through mDNSLock,
     * and mDNSData6 likewise through mDNSLock6.
     */
    Map<String, Set<DNSFeedbackData>> mDNSData = new HashMap<>();
    ReentrantLock mDNSLock = new ReentrantLock();
    Map<String, Set<DNSFeedbackData>> mDNSData6 = new HashMap<>();
    ReentrantLock mDNSLock6 = new ReentrantLock();

    private Thread mThread;
    private Thread mThread6;
    private String serverUrl = "";

    DNSSdScanner(DeviceScanUtil dsUtil) {
        super(dsUtil);
        // Built once here, so a server address changed later in dsUtil is not picked up by this
        // scanner.
        serverUrl = dsUtil.getDrServer() + "/mdns";
    }

    @Override
    public void scan() {
        isStop = false;
        // Cleared first so records from an earlier scan are not posted again.
        mAddrList.clear();
        mDNSData.clear();
        mDNSData6.clear();
        try {
            // Both are address literals, so no name lookup happens; if either fails, scan()
            // returns and neither thread is started.
            mMulticastAddr = InetAddress.getByName("224.0.0.251");
            mMCAddr6 = InetAddress.getByName("ff02::fb");
        } catch (IOException e) {
            Logger.e(TAG, "[scan] " + e.toString());
            return;
        }
        // A socket is null when the phone has no address of that family or the join fails; both
        // threads are started in either case.
        mMulticastSocket = openSocket(mMulticastAddr, mDSUtil.mSelfAddr);
        mMCSocket6 = openSocket(mMCAddr6, mDSUtil.mSelfAddr6);
        mThread = new Thread(new NsdRunnable(this));
        mThread.start();
        mThread6 = new Thread(new Nsd6Runnable(this));
        mThread6.start();
    }

    /**
     * A socket on the mDNS port of the interface that holds self. The short timeout lets the
     * receive loops see isStop.
     */
    private MulticastSocket openSocket(InetAddress group, InetAddress self) {
        if (self == null) {
            return null;
        }
        MulticastSocket socket = null;
        try {
            // Created unbound so that SO_REUSEADDR can be set before bind, which lets the mDNS
            // port be shared with other listeners on the phone.
            socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(MDNS_PORT));
            socket.setSoTimeout(250);
            NetworkInterface nif = NetworkInterface.getByInetAddress(self);
            socket.setNetworkInterface(nif);
            socket.joinGroup(new InetSocketAddress(group, MDNS_PORT), nif);
            return socket;
        } catch (IOException e) {
            Logger.e(TAG, "[openSocket] " + group + " on " + self + " failed:" + e.toString());
            if (socket != null) {
                socket.close();
            }
            return null;
        }
    }

    /** Ends both receive loops; each closes its socket. */
    void stop() {
        isStop = true;
        try {
            // Joins mThread first, then mThread6. An interrupt ends the waiting early, yet both
            // fields are still cleared below.
            for (Thread t : new Thread[] {mThread, mThread6}) {
                if (t != null) {
                    t.join();
                }
            }
        } catch (InterruptedException e) {
            Logger.i(TAG, "stop failed:" + e.toString());
        }
        mThread = null;
        mThread6 = null;
    }

    /** Posts the records gathered from each host whose MAC is known. */
    void doDnsSdQuery() {
        // Copies each map under its own lock, so the JSON building and server calls below run
        // without holding either lock.
        Map<String, Set<DNSFeedbackData>> all = new HashMap<>();
        mDNSLock.lock();
        all.putAll(mDNSData);
        mDNSLock.unlock();
        mDNSLock6.lock();
        all.putAll(mDNSData6);
        mDNSLock6.unlock();
        for (Map.Entry<String, Set<DNSFeedbackData>> entry : all.entrySet()) {
            String ip = entry.getKey();
            String mac = mDSUtil.getMacAddress(ip);
            // Hosts for which getMacAddress gives an empty string are not posted at all.
            if (mac.length() == 0) {
                continue;
            }
            try {
                // One JSON object per distinct record. The ttl sent is that of whichever equal
                // record the set kept, since records differing only in TTL count as one.
                JSONArray records = new JSONArray();
                for (DNSFeedbackData item : entry.getValue()) {
                    JSONObject record = new JSONObject();
                    record.put("domain", item.domain);
                    record.put("type", item.type_index);
                    record.put("class", item.class_index);
                    record.put("ttl", item.ttl);
                    record.put("len", item.len);
                    record.put("data", new JSONArray(item.data));
                    records.put(record);
                }
                JSONObject req = new JSONObject();
                req.put("dev_ip", ip);
                req.put("dev_mac", mac);
                req.put("records", records);
                // One request per host. A JSONException drops only that host, and the loop goes on
                // to the next.
                mDSUtil.queryServer("doDnsSdQuery", serverUrl, req, true);
            } catch (JSONException e) {
                Logger.e(TAG, "[doDnsSdQuery] " + e.toString());
            }
        }
    }
}
