/*
 * Runs the IPv4 side of a multicast DNS scan on its own thread, driven by a shared DNSSdScanner.
 * While isStop is false, it sends a service-enumeration PTR query to the IPv4 multicast group at
 * least 250 or 500 ms apart, along with a reverse PTR query for every address in the scanner's
 * mAddrList. Each received response goes through parseResponse, which adds the sender to mAddrList
 * if it listed services and stores all of its records in mDNSData under mDNSLock. A response that
 * has neither a reverse PTR answer for the sender nor a device-info TXT record triggers an
 * immediate reverse query to that sender. On exit, the IPv4 socket is closed and cleared.
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class NsdRunnable implements Runnable {
    private final static String TAG = "NsdRunnable";
    private DNSSdScanner mScanner = null;
    NsdRunnable(DNSSdScanner scanner) {
        mScanner = scanner;
    }

    /*
     * Send a reverse (PTR) query for the given address
     */
    private void doArpaQuery(String ip) {
        try {
            // Checked first so that no reverse query goes out once the scan has been told to stop.
            if (mScanner.isStop) {
                Logger.i(TAG, "[doArpaQuery] stop signal, just return");
                return;
            }
            InetAddress addr = InetAddress.getByName(ip);
            // Picks the socket by address family; IPv6 targets go over the IPv6 multicast socket,
            // which may be set up independently of the IPv4 one.
            if (addr instanceof Inet6Address && mScanner.mMCSocket6 != null
                    && mScanner.mMCAddr6 != null) {
                String reverse_query = NetworkUtil.getArpaAddr6(ip);
                byte[] packet = NetworkUtil.createDNSPacket(reverse_query,
                        NetworkUtil.DnsResourceRecord.TYPE_PTR, NetworkUtil.DnsClass.CLASS_IN);
                // The IPv6 loop sets mMCSocket6 to null when it ends, so the field is checked
                // again just before sending.
                if (mScanner.mMCSocket6 != null) {
                    DatagramPacket dgram = new DatagramPacket(packet, 0, packet.length,
                            mScanner.mMCAddr6, DNSSdScanner.MDNS_PORT);
                    mScanner.mMCSocket6.send(dgram);
                }
            } else if (addr instanceof Inet4Address && mScanner.mMulticastSocket != null
                    && mScanner.mMulticastAddr != null) {
                // Builds the reverse-lookup name for an IPv4 address and asks for its PTR record
                // over the IPv4 group.
                String reverse_query = NetworkUtil.getArpaAddr(ip);
                byte[] packet = NetworkUtil.createDNSPacket(reverse_query,
                        NetworkUtil.DnsResourceRecord.TYPE_PTR, NetworkUtil.DnsClass.CLASS_IN);
                DatagramPacket dgram = new DatagramPacket(packet, 0, packet.length,
                        mScanner.mMulticastAddr, DNSSdScanner.MDNS_PORT);
                mScanner.mMulticastSocket.send(dgram);
            } else
                Logger.e(TAG, "[doArpaQuery] invalid parameters");
        } catch (IOException e) {
            // A failed send is only logged; callers keep looping, so one bad address does not stop
            // the rest.
            Logger.i(TAG, "[doArpaQuery] failed:" + e.toString());
        }
    }

    /**
     * Collects the service types an enumeration answer lists; any such answer makes the sender a
     * target of later reverse queries, and all records are stored whether or not it lists any.
     */
    private void parseResponse(String ip, DnsResponse resp) {
        List<String> serviceList = new ArrayList<String>();
        for (DNSData data : resp.getANSList()) {
            if (data.getDNSType() == NetworkUtil.DnsResourceRecord.TYPE_PTR
                    && data.getDNSClass() == NetworkUtil.DnsClass.CLASS_IN
                    && data.getDomainName().equals("_services._dns-sd._udp.local.")
                    && data.getDataService() != null)
                serviceList.add(data.getDataService());
        }

        if (serviceList.size() != 0) {
            // Only the key matters here: run iterates mAddrList.keySet() each interval and sends a
            // reverse query to each address.
            mScanner.mAddrList.put(ip, 1);
        }
        addResponseData(ip, resp);
    }

    /**
     * Returns true when the answers contain a PTR record for the reverse name of ip that has a
     * target; the device-info TXT lookup after that only feeds logging and never changes the
     * result.
     */
    private boolean isMdnsAns(String ip, DnsResponse resp) {
        if (resp.getANSCount() == 0)
            return false;

        DNSData data = null;
        for (DNSData v : resp.getANSList()) {
            if (v.getDNSType() == NetworkUtil.DnsResourceRecord.TYPE_PTR
                    && v.getDNSClass() == NetworkUtil.DnsClass.CLASS_IN
                    && v.getDomainName().equals(NetworkUtil.getArpaAddr(ip))
                    && v.getDataService() != null) {
                data = v;
                break;
            }
        }

        if (data == null)
            return false;

        String value = data.getDataService();
        // Takes the target up to its first dot, or the whole target if it has none; for example, a
        // target of "host.local." gives the TXT name "host._device-info._tcp.local.".
        int index = value.indexOf('.');
        if (index < 0)
            index = value.length();
        String servicePrefix = value.substring(0, index);
        String deviceInfoName = servicePrefix + "._device-info._tcp.local.";
        DNSData devInfoData = null;
        for (DNSData v : resp.getANSList()) {
            if (v.getDNSType() == NetworkUtil.DnsResourceRecord.TYPE_TXT
                    && v.getDNSClass() == NetworkUtil.DnsClass.CLASS_IN
                    && v.getDomainName().equals(deviceInfoName) && v.getDataTxtList() != null) {
                devInfoData = v;
                break;
            }
        }

        // The device-info record may arrive in the additional section rather than the answers, so
        // that section is searched second.
        if (devInfoData == null) {
            for (DNSData v : resp.getADDList()) {
                if (v.getDNSType() == NetworkUtil.DnsResourceRecord.TYPE_TXT
                        && v.getDNSClass() == NetworkUtil.DnsClass.CLASS_IN
                        && v.getDomainName().equals(deviceInfoName) && v.getDataTxtList() != null) {
                    devInfoData = v;
                    break;
                }
            }
        }

        // try to get model and OS information
        String str = null;
        if (devInfoData != null) {
            for (String s : devInfoData.getDataTxtList()) {
                // Entries are split at the first '='; for example, "model=abc" gives key "model"
                // and value "abc", and an entry with no '=' is skipped.
                int delim = s.indexOf('=');
                if (delim < 0)
                    continue;
                String key = s.substring(0, delim);
                String val = s.substring(delim + 1, s.length());
                if (key.equals("model")) {
                    Logger.i(TAG, "[isMdnsAns]e = " + val);
                    continue;
                } else if (key.equals("osxvers"))
                    str = "OSX:" + val;

                Logger.i(TAG, "[isMdnsAns]str = " + str);
            }
        }
        return true;
    }

    /**
     * Returns true when any answer is a TXT record whose name ends in "._device-info._tcp.local."
     * and that has a text list; parsing the entries below only logs values.
     */
    private boolean isDeviceInfo(String ip, DnsResponse resp) {
        if (resp.getANSCount() == 0)
            return false;

        DNSData data = null;
        for (DNSData v : resp.getANSList()) {
            if (v.getDNSType() == NetworkUtil.DnsResourceRecord.TYPE_TXT
                    && v.getDNSClass() == NetworkUtil.DnsClass.CLASS_IN
                    && v.getDomainName().endsWith("._device-info._tcp.local.")
                    && v.getDataTxtList() != null) {
                data = v;
                break;
            }
        }

        if (data == null)
            return false;

        String domain = data.getDomainName();
        int index = domain.indexOf('.');
        if (index < 0)
            index = domain.length();
        String servicePrefix = domain.substring(0, index);

        // get model and OS information
        String str = null;
        // Same key=value split as in isMdnsAns: "osxvers" values are logged with an "OSX:" prefix,
        // and "model" values are logged directly.
        for (String s : data.getDataTxtList()) {
            int delim = s.indexOf('=');
            if (delim < 0)
                continue;
            String key = s.substring(0, delim);
            String val = s.substring(delim + 1, s.length());
            if (key.equals("model")) {
                Logger.i(TAG, "[isDeviceInfo] str2 =" + val);
                continue;
            } else if (key.equals("osxvers")) {
                str = "OSX:" + val;
            }

            Logger.i(TAG, "[isDeviceInfo] str =" + str);
        }
        return true;
    }

    /**
     * IPv4 counterpart of the record store: copies one record and files it under the sender in
     * mDNSData, creating that sender's set under mDNSLock.
     */
    private void addData(String from, DNSData data) {
        DNSFeedbackData item = new DNSFeedbackData();
        item.domain         = data.getDomainName();
        item.type_index     = data.getDNSType().getValue();
        item.class_index    = data.getDNSClass().getValue();
        item.ttl            = data.getTTL();
        item.len            = data.getLength();
        item.data.addAll(data.getDNSData());

        mScanner.mDNSLock.lock();
        if (mScanner.mDNSData.containsKey(from)) {
            Set<DNSFeedbackData> list = mScanner.mDNSData.get(from);
            list.add(item);
        } else {
            Set<DNSFeedbackData> list = new HashSet<DNSFeedbackData>();
            list.add(item);
            mScanner.mDNSData.put(from, list);
        }
        mScanner.mDNSLock.unlock();
    }
    private void addResponseData(String from, DnsResponse resp) {
        // Senders that NetworkUtil.isIPv4 rejects are not recorded in the IPv4 map.
        if (!NetworkUtil.isIPv4(from)) {
            return;
        }

        if (resp.getANSCount() > 0) {
            List<DNSData> list = resp.getANSList();
            for(DNSData data:list) {
                addData(from, data);
            }
        }
        if (resp.getADDCount() > 0) {
            List<DNSData> list = resp.getADDList();
            for(DNSData data:list) {
                addData(from, data);
            }
        }
    }

    @Override
    public void run() {
        if (mScanner.mMulticastSocket == null || mScanner.mMulticastAddr == null)
            return;

        // Minimum gap in milliseconds between query rounds: 500 on a big network, 250 otherwise.
        Integer intval = 500;
        if (!mScanner.mDSUtil.isBigNetwork)
            intval = 250;

        long otime = 0;
        byte[] buffer = new byte[32768];
        while (!mScanner.isStop) {
            try {
                /*
                 * re-send the service enumeration and reverse queries once the interval has passed
                 */
                long now = System.currentTimeMillis();
                // Because otime starts at 0, the first pass always sends; later rounds run only
                // when a receive returns or fails, so the gap is a minimum.
                if (now - otime >= intval) {
                    try {
                        byte[] packet = NetworkUtil.createDNSPacket("_services._dns-sd._udp.local.",
                                NetworkUtil.DnsResourceRecord.TYPE_PTR, NetworkUtil.DnsClass.CLASS_IN);
                        DatagramPacket dgram = new DatagramPacket(packet, 0, packet.length,
                                mScanner.mMulticastAddr, DNSSdScanner.MDNS_PORT);
                        mScanner.mMulticastSocket.send(dgram);

                        // Each round repeats the reverse query for every address that has answered
                        // an enumeration query so far; an IOException from the enumeration send
                        // skips these for that round.
                        for (String s : mScanner.mAddrList.keySet()) {
                            doArpaQuery(s);
                        }

                    } catch (IOException e) {
                    }
                    otime = now;
                }

                // A new packet each pass restores the full buffer length before receive.
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                mScanner.mMulticastSocket.receive(dp);

                String from = dp.getAddress().getHostAddress();
                DnsResponse resp = NetworkUtil.getDNSResponse(new DnsByteArrayInputStream(
                        dp.getData(), dp.getLength()));
                if (resp != null && resp.isResponse()) {
                    // parseResponse runs first, so the records are stored even when a reverse
                    // query is sent right afterwards.
                    parseResponse(from, resp);
                    // no reverse PTR or device-info answer yet: send a reverse query to the sender
                    if (!isMdnsAns(from, resp) && !isDeviceInfo(from, resp)) {
                        doArpaQuery(from);
                    }
                }
            } catch (IOException e) {
                // Receive and parse errors are logged and the loop continues until isStop is set.
                Logger.d(TAG, "[run] get message:" + e.toString());
            }
        }
        // Runs only after the loop sees isStop, then clears the field so other users see the
        // socket as gone.
        mScanner.mMulticastSocket.close();
        mScanner.mMulticastSocket = null;
    }
}
