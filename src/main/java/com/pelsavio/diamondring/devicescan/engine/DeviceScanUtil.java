package com.pelsavio.diamondring.devicescan.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.pelsavio.diamondring.devicescan.model.DeviceCategory;
import com.pelsavio.diamondring.devicescan.model.DeviceInfo;
import com.pelsavio.diamondring.devicescan.utils.CheckNetwork;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one LAN scan: caller settings from initScan, the drs server URLs, the
 * scanners and the per-scan caches. Only one scan may run at a time; the isScanStop flag controls
 * this.
 */
public class DeviceScanUtil{
    private static final String TAG = "DeviceScanUtil";
    private static final String DR_SERVER = "https://device-scan.example/api/drs/2.0";

    private static final String MACMINI_REGEX = "MAC.*MINI";
    private static final Pattern MACMINI_PTN = Pattern.compile(MACMINI_REGEX);

    //the value is category id of the class.
    private static final Map<String, List<Integer>> mDeviceClassMap = new HashMap<>();

    static {
        // Each category id appears in at most one list, so getDeviceClass gives the same class
        // whatever order the HashMap iterates in. Keep new ids out of existing lists, or lookups
        // become order-dependent.
        mDeviceClassMap.put("C0", new ArrayList<Integer>() {{add(0);}});
        mDeviceClassMap.put("C1", new ArrayList<Integer>() {{add(1);}});
        mDeviceClassMap.put("C2", new ArrayList<Integer>() {{add(2); add(53); add(55); }});
        mDeviceClassMap.put("C3", new ArrayList<Integer>() {{add(3); add(36); add(52); }});
        mDeviceClassMap.put("C4", new ArrayList<Integer>() {{add(5); add(38); }});
        mDeviceClassMap.put("C5", new ArrayList<Integer>() {{add(4); add(48); add(51); }});
        mDeviceClassMap.put("C6", new ArrayList<Integer>() {{add(7);}});
        mDeviceClassMap.put("C7", new ArrayList<Integer>() {{add(8);}});
        mDeviceClassMap.put("C8", new ArrayList<Integer>() {{add(9); add(18); add(15); add(11);
            add(37); add(39); add(49); add(61);
        }});
        mDeviceClassMap.put("C9", new ArrayList<Integer>() {{add(10);}});
        mDeviceClassMap.put("C10", new ArrayList<Integer>() {{add(14); add(19); }});
        mDeviceClassMap.put("C11", new ArrayList<Integer>() {{add(6); add(16); add(17); add(47);
        }});
        mDeviceClassMap.put("C12", new ArrayList<Integer>() {{add(40); add(12); add(13); add(31);
            add(34); add(45);
        }});
        mDeviceClassMap.put("C13", new ArrayList<Integer>() {{add(35); add(41); add(33); add(22);
            add(43); add(54); add(42); add(56);
            add(50); add(57); add(58); add(59);
            add(60); add(62); add(999); add(1000); }});
        mDeviceClassMap.put("C14", new ArrayList<Integer>() {{ add(20); add(21); add(23); add(24);
            add(25); add(26); add(27); add(28);
            add(29); add(30); add(32); add(44);
            add(46); add(63); }});
    }

    private Context mUIContext;
    private DeviceScanCallback mCallback;
    final int DEVICE_SCAN_LIMIT = 20;
    InetAddress mSelfAddr;
    InetAddress mSelfAddr6;
    String mGatewayIPAddress = "";
    boolean isBigNetwork = false;

    CheckNetwork mCheckNetInstance = CheckNetwork.getInstance();

    //if true, we can start scan this scan task
    volatile boolean isScanStart = false;
    //if true, we are scanning now.
    private volatile boolean isScanning;
    //if true, means the scan is stopped, ready to start next scan
    private volatile boolean isScanStop = true;

    //for back-end query
    String mProductName = "";
    String mAppVersion = "";
    String mAppKey = "";
    String mDeviceId = "";
    String mSdkVersion = "1.0.0";
    String mScanUuid = "";
    private Thread mScanThread = null;
    String mGatewayMacAddr = "";
    String mVendorID = "";

    String mHostNameQueryUrl = "";
    String mHostOSQueryUrl = "";
    String mHomePageQueryUrl = "";
    String mDevicesPostUrl = "";
    String mSelfPhonePostUrl = "";

    //sync with server result. upnp / port scan...
    ConcurrentHashMap<String, DeviceInfo> mDeviceInfos = new ConcurrentHashMap<>();

    //scanner
    UpnpScanner mUpnpScanner = new UpnpScanner(this);
    NsdScanner mNsdScanner = new NsdScanner(this);
    NetBTScanner mNbtScanner = new NetBTScanner(this);
    PortScanner mPortScanner = new PortScanner(this);
    ConcurrentHashMap<String, DeviceServiceInfo>mDeviceServices = new ConcurrentHashMap<>();
    ReentrantLock mServiceLock = new ReentrantLock();


