/*
 * React Native bridge module that gives the JavaScript side network facts: reachability, local
 * IPv4 address, host name lookup, details of the current Wi-Fi, hosts found on the LAN, box
 * discovery through BoxLocator, and an auto-switch request through AutoSwitchAgent. Most answers
 * go back through the caller's Callback, often from a fresh background thread; discovery,
 * auto-switch and reachability changes are pushed as device events through sendEvent. The
 * constructor registers a broadcast receiver for the "BROADCAST_NETWORK_CHANGED" action, and each
 * such broadcast starts a worker that polls reachability before emitting it. The receiver stays
 * registered until onCatalystInstanceDestroy. Whether box discovery keeps running after a result
 * depends on the isPolling flag that startOhiyo sets.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pelsavio.diamondring.devicescan.utils.CheckNetwork;
import com.pelsavio.homenetworksecurity.service.AutoSwitchAgent;
import com.pelsavio.homenetworksecurity.service.BoxLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class NetworkManagerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private final static String TAG = "NetworkManager";

    /**
     * Keys and event names form the contract with JavaScript; listeners must subscribe to these
     * exact strings ("reachability", "ohiyo", "autoswitch").
     */
    private static final String NM_RESULT_KEY = "result";
    private static final String NM_REACHABILITY = "reachability";
    private static final String OHIYO_EVENT = "ohiyo";
    private static final String AUTO_SWITCH_EVENT = "autoswitch";

    /**
     * File name looked up in the public Downloads directory; BUFFER_SIZE caps how many bytes of it
     * are read.
     */
    private static final String LOCAL_BOXID_NAME = "boxId.txt";
    private static final int BUFFER_SIZE = 256;

    /**
     * Reachability codes sent to JavaScript as plain integers, so 0, 1 and 2 must stay stable.
     */
    private static final int NETWORK_REACHABILITY_NOT_REACHABLE = 0;
    private static final int NETWORK_REACHABILITY_CELLUAR = 1;
    private static final int NETWORK_REACHABILITY_WIFI = 2;

    /**
     * getLocalIP skips these addresses when choosing an IPv4 address; the match is exact string
     * equality, so only these eight strings are excluded.
     */
    private static List<String> DSLITE_LIST = Arrays.asList(   "192.0.0.0",
                                                          "192.0.0.1",
                                                          "192.0.0.2",
                                                          "192.0.0.3",
                                                          "192.0.0.4",
                                                          "192.0.0.5",
                                                          "192.0.0.6",
                                                          "192.0.0.7");
    private class NotificationReceiver extends BroadcastReceiver {
        /**
         * Reachability poll started by the most recent broadcast, or null when none is running; a
         * new broadcast replaces it.
         */
        private Thread worker = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "NotificationReceiver onReceive");
            Log.d(TAG, "NotificationReceiver action:"+action);

            switch (action) {
                case "BROADCAST_NETWORK_CHANGED":
                    // Interrupting the earlier poll makes its sleep throw, so it returns without
                    // emitting and only the newest broadcast's poll reports a status.
                    if (null != worker) {
                        worker.interrupt();
                        worker = null;
                    }
                    worker = createWorker();
                    worker.start();
                    break;
                default:
                    break;
            }
        }

        /**
         * Polls getReachabilityStatus once a second for up to NETWORK_STATUS_RETRY_LIMIT rounds
         * and emits one "reachability" event. For example, if the network becomes reachable on the
         * third round, the status is emitted after about two seconds. If it never does, 0 is
         * emitted on round 15, after about fourteen seconds.
         */
        private Thread createWorker() {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Reachability Worker: READY TO WORK! Will retry " + NETWORK_STATUS_RETRY_LIMIT + " times.");
                    int i = 0;
                    int reachability;
                    while (i < NETWORK_STATUS_RETRY_LIMIT) {
                        int tilNow = i+1;
                        reachability = getReachabilityStatus();
                        Log.d(TAG, "Reachability Worker: Current status is " + reachability + ", iteration " + tilNow);
                        // Stops early on any reachable status, and also forces an answer on the
                        // final round, so JavaScript always gets one event unless the worker is
                        // interrupted.
                        if ( NETWORK_REACHABILITY_NOT_REACHABLE != reachability || i == NETWORK_STATUS_RETRY_LIMIT - 1) {
                            Log.d(TAG, "Reachability Worker: Mission completed.");
                            WritableMap eventData = Arguments.createMap();
                            eventData.putInt(NM_RESULT_KEY, reachability);
                            sendEvent(NM_REACHABILITY, eventData);
                            // Clears the field only if it still points to this thread, so a newer
                            // worker started by a later broadcast is not lost.
                            if (worker == Thread.currentThread()) {
                                worker = null;
                            }
                            break;
                        }

                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {

                            Log.d(TAG, "Reachability Worker: DAMN, I GOT FIRED.");
                            e.printStackTrace();
                            // An interrupted worker ends silently; the replacing worker is
                            // responsible for the event.
                            return;
                        }
                        i++;
                    }
                }
            });
        }
    }

    /**
     * Created lazily on the first triggerAutoSwitch call and reused afterwards.
     */
    private AutoSwitchAgent mAutoSwitchAgent;

    private BoxLocator mBoxLocator;

    private NotificationReceiver mNotificationReceiver;
    /**
     * Guards against registering or unregistering the receiver twice, which the platform would
     * reject.
     */
    private boolean mIsBound = false;

    private ReactApplicationContext mContext;
    private ConnectivityManager mConnMgmt;
    private CheckNetwork mCheckNetInstance;
    private static final int NETWORK_STATUS_RETRY_LIMIT = 15;
    private WifiManager mWifiMgmt;
    /**
     * Set by startOhiyo; read by the discovery callback to decide whether discovery continues
     * after a result.
     */
    private boolean isPolling = false;

    /**
     * Registers for host lifecycle events, caches the system services, registers the broadcast
     * receiver at once, and installs the discovery callback on the shared BoxLocator.
     */
    public NetworkManagerModule(final ReactApplicationContext context) {
        super(context);
        context.addLifecycleEventListener(this);
        mContext = context;
        mConnMgmt = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiMgmt = ((WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        mCheckNetInstance = CheckNetwork.getInstance();
        mNotificationReceiver = new NotificationReceiver();
        registerNotificationReceiver();

        mBoxLocator = BoxLocator.getInstance(mContext);
        // Each discovery result becomes an "ohiyo" event; when startOhiyo was called with interval
        // 0, discovery is stopped after this first result, making it one-shot.
        mBoxLocator.setDiscoveryCallback((result, host, ledStatus, boxTime, modelVersion) -> {
            Log.d(TAG, "discovery callback");
            notifyBoxStatus(result, host, ledStatus, boxTime, modelVersion);
            if(isPolling == false){
                mBoxLocator.stopNetworkDiscovery();
            }
        });
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }

    /**
     * Unregisters the receiver so it does not outlive the bridge that sendEvent relies on.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        Log.d(TAG, "onCatalystInstanceDestroy");
        super.onCatalystInstanceDestroy();
        unregisterNotificationReceiver();
    }


    /**
     * Resolves the name on its own thread because the lookup blocks, then calls back with the
     * address text, or with null if resolution throws. With a null or empty host, or no callback,
     * it returns without ever calling back.
     */
    @ReactMethod
    public void lookupHost(final String host, final Callback cb) {
        if (null == host || host.length() == 0 || cb == null) return;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = null;
                try {
                    ip = InetAddress.getByName(host).getHostAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                cb.invoke(ip);
            }
        });
        thread.start();
    }

    /**
     * Runs on the calling thread and returns one of the three reachability codes.
     */
    @ReactMethod
    public void getReachabilityStatus(final Callback callback) {
        callback.invoke(getReachabilityStatus());
    }

    /**
     * The agent's result is not returned here; it arrives later as an "autoswitch" event through
     * notifyAutoSwitchResult.
     */
    @ReactMethod
    public void triggerAutoSwitch(String ssid, String accessCode) {
        if (mAutoSwitchAgent == null)
            mAutoSwitchAgent = new AutoSwitchAgent(new AutoSwitchAgent.onMessageReceived() {
                @Override
                public void messageReceived(Boolean result) {
                    notifyAutoSwitchResult(result);
                }
            });

        mAutoSwitchAgent.startAutoSwitch(ssid, accessCode);
    }

    /**
     * Works on a background thread. On Wi-Fi it returns a map with ssid, bssid, isPublic and
     * security; rssi and link speed are only logged. When not on Wi-Fi, or when any step throws,
     * the error callback receives a message instead.
     */
    @ReactMethod
    public void getWifiSecurity(final Callback result, final Callback error) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getReachabilityStatus() == NETWORK_REACHABILITY_WIFI) {
                        WifiInfo info = mWifiMgmt.getConnectionInfo();
                        SupplicantState supplicantState = info.getSupplicantState();

                        // On Android M only, the thread pauses 3.5 seconds before the fields are
                        // read.
                        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.M)) {
                            Log.d(TAG, "getWifiSecurity sleep for android M");
                            Thread.sleep(3500);
                        }

                        String bssid = info.getBSSID();
                        // Android reports a named SSID wrapped in double quotes, so "\"Home\""
                        // becomes Home before the public-network check and the reply.
                        String ssid = info.getSSID().replace("\"","");
                        Boolean isPublic = false;

                        if (ssid != null) {
                            isPublic = mCheckNetInstance.IsPublicNetwork(ssid);
                        }

                        int rssi = info.getRssi();
                        int linkSpeed = info.getLinkSpeed();

                        String authType = getWiFiAuthType();

                        Log.d(TAG, "getWifiSecurity bssid:"+bssid+", ssid:"+ssid+", rssi:"+rssi);
                        Log.d(TAG, "getWifiSecurity linkSpeed:"+linkSpeed+", authType:"+authType+", supplicantState:"+supplicantState);

                        WritableMap eventData = new WritableNativeMap();
                        eventData.putString("ssid", ssid);
                        eventData.putString("bssid", bssid);
                        eventData.putBoolean("isPublic", isPublic);
                        eventData.putString("security", authType);
                        result.invoke(eventData);
                    } else {
                        error.invoke("WiFi is not available");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error.invoke(e.getMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * The interval arrives in seconds and is passed on in milliseconds; for example 5 becomes
     * 5000.
     */
    @ReactMethod
    public void startOhiyo(int boxtype, int interval, String boxid) {

        //an interval of 0 means one-shot discovery, stopped after the first result
        Log.d(TAG, "startOhiyo");
        isPolling = (interval != 0) ? true : false;
        mBoxLocator.startNetworkDiscovery(boxtype, interval *1000, boxid);
    }

    @ReactMethod
    public void stopOhiyo() {
        Log.d(TAG, "stopOhiyo");
        mBoxLocator.stopNetworkDiscovery();
    }

    @ReactMethod
    public void discoverHosts(final Callback callback) {
        Log.d(TAG, "discoverHosts");
        mBoxLocator.discoverHosts(new BoxLocator.HostsCallback() {
            @Override
            public void onResult(Map<String, String> hosts, String gateWayIp, String localhostIp) {

                WritableMap discoveredHostMap = new WritableNativeMap();

                if( null != hosts) {
                    for (String pairKey : hosts.keySet()) {

                        String pairValue = hosts.get(pairKey);
                        WritableMap hostMap = new WritableNativeMap();

                        hostMap.putString("mac", pairValue);
                        // Add key "isGateway" if ip  matches
                        if (null != gateWayIp && pairKey.equals(gateWayIp)) {
                            hostMap.putBoolean("isGateway", true);
                        }
                        if (null != localhostIp && pairKey.equals(localhostIp)) {
                            hostMap.putBoolean("isLocalhost", true);
                        }

                        discoveredHostMap.putMap(pairKey, hostMap);
                    }
                }

                if (null != callback) {
                    callback.invoke(discoveredHostMap);
                }
            }
        });
    }

    /**
     * Scans every interface address and keeps the last non-loopback IPv4 address not in
     * DSLITE_LIST, so when several qualify the one enumerated last wins. Calls back with null if
     * none qualifies, and with no arguments if the scan throws.
     */
    @ReactMethod
    public void getLocalIP(final Callback callback) throws Exception {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = null;
                try{
                    for(InterfaceAddress address : getInetAddresses()){
                        if (!address.getAddress().isLoopbackAddress()
                                && address.getAddress() instanceof Inet4Address) {
                            String tmpip = address.getAddress().getHostAddress();
                            if (!inDSLITERange(tmpip)) {
                                ip = tmpip;
                            }
                        }
                    }

                    if(callback!=null) {
                        callback.invoke(ip);
                    }
                } catch(Exception ex) {
                    Log.e(TAG, ex.toString());
                    if(callback!=null) {
                        callback.invoke();
                    }
                }
            }
        });
        thread.start();
    }

    private Boolean inDSLITERange(String ip) {
        return DSLITE_LIST.contains(ip);
    }

    /**
     * Flattens all addresses of all interfaces into one list; if enumeration throws, whatever was
     * collected so far is returned, possibly an empty list.
     */
    private List<InterfaceAddress> getInetAddresses() {
               List<InterfaceAddress> addresses = new ArrayList();
                try{
                    for(Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ){
                        for (InterfaceAddress adrs : ((NetworkInterface)interfaces.nextElement()).getInterfaceAddresses()){
                            addresses.add(adrs);
                           }
                       }
                   }
                catch(Exception ex) {
                      Log.e(TAG, ex.toString());
                    }
               return addresses;
    }

    private void notifyBoxStatus(String result, String host, String ledStatus, long boxTime, int modelVersion) {
        WritableMap eventData = Arguments.createMap();
        eventData.putString(NM_RESULT_KEY, result);
        eventData.putString("host", host);
        eventData.putString("ledStatus", ledStatus);
        // The map holds ints, so boxTime is narrowed; values outside the int range wrap.
        eventData.putInt("boxTime", (int)boxTime);
        eventData.putInt("modelVersion", modelVersion);
        sendEvent(OHIYO_EVENT, eventData);
    }

    private void notifyAutoSwitchResult(Boolean result) {
        WritableMap eventData = Arguments.createMap();
        eventData.putBoolean(NM_RESULT_KEY, result);
        sendEvent(AUTO_SWITCH_EVENT, eventData);
    }
    /**
     * Reads at most 256 bytes with a single read, bounded by available(), and decodes them with
     * the platform default charset. Returns null when the file is missing or unreadable, is empty,
     * or the read fails; the stream is closed in every case.
     */
    private String getLocalBoxID() {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File boxIDFile = new File(downloadDir, LOCAL_BOXID_NAME);
        FileInputStream inputStream = null;
        String existedBoxID = null;
        if(true == boxIDFile.exists() && true == boxIDFile.canRead()){
            try{
                inputStream = new FileInputStream(boxIDFile);
                byte buffer[] = new byte[BUFFER_SIZE];
                int bufferSize =  Math.min(inputStream.available(), BUFFER_SIZE);
                int result = inputStream.read(buffer, 0, bufferSize);
                Log.d(TAG, "getLocalBoxID input stream read:"+result);
                if(result > 0){
                    existedBoxID = new String(buffer, 0, result);
                    Log.d(TAG, "getLocalBoxID boxID found:"+existedBoxID);
                }
            } catch (IOException e){
                e.printStackTrace();
            } finally {
                if(null != inputStream){
                    try{
                        inputStream.close();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return existedBoxID;
    }

    /**
     * No active network gives 0, an active but disconnected one also gives 0, Wi-Fi gives 2, and
     * any other connected type, such as mobile or ethernet, gives 1.
     */
    private int getReachabilityStatus() {
        NetworkInfo networkInfo = mConnMgmt.getActiveNetworkInfo();
        int status = NETWORK_REACHABILITY_CELLUAR;

        if (null == networkInfo) {
            Log.d(TAG, "networkInfo is unavailable");
            status = NETWORK_REACHABILITY_NOT_REACHABLE;
        } else {
            Log.d(TAG, "getReachabilityStatus connected:"+networkInfo.isConnected()+", type:"+networkInfo.getType());
            if (!networkInfo.isConnected()) {
                status = NETWORK_REACHABILITY_NOT_REACHABLE;
            } else {
                int type = networkInfo.getType();
                if ((type == ConnectivityManager.TYPE_WIFI)) {
                    status = NETWORK_REACHABILITY_WIFI;
                } else {
                    status = NETWORK_REACHABILITY_CELLUAR;
                }
            }
        }

        Log.d(TAG, "getReachabilityStatus status:"+status);
        return status;
    }

    /**
     * Events raised after the JavaScript runtime has gone, for example from a late reachability
     * worker, are logged and dropped rather than emitted.
     */
    private void sendEvent(String eventName, Object params) {
        if (mContext.hasActiveCatalystInstance()) {
            mContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } else {
            Log.e(TAG, "Catalyst is not active, drop event:"+eventName);
        }
    }

    /**
     * Finds the configured network whose unquoted SSID and network id both match the current
     * connection, then classifies its key management in order: PSK, then EAP or 802.1X, then none,
     * then WEP if key slot 0 is set. Stays "UNKNOWN" when nothing matches or when any step throws.
     */
    private String getWiFiAuthType() {
        String type = "UNKNOWN";

        try {
            WifiInfo info = mWifiMgmt.getConnectionInfo();
            List<WifiConfiguration> wifi = mWifiMgmt.getConfiguredNetworks();

            for (WifiConfiguration config : wifi) {
                String ssid = config.SSID.replace("\"","");
                if (info.getSSID().replace("\"","").equals(ssid)){
                    if (info.getNetworkId() == config.networkId) {
                        Log.e(TAG, "connected WI-FI\uFF1A" + config.toString());
                        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                            type = "PSK";
                        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                            type = "EAP";
                        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                            type = "NO_PASSWORD";
                        } else {
                            if (null != config.wepKeys[0]) {
                                type = "WEP";
                            } else {
                                type = "UNKNOWN";
                            }
                        }

                        // A network classified as PSK always has the WPA_PSK bit set, so this step
                        // turns every "PSK" result into "WPA2".
                        if("PSK".equals(type)) {
                            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                                type = "WPA2";
                            }
                        }
                    }
                }
            }

            Log.d(TAG, "getAuthType >>> ssid:" + info.getSSID() + " authType:" + type);

        } catch(Exception e) {
            e.printStackTrace();
            type = "UNKNOWN";
        }
        return type;
    }

    /**
     * Sets the flag before registering so repeated calls register the receiver only once; the
     * filter admits only the custom network-changed action.
     */
    private void registerNotificationReceiver() {
        Log.d(TAG, "registerNotificationReceiver: " + (!mIsBound));
        if (!mIsBound) {
            mIsBound = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_NETWORK_CHANGED");
            getReactApplicationContext().registerReceiver(mNotificationReceiver, filter);
        }
    }

    private void unregisterNotificationReceiver() {
        Log.d(TAG, "unregisterNotificationReceiver: " + mIsBound );
        if(mIsBound) {
            getReactApplicationContext().unregisterReceiver(mNotificationReceiver);
            mIsBound = false;
        }
    }
}
