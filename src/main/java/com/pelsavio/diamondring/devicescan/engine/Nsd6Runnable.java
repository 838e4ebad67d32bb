/*
 * Runs the IPv6 side of a multicast DNS scan on its own thread, driven by a shared DNSSdScanner.
 * While the scanner's isStop flag is false, the loop sends a service-enumeration PTR query to the
 * scanner's IPv6 multicast address, spacing sends at least 250 or 500 ms apart. It then blocks on
 * receive and parses each datagram. For responses from IPv6 senders, every answer and additional
 * record is copied into the scanner's mDNSData6 map under mDNSLock6. When the loop ends, it closes
 * the scanner's IPv6 socket and sets that field to null, so the socket can't be used after this
 * runnable finishes.
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Nsd6Runnable implements Runnable {
    private final static String TAG = "Nsd6Runnable";
    private DNSSdScanner mScanner = null;
    Nsd6Runnable(DNSSdScanner scanner) {
        mScanner = scanner;
    }

    /**
     * Copies one parsed record into a DNSFeedbackData and files it under the sender's address
     * string; because each sender's records sit in a HashSet, repeated records collapse only as
     * far as DNSFeedbackData equality allows.
     */
    private void addData6(String from, DNSData data) {
        DNSFeedbackData item = new DNSFeedbackData();
        item.domain         = data.getDomainName();
        item.type_index     = data.getDNSType().getValue();
        item.class_index    = data.getDNSClass().getValue();
        item.ttl            = data.getTTL();
        item.len            = data.getLength();
        item.data.addAll(data.getDNSData());

        // The map is shared with other users of the scanner, so the check-then-put that creates a
        // sender's set runs under mDNSLock6.
        mScanner.mDNSLock6.lock();
        if (mScanner.mDNSData6.containsKey(from)) {
            Set<DNSFeedbackData> list = mScanner.mDNSData6.get(from);
            list.add(item);
        } else {
            Set<DNSFeedbackData> list = new HashSet<DNSFeedbackData>();
            list.add(item);
            mScanner.mDNSData6.put(from, list);
        }
        mScanner.mDNSLock6.unlock();
    }

    /**
     * Stores both the answer and the additional sections; records from senders that are not IPv6
     * are dropped.
     */
    private void addResponseData6(String from, DnsResponse resp) {
        try {
            // The argument is the textual address taken from the received packet, so getByName
            // parses it rather than doing a name lookup.
            InetAddress addr = InetAddress.getByName(from);
            if (addr instanceof Inet6Address) {
                if (resp.getANSCount() > 0) {
                    List<DNSData> list = resp.getANSList();
                    for(DNSData data:list) {
                        addData6(from, data);
                    }
                }
                if (resp.getADDCount() > 0) {
                    List<DNSData> list = resp.getADDList();
                    for(DNSData data:list) {
                        addData6(from, data);
                    }
                }
            }
        } catch (UnknownHostException e) {
            Logger.e(TAG, "[addResponseData6] failed:" + e.toString());
        }
    }

    private void parseMulticast6Response(String from, DnsResponse resp) {
        addResponseData6(from, resp);
    }

    @Override
    public void run() {
        // Without a bound socket and target group, there is nothing to send to or receive from.
        if (mScanner.mMCSocket6 == null || mScanner.mMCAddr6 == null)
            return;

        // Minimum gap in milliseconds between enumeration queries: 500 on a big network, 250
        // otherwise.
        Integer intval = 500;
        if (!mScanner.mDSUtil.isBigNetwork)
            intval = 250;

        long otime = 0;
        byte[] buffer = new byte[32768];
        while (!mScanner.isStop) {
            try {
                /*
                 * re-send the service enumeration query once the interval has passed
                 */
                long now = System.currentTimeMillis();
                // Because otime starts at 0, the first pass always sends; receive blocks, so later
                // sends wait for the next packet or error, and the gap is a minimum rather than a
                // fixed period.
                if (now - otime >= intval) {
                    try {
                        byte[] packet = NetworkUtil.createDNSPacket("_services._dns-sd._udp.local.",
                                NetworkUtil.DnsResourceRecord.TYPE_PTR, NetworkUtil.DnsClass.CLASS_IN);
                        DatagramPacket dgram = new DatagramPacket(packet, 0, packet.length, mScanner.mMCAddr6, DNSSdScanner.MDNS_PORT);
                        mScanner.mMCSocket6.send(dgram);
                    } catch (IOException e) {
                    }
                    otime = now;
                }

                // A fresh packet each pass resets its length to the full 32768-byte buffer, so a
                // short datagram does not cap the size of the next one.
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                mScanner.mMCSocket6.receive(dp);

                String from = dp.getAddress().getHostAddress();
                DnsResponse resp = NetworkUtil.getDNSResponse(new DnsByteArrayInputStream(
                        dp.getData(), dp.getLength()));
                if (resp != null && resp.isResponse())
                    parseMulticast6Response(from, resp);
            } catch (IOException e) {
                Logger.d(TAG, "[run] get message:" + e.toString());
            }
        }
        // Runs only after isStop is seen, so the socket is closed by the same thread that used it.
        mScanner.mMCSocket6.close();
        mScanner.mMCSocket6 = null;
    }
}
