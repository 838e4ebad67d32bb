/*
 * Gathers the phone's Wi-Fi facts through WifiManager, /proc/net/route and NetworkInterface, and
 * builds and parses the DNS messages the mDNS scanners exchange. The Wi-Fi lookups log or swallow
 * their failures and return "" or null. A query goes out through createDNSPacket, which encodes
 * one question. A reply comes back through getDNSResponse, which walks the header counts and calls
 * readRecord once per record, so each record must leave the stream on the next record's boundary.
 * The record-type and class enums turn wire numbers into constants and fall back to an unknown
 * constant.
 */
package com.pelsavio.diamondring.devicescan.engine;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Network facts of this phone (Wi-Fi address, gateway, MAC) and the DNS packet format that the
 * mDNS scanners speak.
 */
class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /** Kind of a name's length byte, given by its top two bits. */
    enum DNSLabel {
        /**
         * The top two bits of a name's length byte: 00 is a plain label length, 11 a compression
         * pointer, and 01 and 10 the extended and reserved kinds.
         */
        length(0x00), extended(0x40), reserved(0x80), position(0xC0);

        private final int mValue;

        DNSLabel(int value) {
            mValue = value;
        }

        /**
         * Masks the top two bits and returns the constant with that value; the four constants
         * cover all four masked values, so 0xC5 gives position and 0x05 gives length.
         */
        static DNSLabel getDNSLabel(int lengthByte) {
            for (DNSLabel label : values()) {
                if (label.mValue == (lengthByte & 0xC0)) {
                    return label;
                }
            }
            return length;
        }

        /** The low six bits: a label length, or the high bits of a pointer's offset. */
        static int getDNSLabelData(int lengthByte) {
            // For 0xC5 this gives 5; for a plain label byte of 0x07 it gives 7, the count of bytes
            // that follow.
            return lengthByte & 0x3F;
        }
    }

    /**
     * DNS record types by their wire code, e.g. 12 for PTR and 33 for SRV.
     */
    enum DnsResourceRecord {
        TYPE_UNKNOWN(0), TYPE_A(1), TYPE_PTR(12), TYPE_HINFO(13), TYPE_TXT(16), TYPE_AAAA(28),
        TYPE_SRV(33), TYPE_NSEC(47), TYPE_ANY(255);

        private final int mValue;

        DnsResourceRecord(int value) {
            mValue = value;
        }

        int getValue() {
            return mValue;
        }

        /**
         * An overload by wire code, beside the enum's own valueOf(String); a code with no
         * constant, such as 99, gives TYPE_UNKNOWN rather than null, so readRecord can switch on
         * the result.
         */
        static DnsResourceRecord valueOf(int value) {
            for (DnsResourceRecord type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            return TYPE_UNKNOWN;
        }
    }

    /**
     * DNS classes by wire code; readRecord strips the mDNS cache-flush bit before the lookup.
     */
    enum DnsClass {
        CLASS_UNKNOWN(0), CLASS_IN(1), CLASS_ANY(255);

        private final int mValue;

        DnsClass(int value) {
            mValue = value;
        }

        int getValue() {
            return mValue;
        }

        /**
         * Unknown codes give CLASS_UNKNOWN, never null.
         */
        static DnsClass valueOf(int value) {
            for (DnsClass cls : values()) {
                if (cls.mValue == value) {
                    return cls;
                }
            }
            return CLASS_UNKNOWN;
        }
    }

    /**
     * WifiManager ints hold the first octet in the low byte, so bytes are read low to high:
     * 0x0101A8C0 gives 192.168.1.1. The top byte uses >>> so a negative int still yields 0 to 255.
     */
    private static String intToIp(int addr) {
        return String.format(Locale.US, "%d.%d.%d.%d", addr & 0xFF, (addr >> 8) & 0xFF,
                (addr >> 16) & 0xFF, (addr >>> 24));
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The gateway the Wi-Fi DHCP lease names, "" when unknown. */
    static String getGatewayIpAddress(Context context) {
        try {
            DhcpInfo info = getWifiManager(context).getDhcpInfo();
            // A gateway of 0 means the lease names none, so the method falls through to "".
            if (info != null && info.gateway != 0) {
                return intToIp(info.gateway);
            }
        } catch (Exception e) {
            Logger.e(TAG, "[getGatewayIpAddress] " + e.toString());
        }
        return "";
    }

    /** The gateway of the default route in /proc/net/route, "" when there is none. */
    static String getGatewayIpAddressEx() {
        // Each row holds interface, destination and gateway, with addresses as 8 hex digits in the
        // same low-byte-first order as the WifiManager ints; a destination of 00000000 is the
        // default route. The header row fails these tests and is skipped.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/route"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 2 && cols[1].equals("00000000") && !cols[2].equals("00000000")
                        && cols[2].matches("[0-9A-Fa-f]{8}")) {
                    // Parsed as a long because values from 80000000 up overflow Integer.parseInt,
                    // then narrowed to int: "0101A8C0" gives 192.168.1.1.
                    return intToIp((int) Long.parseLong(cols[2], 16));
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "[getGatewayIpAddressEx] " + e.toString());
        }
        return "";
    }

    /** This phone's Wi-Fi IPv4 address, "" when not on Wi-Fi. */
    static String getDeviceIpAddress(Context context) {
        try {
            WifiInfo info = getWifiManager(context).getConnectionInfo();
            // An address of 0 means none is assigned.
            if (info != null && info.getIpAddress() != 0) {
                return intToIp(info.getIpAddress());
            }
        } catch (Exception e) {
            Logger.e(TAG, "[getDeviceIpAddress] " + e.toString());
        }
        return "";
    }

    /** "aa:bb:cc:dd:ee:ff" of the named interface, "" when unknown. */
    static String getInterfaceMacAddress(String interfaceName) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(interfaceName);
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            // An unknown interface name gives a null interface, and anything but a 6-byte hardware
            // address gives "".
            if (mac == null || mac.length != 6) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // ORs all bytes together so that an all-zero address comes back as "" rather than
            // "00:00:00:00:00:00".
            int sum = 0;
            for (byte b : mac) {
                // Masking with 0xFF turns a negative byte such as -1 into "ff" and keeps 0x0A as
                // "0a"; the colon goes before every byte but the first.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format(Locale.US, "%02x", b & 0xFF));
                sum |= b;
            }
            return sum == 0 ? "" : sb.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /** [ssid, bssid] of the Wi-Fi network, null when there is none. */
    static ArrayList<String> getGatewaySsid(Context context) {
        try {
            WifiInfo info = getWifiManager(context).getConnectionInfo();
            if (info == null || info.getSSID() == null || info.getBSSID() == null) {
                return null;
            }
            ArrayList<String> ls = new ArrayList<>();
            // Drops one leading and one trailing double quote, so a quoted name such as "Home"
            // comes back as Home, and an unquoted name is left as it is.
            ls.add(info.getSSID().replaceAll("^\"|\"$", ""));
            ls.add(info.getBSSID());
            return ls;
        } catch (Exception e) {
            Logger.e(TAG, "[getGatewaySsid] " + e.toString());
            return null;
        }
    }

    static boolean isIPv4(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    }

    /**
     * Two hex digits make one byte; an odd trailing digit is ignored, so "0a1" gives {0x0a}, and a
     * non-hex pair throws NumberFormatException.
     */
    static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** "1.2.3.4" gives "4.3.2.1.in-addr.arpa.". */
    static String getArpaAddr(String ip) {
        // The parts are only reversed, not checked, so any dotted string gets the suffix.
        String[] parts = ip.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            sb.append(parts[i]).append('.');
        }
        return sb.append("in-addr.arpa.").toString();
    }

    /** The nibble-reversed ip6.arpa. name of an IPv6 address, "" when ip is not one. */
    static String getArpaAddr6(String ip) {
        try {
            // A scope suffix such as %wlan0 on a link-local address is cut off before parsing.
            int scope = ip.indexOf('%');
            byte[] addr = InetAddress.getByName(scope < 0 ? ip : ip.substring(0, scope)).getAddress();
            // An IPv4 literal parses to 4 bytes and gives "" here.
            if (addr.length != 16) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 15; i >= 0; i--) {
                // Bytes go last to first and each byte's low nibble comes before its high one, so
                // a final byte of 0x2f starts the name with "f.2.".
                sb.append(Integer.toHexString(addr[i] & 0x0F)).append('.')
                        .append(Integer.toHexString((addr[i] >> 4) & 0x0F)).append('.');
            }
            return sb.append("ip6.arpa.").toString();
        } catch (IOException e) {
            return "";
        }
    }

    /** A query (id 0, as mDNS wants) with one question. */
    static byte[] createDNSPacket(String name, DnsResourceRecord type, DnsClass dnsClass) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Twelve-byte header: id 0, flags 0, one question, and zero answer, authority and
        // additional counts, each a big-endian 16-bit field.
        out.write(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
        // Each label is written as its byte length, then its UTF-8 bytes; empty pieces from a
        // leading or trailing dot are skipped, so "_ipp._tcp.local." encodes as 4 _ipp 4 _tcp 5
        // local, then the zero byte below.
        for (String label : name.split("\\.")) {
            if (label.length() > 0) {
                byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        // The zero byte ends the name before the type and class fields.
        out.write(0);
        writeShort(out, type.getValue());
        writeShort(out, dnsClass.getValue());
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // Big-endian; write(int) keeps only the low 8 bits, so 0x00FF writes 0x00 then 0xFF.
        out.write(value >> 8);
        out.write(value & 0xFF);
    }

    /** Parses a DNS message; null when it is cut short. */
    static DnsResponse getDNSResponse(DnsByteArrayInputStream in) {
        try {
            // The whole fixed header must be present before any field is read.
            need(in, 12);
            // The id is read and dropped.
            in.readShort();
            // The top flag bit marks a response rather than a query, e.g. flags 0x8400 give true.
            DnsResponse resp = new DnsResponse((in.readShort() & 0x8000) != 0);
            int questions = in.readShort();
            int answers = in.readShort();
            int authorities = in.readShort();
            int additionals = in.readShort();
            // Each question's name is read only to move past it, then its 4 bytes of type and
            // class are skipped.
            for (int i = 0; i < questions; i++) {
                in.getSectionName();
                need(in, 4);
                in.skip(4);
            }
            for (int i = 0; i < answers; i++) {
                resp.getANSList().add(readRecord(in));
            }
            // Authority records are parsed only to move the stream on to the additional section.
            for (int i = 0; i < authorities; i++) {
                readRecord(in);
            }
            for (int i = 0; i < additionals; i++) {
                resp.getADDList().add(readRecord(in));
            }
            return resp;
        } catch (IOException e) {
            Logger.d(TAG, "[getDNSResponse] " + e.toString());
            return null;
        }
    }

    private static void need(DnsByteArrayInputStream in, int count) throws IOException {
        // available() is the number of unread bytes, so this guards each fixed-size read.
        if (in.available() < count) {
            throw new IOException("DNS message cut short");
        }
    }

    private static DNSData readRecord(DnsByteArrayInputStream in) throws IOException {
        String name = in.getSectionName();
        // Ten fixed bytes follow the name: type, class, the TTL as two 16-bit halves, and the data
        // length.
        need(in, 10);
        DnsResourceRecord type = DnsResourceRecord.valueOf(in.readShort());
        // the top bit of the class is mDNS's cache-flush flag
        DnsClass dnsClass = DnsClass.valueOf(in.readShort() & 0x7FFF);
        // Joins the two 16-bit halves, high half first, into a long.
        long ttl = ((long) in.readShort() << 16) | in.readShort();
        int length = in.readShort();
        need(in, length);
        // end is the unread count once this record's data is consumed: with 50 bytes left and a
        // length of 4 it is 46, and each case below reads toward it.
        int end = in.available() - length;
        List<String> data = new ArrayList<>();
        switch (type) {
            case TYPE_A:
            case TYPE_AAAA:
                // The data must be 4 or 16 bytes; any other length makes getByAddress throw, which
                // drops the whole message.
                data.add(InetAddress.getByAddress(in.readBytes(length)).getHostAddress());
                break;
            case TYPE_PTR:
                data.add(in.getSectionName());
                break;
            case TYPE_TXT:
            case TYPE_HINFO:
                while (in.available() > end) {
                    // Each character string starts with its length byte; the loop stops once the
                    // record's data is used up.
                    data.add(in.readByString(in.read()));
                }
                break;
            case TYPE_SRV:
                // SRV data is priority, weight and port, 16 bits each, then the target name.
                data.add(String.valueOf(in.readShort()));
                data.add(String.valueOf(in.readShort()));
                data.add(String.valueOf(in.readShort()));
                data.add(in.getSectionName());
                break;
            default:
                // Other types are kept as lower-case hex of their raw data.
                StringBuilder hex = new StringBuilder();
                for (byte b : in.readBytes(length)) {
                    hex.append(String.format(Locale.US, "%02x", b & 0xFF));
                }
                data.add(hex.toString());
                break;
        }
        // Reading past end means a name or string ran beyond the declared length, so the message
        // is treated as malformed.
        if (in.available() < end) {
            throw new IOException("record data overruns its length");
        }
        // Skips any unread data so the next record starts on its own boundary.
        in.skip(in.available() - end);
        return new DNSData(name, type, dnsClass, ttl, length, data);
    }
}
