package com.pelsavio.diamondring.devicescan.utils;

/**
 * Tells public IPv4 addresses from the reserved ones. Anything that is not a dotted IPv4 address
 * is not public.
 */
public class CheckNetwork {
    private static final CheckNetwork sInstance = new CheckNetwork();

    // {network, prefix length}: private, loopback, link-local and shared (carrier-grade NAT)
    private static final long[][] RESERVED = {
            {0x0A000000L, 8}, {0xAC100000L, 12}, {0xC0A80000L, 16},
            {0x7F000000L, 8}, {0xA9FE0000L, 16}, {0x64400000L, 10}};

    private CheckNetwork() {
    }

    public static CheckNetwork getInstance() {
        return sInstance;
    }

    public boolean IsPublicNetwork(String ipAddr) {
        if (ipAddr == null) {
            return false;
        }
        String[] parts = ipAddr.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        long addr = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
            addr = (addr << 8) | Integer.parseInt(part);
        }
        for (long[] range : RESERVED) {
            long mask = (0xFFFFFFFFL << (32 - range[1])) & 0xFFFFFFFFL;
            if ((addr & mask) == range[0]) {
                return false;
            }
        }
        return true;
    }
}
