/*
 * Probes each target address with a NetBIOS node status request and records each reply. scan()
 * binds one UDP socket to this phone's address and starts a receiver thread that parses each reply
 * into mDeviceServices under mServiceLock. It sends the same request to each entry of mTargets,
 * waits for late replies, then closes the socket to end the receiver and joins it. mTargets must
 * be filled and mDSUtil.mSelfAddr set before scan().
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sends a NetBIOS node status query to each target. The answers give the host's NetBIOS name and
 * MAC; the queries themselves make the kernel resolve every live host into its neighbour table.
 */
class NetBTScanner extends ScannerBase {
    private static final String TAG = "NetBTScanner";
    private static final int NETBIOS_PORT = 137;
    private static final int LISTEN_MS = 1500;

    /** Addresses to query, set before scan(). */
    List<String> mTargets = new ArrayList<>();

    NetBTScanner(DeviceScanUtil dsUtil) {
        super(dsUtil);
    }

    /** Node status request (NBSTAT, class IN) for the wildcard name "*". */
    private static byte[] nodeStatusRequest() {
        // Bytes not set here stay zero.
        byte[] packet = new byte[50];
        packet[0] = 0x44;
        packet[1] = 0x52;
        packet[5] = 1;
        packet[12] = 0x20;
        // "*" padded with zero bytes, each half byte encoded as 'A' + nibble
        packet[13] = 'C';
        packet[14] = 'K';
        for (int i = 15; i < 45; i++) {
            packet[i] = 'A';
        }
        packet[47] = 0x21;
        packet[49] = 1;
        return packet;
    }

    @Override
    public void scan() {
        final DatagramSocket socket;
        try {
            // Port 0 lets the system pick a free local port, and replies come back to that port.
            socket = new DatagramSocket(new InetSocketAddress(mDSUtil.mSelfAddr, 0));
        } catch (IOException e) {
            Logger.e(TAG, "[scan] can not open socket:" + e.toString());
            return;
        }
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                // No receive timeout is set, so receive blocks until a packet arrives or the
                // close() below makes it throw, after which isClosed ends the loop.
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);
                        socket.receive(dp);
                        // parseReply finishes before the next receive, so the single buffer is
                        // never overwritten while it is being parsed.
                        parseReply(dp.getAddress().getHostAddress(), dp.getData(), dp.getLength());
                    } catch (IOException e) {
                        Logger.d(TAG, "[receive] " + e.toString());
                    }
                }
            }
        });
        receiver.start();
        byte[] request = nodeStatusRequest();
        try {
            for (String target : mTargets) {
                if (!mDSUtil.getScanRunning()) {
                    break;
                }
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(target), NETBIOS_PORT));
                // The 4 ms gap between sends spreads 254 targets over about one second.
                Thread.sleep(4);
            }
            // LISTEN_MS gives late replies time to arrive. A stop during the sends skips the
            // remaining targets but still waits here.
            Thread.sleep(LISTEN_MS);
        } catch (IOException | InterruptedException e) {
            Logger.e(TAG, "[scan] " + e.toString());
        }
        // Closing the socket is what ends the receiver thread, which join then waits for.
        socket.close();
        try {
            receiver.join();
        } catch (InterruptedException e) {
            Logger.e(TAG, "[scan] " + e.toString());
        }
    }

    /** Node status answer: header, name, type, class, TTL, length, the name table, then the MAC. */
    void parseReply(String ip, byte[] data, int length) {
        // Skips the 12-byte header; any packet no longer than that is ignored.
        int pos = 12;
        if (length <= pos) {
            return;
        }
        // The name is either a 2-byte pointer, marked by the top two bits, or a length byte, that
        // many bytes and a closing zero, hence length + 2. For example, a 32-byte encoded name
        // takes 34 bytes.
        pos += (data[pos] & 0xC0) == 0xC0 ? 2 : (data[pos] & 0xFF) + 2;
        // Skips type, class, TTL and data length: 2 + 2 + 4 + 2 bytes.
        pos += 10;
        if (length <= pos) {
            return;
        }
        int count = data[pos++] & 0xFF;
        String nbName = "";
        // Each entry is 18 bytes: 15 name characters, a suffix byte and two flag bytes. A
        // truncated table drops the whole reply, so nothing is stored for that host.
        for (int i = 0; i < count; i++, pos += 18) {
            if (pos + 18 > length) {
                return;
            }
            int flags = ((data[pos + 16] & 0xFF) << 8) | (data[pos + 17] & 0xFF);
            // the unique (not group) name with suffix 0x00 is the workstation name
            if (nbName.isEmpty() && data[pos + 15] == 0 && (flags & 0x8000) == 0) {
                nbName = new String(data, pos, 15, StandardCharsets.US_ASCII).trim();
            }
        }
        String mac = "";
        if (pos + 6 <= length) {
            int sum = 0;
            for (int i = 0; i < 6; i++) {
                mac += String.format(Locale.US, i == 0 ? "%02x" : ":%02x", data[pos + i] & 0xFF);
                // The OR of the six bytes is zero only when all of them are zero, and such a MAC
                // is stored as empty.
                sum |= data[pos + i];
            }
            mac = sum == 0 ? "" : mac;
        }
        Logger.i(TAG, "NetBIOS " + ip + ": " + nbName + ", " + mac);
        mDSUtil.mServiceLock.lock();
        DeviceServiceInfo serviceData = mDSUtil.mDeviceServices.get(ip);
        if (serviceData == null) {
            serviceData = new DeviceServiceInfo();
        }
        // Both values are overwritten even when empty, so a later reply from the same host
        // replaces what an earlier one gave.
        serviceData.nbName = nbName;
        serviceData.nbMacAddr = mac;
        mDSUtil.mDeviceServices.put(ip, serviceData);
        mDSUtil.mServiceLock.unlock();
    }
}
