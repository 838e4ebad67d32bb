/*
 * Drives one full LAN scan on a worker thread, from network setup to the last server query. run()
 * reads this phone's address, prefix and gateway. scan() then starts the listening scanners,
 * sweeps the subnet with NetBIOS queries, builds the IP-to-MAC map from the kernel's neighbour
 * table and turns each entry into a DeviceInfo. The device list is then reported, posted and fed
 * to the query scanners. Shared state lives in mDSUtil, and getScanRunning() is checked between
 * phases so a stopped scan skips the rest. The finally block always stops both listeners and
 * reports the end.
 */
package com.pelsavio.diamondring.devicescan.engine;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelsavio.diamondring.devicescan.model.DeviceCategory;
import com.pelsavio.diamondring.devicescan.model.DeviceInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One LAN scan, run on its own thread: find the hosts of the Wi-Fi subnet, report them, then ask
 * the server about what each one told the scanners.
 */
class DeviceScanRunnable implements Runnable {
    private static final String TAG = "DeviceScanRunnable";
    // time left for the server's answers to the last queries
    private static final int SETTLE_MS = 4000;

    private final DeviceScanUtil mDSUtil;
    private String mSelfIp = "";
    private String mSelfMac = "";
    /**
     * Stays at /24 when neither the DHCP netmask nor the interface gives a prefix.
     */
    private int mPrefix = 24;

    DeviceScanRunnable(DeviceScanUtil dsUtil) {
        mDSUtil = dsUtil;
    }