    //local cache
    private ConcurrentHashMap<String, String> mMacVendors = new ConcurrentHashMap<>();
    Map<String, String> mIpMacMap = new ConcurrentHashMap<>();

    Set<String> mScannedDeviceSet = new HashSet<>();
    QueryWorker mQueryWorker = new QueryWorker(this);

    /**
     * get current scan callback.
     */
    DeviceScanCallback getScanCallback() {
        return mCallback;
    }

    /**
     * set current scan callback.
     */
    private void setScanCallback(DeviceScanCallback callback) {
        mCallback = callback;
    }

    /**
     * get UI Context
     * @return mUIContext
     */
    Context getUIContext() {
        return mUIContext;
    }

    /**
     * set UI context.
     */
    private void setUIContext(Context context) {
        mUIContext = context;
    }

    //get/set scan state.
    boolean getScanRunning() {
        return isScanning;
    }

    private void setScanRunning(boolean state) {
        isScanning = state;
    }

    private boolean getScanStop() {
        return isScanStop;
    }

    void setScanStop(boolean state) {
        isScanStop = state;
    }

    /**
     * init setting.
     * @param vendorID customized vendorID, set empty will use default vendorID
     */
    public void initScan(Context context, String productName, String appVersion, String deviceId, String appKey,
                         String vendorID, DeviceScanCallback scanCallback) {
        setUIContext(context);
        mProductName = productName;
        mAppVersion = appVersion;
        mAppKey = appKey;
        mDeviceId = deviceId;
        // Replaces the "1.0.0" field default, so the version sent to the server is only this one
        // after initScan has run.
        mSdkVersion = "v1.2.12";
        mVendorID = vendorID;
        // vendorID must not be null. An empty value falls back to the default vendor id.
        if (mVendorID.isEmpty()){
            mVendorID = "dr-vid-android";
        }

        Logger.i(TAG, "mSdkVersion=" + mSdkVersion);
        setScanCallback(scanCallback);

        //format query URLs
        mHostNameQueryUrl = getDrServer() + "/hostname";
        mHostOSQueryUrl = getDrServer() + "/hostos";
        mHomePageQueryUrl = getDrServer() + "/homepage";
        mDevicesPostUrl = getDrServer() + "/devices";
        mSelfPhonePostUrl = getDrServer() + "/sdkdevice";
    }

    /*
    * Enable debug mode. Set for 'true', you will see more logs on logcat
    * param [in] isOpen: true for enable debug, can print more log
    */
    public void setDebugMode(boolean isOpen) {
        Logger.setLog(isOpen);
    }

    private void clearData() {
        mDeviceInfos.clear();
        mDeviceServices.clear();
        mScannedDeviceSet.clear();
        mIpMacMap.clear();
        mGatewayIPAddress = "";
    }
    /**
     * Load mac-vendor db file and put it in mMacVendors.
     */
    void loadDB() {
        MacDBUtil macdb = new MacDBUtil(mUIContext);
        macdb.getMacVendor(mMacVendors);
        Logger.i(TAG, "mac vendor count = " + String.valueOf(mMacVendors.size()));
        macdb.close();
    }
    private boolean isInit() {
        if (mUIContext == null || mCallback == null) {
            Logger.e(TAG, "mUIContext or mCallback is null");
            return false;
        }
        return true;
    }

    /*
    * is ip address in public net
    * return boolean: is ip in public network
     */
    public boolean isPublicNetwork(String ipAddr) {
        return mCheckNetInstance.IsPublicNetwork(ipAddr);
    }


    /*
    * Start scan devices in the LAN.
    * param [in]: currently, it is used for UUID
    * return void
    */
    public void startScan(String scanUuid) {
        Logger.i(TAG, "startScan()");

        // initScan must have supplied both the context and the callback. Otherwise the scan is
        // dropped silently, and the callback is not told.
        if (!isInit()) {
            Logger.e(TAG, "isInit is false");
            return;
        }

        // isScanStop starts true and becomes true again only through setScanStop. A start while a
        // scan is still active reports -2 and leaves that scan running.
        if (!getScanStop()) {
            Logger.e(TAG, "Previous scan is not stoped, Skip this scan");
            getScanCallback().onScanStop(-2);
            return;
        }

        // Clearing happens before the new thread exists, so the runnable never sees devices,
        // services or IP/MAC pairs from the previous scan.
        clearData();

        // Both flags are set before start(), so the runnable sees the running state from its first
        // step.
        setScanRunning(true);
        setScanStop(false);

        setScanInfo(scanUuid);

        DeviceScanRunnable deviceScanRunable = new DeviceScanRunnable(this);
        mScanThread = new Thread(deviceScanRunable);
        mScanThread.start();
    }


    private void setScanInfo(String scanUuid) {
        mScanUuid = scanUuid;
    }

    /*
    * Stop scan devices.
    * return void
    */
    public void stopScan() {
        // This only asks the scan to end. isScanStop stays false until setScanStop(true) is
        // called, so startScan keeps refusing until then.
        setScanRunning(false);
        isScanStart = false;
    }

    /*
     * Get the type, state and other information of network.
     */
    public NetworkInfo getNetworkType() {
        if (mUIContext != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mUIContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo();
        }
        return null;
    }

    /*
    * Get local device info. SSID, self MAC, self IP...
    *
     */
    public Map<String, String> getNetworkInfo(Context context) {
        if (context == null) {
            Logger.e(TAG, "[getNetworkInfo] context is null");
            return null;
        }

        // Every key is always present, with "" as the default, so callers get six keys even when a
        // lookup fails.
        Map<String, String> map = new HashMap<>();
        map.put("GatewayIP", "");
        map.put("GatewayMac", "");
        map.put("SSID", "");
        map.put("SelfIP", "");
        map.put("SelfMac", "");
        map.put("SelfModel", "");

        //fall back to getGatewayIpAddressEx when getGatewayIpAddress returns nothing.
        String gatewayIP = NetworkUtil.getGatewayIpAddress(context);
        if (gatewayIP.length() == 0) {
            gatewayIP = NetworkUtil.getGatewayIpAddressEx();
        }
        map.put("GatewayIP", gatewayIP);

        ArrayList<String>ls = NetworkUtil.getGatewaySsid(context);
        // getGatewaySsid must return exactly [ssid, gatewayMac]. Any other shape leaves both
        // values empty.
        if(ls != null && ls.size() == 2){
            map.put("SSID", ls.get(0));
            map.put("GatewayMac", ls.get(1));
        }
        map.put("SelfIP", NetworkUtil.getDeviceIpAddress(context));
        map.put("SelfModel", Build.MODEL);

        String selfMac = NetworkUtil.getInterfaceMacAddress("wlan0");
        if (selfMac.length() > 0) {
            map.put("SelfMac", selfMac);
        }
        return map;
    }


    String getMacVendor(String mac) {
        String vendor = "";

        if (mac == null) {
            return vendor;
        }

        // Only colon-separated six-octet MACs are looked up. The key is the first three octets in
        // uppercase with no separators: "aa:bb:cc:dd:ee:ff" becomes "AABBCC". Any other format
        // yields "".
        String[] macSpl = mac.toUpperCase().split(":");
        if (macSpl.length == 6) {
            String macPrefix = String.format(Locale.getDefault(), "%s%s%s", macSpl[0], macSpl[1], macSpl[2]);
            if (mMacVendors.containsKey(macPrefix)) {
                vendor = mMacVendors.get(macPrefix);
            }
        }

        return vendor;
    }

    /*
    * Guess device category by hostname and service info
     */
    static int getDeviceCategory(ArrayList<String>slist, DeviceInfo dev, int category) {
        // The checks run in order of precedence: vendor, then host name, then services, then the
        // caller's category. Putting MACBOOK before the MAC.*MINI pattern makes "MACBOOK-MINI"
        // return DC_Macbook, not DC_MacOS.
        String hostName = dev.getHostName().toUpperCase();
        String vendor = dev.getVendor().toUpperCase();

        //judge by vendor name
        if (vendor.contains("RUCKUS")) {
            return DeviceCategory.DC_AP;
        }


        //judge by hostname
        if (hostName.contains("MACBOOK") || hostName.contains("-MBP")) {
            return DeviceCategory.DC_Macbook;
        }
        if (hostName.contains("IMAC")) {
            return DeviceCategory.DC_MacOS;
        }

        if (hostName.contains("IPHONE")) {
            return DeviceCategory.DC_iPhone;
        }

        // find() matches anywhere in the uppercased name, so "MY-MAC-MINI" and "MACMINI2" both
        // match.
        Matcher m = MACMINI_PTN.matcher(hostName);
        if (m.find()) {
            return DeviceCategory.DC_MacOS;
        }

        //judge by service info
        if (slist != null && slist.size() > 0) {
            if (NsdScanner.isMatchService(slist, "._ipp._tcp.")) {
                return DeviceCategory.DC_Printer;
            }
            if (NsdScanner.isMatchService(slist, "._apple-mobdev2._tcp.")) {
                return DeviceCategory.DC_iOS;
            }
        }

        // Returns the caller's category when no rule matched. An unknown category stays DC_Unknown.
        if (category != DeviceCategory.DC_Unknown) {
            return category;
        }

        return DeviceCategory.DC_Unknown;
    }