    @Override
    public void run() {
        DeviceScanCallback callback = mDSUtil.getScanCallback();
        mDSUtil.isScanStart = true;
        callback.onScanStart();
        DNSSdScanner dnsSdScanner = new DNSSdScanner(mDSUtil);
        WsddScanner wsddScanner = new WsddScanner(mDSUtil);
        // IOException and runtime errors end the scan early. The finally block still stops both
        // listeners and reports onScanStop(0), so to the callback a failure looks like a normal
        // end.
        try {
            if (initNetwork()) {
                scan(callback, dnsSdScanner, wsddScanner);
            }
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "scan failed:" + e.toString());
        } finally {
            dnsSdScanner.stop();
            wsddScanner.stop();
            mDSUtil.setScanStop(true);
            callback.onScanStop(0);
        }
    }

    /** This phone's addresses, subnet and gateway. False when the phone has no Wi-Fi address. */
    private boolean initNetwork() throws IOException {
        Context context = mDSUtil.getUIContext();
        mSelfIp = NetworkUtil.getDeviceIpAddress(context);
        // Returning false skips the whole scan; run() still stops the scanners and calls
        // onScanStop.
        if (mSelfIp.length() == 0) {
            Logger.e(TAG, "no Wi-Fi address, nothing to scan");
            return false;
        }
        mDSUtil.mSelfAddr = InetAddress.getByName(mSelfIp);
        NetworkInterface nif = NetworkInterface.getByInetAddress(mDSUtil.mSelfAddr);
        DhcpInfo dhcp = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        if (dhcp != null && dhcp.netmask != 0) {
            mPrefix = Integer.bitCount(dhcp.netmask);
        }
        if (nif != null) {
            for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                // The interface prefix is used only when DHCP gave no netmask. The first IPv6
                // address seen becomes mSelfAddr6, which the IPv6 mDNS socket binds its interface
                // to.
                if (ia.getAddress().equals(mDSUtil.mSelfAddr) && (dhcp == null || dhcp.netmask == 0)) {
                    mPrefix = ia.getNetworkPrefixLength();
                } else if (ia.getAddress() instanceof Inet6Address && mDSUtil.mSelfAddr6 == null) {
                    mDSUtil.mSelfAddr6 = ia.getAddress();
                }
            }
            mSelfMac = NetworkUtil.getInterfaceMacAddress(nif.getName());
        }
        // A prefix below 24 makes scan() sweep only this phone's /24.
        mDSUtil.isBigNetwork = mPrefix < 24;
        mDSUtil.mGatewayIPAddress = NetworkUtil.getGatewayIpAddress(context);
        if (mDSUtil.mGatewayIPAddress.length() == 0) {
            // Fallback used when the Wi-Fi manager gives no gateway.
            mDSUtil.mGatewayIPAddress = NetworkUtil.getGatewayIpAddressEx();
        }
        Logger.i(TAG, "self " + mSelfIp + "/" + mPrefix + " " + mSelfMac + ", gateway " + mDSUtil.mGatewayIPAddress);
        return true;
    }

    private static int toInt(InetAddress addr) {
        byte[] b = addr.getAddress();
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    private static int mask(int prefix) {
        // Prefix 24 gives 0xFFFFFF00. Zero is handled separately because Java shifts an int by its
        // count mod 32, so -1 << 32 would stay -1 instead of becoming 0.
        return prefix == 0 ? 0 : -1 << (32 - prefix);
    }

    private boolean inSubnet(String ip) {
        try {
            return NetworkUtil.isIPv4(ip) && ((toInt(InetAddress.getByName(ip)) ^ toInt(mDSUtil.mSelfAddr)) & mask(mPrefix)) == 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** Waits while the scan runs; false when it was stopped. */
    private boolean pause(long ms) {
        // Polls every 50 ms instead of sleeping the whole time, so a stop ends the wait within
        // about 50 ms.
        long end = System.currentTimeMillis() + ms;
        try {
            while (mDSUtil.getScanRunning() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            return false;
        }
        return mDSUtil.getScanRunning();
    }

    private void scan(DeviceScanCallback callback, DNSSdScanner dnsSdScanner, WsddScanner wsddScanner) {
        mDSUtil.loadDB();
        // The mDNS and WSDD listeners start before the sweep so they catch answers during the
        // whole scan; each is stopped only just before its records are posted.
        dnsSdScanner.scan();
        wsddScanner.scan();
        try {
            mDSUtil.mUpnpScanner.scan();
        } catch (RuntimeException e) {
            Logger.e(TAG, "UPnP scan failed:" + e.toString());
        }
        // NsdManager answers through callbacks that the NSD scan waits for, so it gets a thread
        Thread nsd = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mDSUtil.mNsdScanner.scan();
                } catch (RuntimeException e) {
                    Logger.e(TAG, "NSD scan failed:" + e.toString());
                }
            }
        });
        // The NSD thread is a daemon and is never joined, so the scan goes on without waiting for
        // the NSD callbacks.
        nsd.setDaemon(true);
        nsd.start();

        // a big network is swept only in the /24 of this phone
        int sweepMask = mask(mDSUtil.isBigNetwork ? 24 : mPrefix);
        int self = toInt(mDSUtil.mSelfAddr);
        mDSUtil.mNbtScanner.mTargets.clear();
        for (int host = 1; host < ~sweepMask; host++) {
            int addr = (self & sweepMask) | host;
            if (addr != self) {
                // The top octet uses >>> so it stays non-negative. The other octets are masked
                // with 0xFF after the shift, so the sign does not matter there.
                mDSUtil.mNbtScanner.mTargets.add(((addr >>> 24) & 0xFF) + "." + ((addr >> 16) & 0xFF)
                        + "." + ((addr >> 8) & 0xFF) + "." + (addr & 0xFF));
            }
        }
        mDSUtil.mNbtScanner.scan();
        // Read after the NetBIOS sweep, whose probes make the kernel resolve live hosts into the
        // neighbour table.
        readNeighbours();
        if (!mDSUtil.getScanRunning()) {
            return;
        }
        // Each stop check returns before the next phase; run()'s finally still stops the scanners
        // and reports the end.
        List<DeviceInfo> devices = addDevices(callback);
        mDSUtil.mPortScanner.scan();
        if (!mDSUtil.getScanRunning()) {
            return;
        }
        callback.onReloadDevice(devices);

        // Stopped before doDnsSdQuery so that both receive threads are joined and the record maps
        // are complete when copied.
        dnsSdScanner.stop();
        dnsSdScanner.doDnsSdQuery();
        for (DeviceInfo dev : devices) {
            // Queues one host name lookup per device with mQueryWorker instead of running it here.
            mDSUtil.mQueryWorker.addTask(TaskType.HostName, dev);
        }
        mDSUtil.mNsdScanner.doNsdQuery();
        mDSUtil.mUpnpScanner.doUpnpQuery();
        new SmbScanner(mDSUtil).doSmbScan();
        postDevices(devices);
        // WSDD keeps listening through all the other queries and is stopped last, just before its
        // findings are posted.
        wsddScanner.stop();
        wsddScanner.doWsddQuery();
        // The result is ignored, because the scan ends here either way, after SETTLE_MS or an
        // earlier stop.
        pause(SETTLE_MS);
    }

    /** Fills mIpMacMap from the kernel's neighbour table, NetBIOS answers and this phone. */
    private void readNeighbours() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // The first line is the column header and is skipped.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device; flags 0x0 is unresolved
                String[] cols = line.trim().split("\\s+");
                // Keeps only lines with at least four columns, a non-zero MAC and an address in
                // this phone's subnet. A later line for the same address overwrites an earlier
                // one.
                if (cols.length >= 4 && !cols[2].equals("0x0") && !cols[3].equals("00:00:00:00:00:00")
                        && inSubnet(cols[0])) {
                    mDSUtil.mIpMacMap.put(cols[0], cols[3]);
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "can not read the neighbour table:" + e.toString());
        }
        for (Map.Entry<String, DeviceServiceInfo> entry : mDSUtil.mDeviceServices.entrySet()) {
            // NetBIOS MACs only fill gaps, so an address already read from the neighbour table
            // keeps the kernel's MAC.
            if (entry.getValue().nbMacAddr.length() > 0 && !mDSUtil.mIpMacMap.containsKey(entry.getKey())
                    && inSubnet(entry.getKey())) {
                mDSUtil.mIpMacMap.put(entry.getKey(), entry.getValue().nbMacAddr);
            }
        }
        // This phone is added by hand because the kernel's table holds no entry for its own
        // address; this overwrites any earlier value.
        mDSUtil.mIpMacMap.put(mSelfIp, mSelfMac);
        // Looked up only after the map is complete, because the gateway's MAC may have come from
        // NetBIOS alone.
        mDSUtil.mGatewayMacAddr = mDSUtil.getMacAddress(mDSUtil.mGatewayIPAddress);
    }

    /** A DeviceInfo per found address, each reported as it is made. */
    private List<DeviceInfo> addDevices(DeviceScanCallback callback) {
        List<String> ips = new ArrayList<>(mDSUtil.mIpMacMap.keySet());
        Collections.sort(ips, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                try {
                    return Integer.compareUnsigned(toInt(InetAddress.getByName(a)), toInt(InetAddress.getByName(b)));
                } catch (IOException e) {
                    return a.compareTo(b);
                }
            }
        });
        List<DeviceInfo> devices = new ArrayList<>();
        for (String ip : ips) {
            DeviceInfo dev = new DeviceInfo();
            String mac = mDSUtil.mIpMacMap.get(ip);
            dev.setIpAdder(ip);
            dev.setMacAddr(mac);
            dev.setVendor(mDSUtil.getMacVendor(mac));
            ArrayList<String> services = null;
            DeviceServiceInfo serviceData = mDSUtil.mDeviceServices.get(ip);
            if (serviceData != null) {
                // The NetBIOS name wins over the mDNS host name when both exist.
                dev.setHostName(serviceData.nbName.length() > 0 ? serviceData.nbName : serviceData.mdnsHostName);
                services = serviceData.serviceList;
            }
            int category = DeviceCategory.DC_Unknown;
            // Self and gateway get a starting category, which getDeviceCategory may still change
            // from the services and the DeviceInfo.
            if (ip.equals(mSelfIp)) {
                dev.setDeviceFlag(DeviceCategory.DF_SelfPhone);
                dev.setModel(Build.MODEL);
                category = DeviceCategory.DC_AndroidPhone;
            } else if (ip.equals(mDSUtil.mGatewayIPAddress)) {
                dev.setDeviceFlag(DeviceCategory.DF_Gateway);
                category = DeviceCategory.DC_Router;
            }
            category = DeviceScanUtil.getDeviceCategory(services, dev, category);
            dev.setCategory(category);
            dev.setDeviceClass(DeviceScanUtil.getDeviceClass(category));
            mDSUtil.mDeviceInfos.put(ip, dev);
            devices.add(dev);
            // Reports the percentage of the sorted list done; for example, the 3rd of 12 addresses
            // gives 3 * 100 / 12 = 25. ips cannot be empty here, because the loop runs only over
            // its entries.
            callback.onScanProgress(devices.size() * 100 / ips.size(), dev);
        }
        return devices;
    }

    /** The whole list for the server's records, and this phone for its own recognition. */
    private void postDevices(List<DeviceInfo> devices) {
        try {
            JSONArray list = new JSONArray();
            for (DeviceInfo dev : devices) {
                JSONObject item = new JSONObject();
                item.put("dev_ip", dev.getIpAdder());
                item.put("dev_mac", dev.getMacAddr());
                item.put("vendor", dev.getVendor());
                item.put("hostname", dev.getHostName());
                item.put("category", dev.getCategory());
                list.put(item);
            }
            JSONObject req = new JSONObject();
            req.put("devices", list);
            mDSUtil.queryServer("doDevicesPost", mDSUtil.mDevicesPostUrl, req, false);

            // Shares one try with the device list, so a JSONException while building the list also
            // skips this post.
            JSONObject self = new JSONObject();
            self.put("dev_ip", mSelfIp);
            self.put("dev_mac", mSelfMac);
            self.put("brand", Build.BRAND);
            self.put("model", Build.MODEL);
            self.put("os_version", "Android " + Build.VERSION.RELEASE);
            mDSUtil.queryServer("doSelfPhonePost", mDSUtil.mSelfPhonePostUrl, self, true);
        } catch (JSONException e) {
            Logger.e(TAG, "[postDevices] " + e.toString());
        }
    }
}