    /**
     * post jsonObj to the given drs server URL.
     * @param isRefresh refresh the device display with the server reply
     */
    void queryServer(final String tag, String url, JSONObject jsonObj, final boolean isRefresh) {
        // The reply is applied to the device list only when isRefresh is true. Otherwise it is
        // just logged.
        HttpUtil.queryDrServer(url, mDeviceId, mScanUuid, mProductName, mAppVersion,
                        mSdkVersion, mAppKey, mGatewayMacAddr, mVendorID, jsonObj, new JsonPostCallback() {
                @Override
                public void execute(int httpCode, String res) {
                    Logger.i(TAG, "[" + tag + "] res = " + res + " in thread:" + Thread.currentThread().getId());
                    if (isRefresh) {
                        refreshDevice(res);
                    }
                }
            });
    }

    //Parse result from server and update device list display.
    DeviceInfo parseServerResult(String res){
        // res must not be null. An empty body means the server gave no result.
        if (res.length() == 0) {
            Logger.i(TAG, "[parseServerResult]res length is 0");
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(res);

            // A reply without a "result" object throws here and ends in the catch, which returns
            // null.
            JSONObject result = jsonObject.getJSONObject("result");
            String fname = result.optString("friendly_name");
            // An empty friendly_name marks a reply with no usable data, so nothing is stored.
            if(fname.length() == 0){
                Logger.i(TAG, "[parseServerResult] server return fake result");
                return null;
            }
            String hostIP = result.optString("host_ip");
            String hostMac = result.optString("host_mac");
            String hostName = result.optString("host_name");
            String vendor = result.optString("device_brand");
            int category = result.optInt("device_category", 0);
            String dclass = result.optString("category_class", "C0");
            String model = result.optString("device_model");
            DeviceInfo deInfo = null;
            // Only replies that carry both an IP and a MAC are stored. Entries are keyed by IP,
            // and the new object replaces any earlier one.
            if (hostIP.length() > 0 && hostMac.length() > 0) {
                Logger.i(TAG, "[parseServerResult] update 1 device info in mDeviceInfos");

                deInfo = new DeviceInfo();
                deInfo.setIpAdder(hostIP);
                deInfo.setMacAddr(hostMac);
                deInfo.setVendor(vendor);
                deInfo.setHostName(hostName);
                deInfo.setFriendlyName(fname);
                deInfo.setCategory(category);
                deInfo.setDeviceClass(dclass);
                deInfo.setModel(model);
                DeviceInfo devInfo = mDeviceInfos.get(hostIP);
                // The replacement object would lose the flag set during the local scan, so the
                // flag is copied over.
                if(devInfo != null){
                    deInfo.setDeviceFlag(devInfo.getDeviceFlag());
                } else{
                    Logger.i(TAG, "Add a device with backend scan which not in local scan:"+deInfo.getIpAdder());
                }
                mDeviceInfos.put(deInfo.getIpAdder(), deInfo);
            } else {
                Logger.i(TAG, "[parseServerResult] device info is useless!");
            }
            return deInfo;

        } catch (JSONException e) {
            Logger.i(TAG, "[parseServerResult] parse failed." + e.toString());
        }
        return null;
    }
    //Parse result from server and update device display.
    void refreshDevice(String res){
        DeviceInfo dev = parseServerResult(res);
        if(dev != null){
            List<DeviceInfo> ls = new ArrayList<>();
            ls.add(dev);
            getScanCallback().onRefreshDevice(ls);
        }
    }

    void refreshDeviceList(List<DeviceInfo>ls){
        if(ls != null && ls.size() > 0){
            Logger.i(TAG, "refresh device list");
            getScanCallback().onRefreshDevice(ls);
        }
    }

    /**
     * Get device class via different device category id
     */
    static String getDeviceClass(Integer category) {

        for (Map.Entry<String, List<Integer>> entry : mDeviceClassMap.entrySet()) {

            String deviceClass = entry.getKey();
            List<Integer> categoryList = entry.getValue();
            if (categoryList.contains(category)) {
                return deviceClass;
            }

        }
        // Ids found in no list, for example 64, fall into C13.
        return "C13";
    }

    /**
     * return device Mac address for the input ip address.
     */
    String getMacAddress(String addr) {
        // addr must not be null. An empty address, or one not yet in mIpMacMap, gives "".
        if (addr.length() == 0) {
            return "";
        }
        String mac = mIpMacMap.get(addr);
        if (mac == null) {
            Logger.e(TAG, "[getMacAddress]can not get mac address." + addr);
            return "";
        }

        return mac;
    }

    /**
     * Get server URL: the setting drs.server, else DR_SERVER
     */
    String getDrServer() {
        return System.getProperty("drs.server", DR_SERVER);
    }
}
