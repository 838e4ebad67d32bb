/*
 * Bridges a device-scan engine to React Native under the module name "DiamondRingManager".
 * JavaScript first calls init to store an identifier, then calls start. On a new thread, start
 * initialises the engine with that identifier and a callback, then begins a scan for the given
 * session. Scan callbacks convert each engine device into the app's DeviceInfo and emit it to
 * JavaScript as a DR_START, DR_STOP, DR_FOUND_DEVICE or DR_UPDATED event. getNetworkInfo gathers
 * gateway and local addresses, partly by reflection on the engine's NetworkUtil class and partly
 * from WifiManager. stop halts scanning on the same engine instance.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pelsavio.diamondring.devicescan.engine.DeviceScanCallback;
import com.pelsavio.diamondring.devicescan.engine.DeviceScanUtil;
import com.pelsavio.homenetworksecurity.data.DeviceInfo;
import com.pelsavio.homenetworksecurity.util.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiamondRingModule extends ReactContextBaseJavaModule {
    private static final String TAG = "DiamondRingManager";
    private static final String DR_START = "DR_START";
    private static final String DR_STOP = "DR_STOP";
    private static final String DR_UPDATED = "DR_UPDATED";
    private static final String DR_FOUND_DEVICE= "DR_FOUND_DEVICE";

    private ReactApplicationContext mContext;
    /**
     * Set by init and read when start's thread runs. If start is called before init, the engine is
     * initialised with null.
     */
    private String mDeviceId;
    /**
     * One engine per module instance, shared by start and stop, so stop acts on whatever scan
     * start began.
     */
    private final DeviceScanUtil deviceScanUtil = new DeviceScanUtil();

    public DiamondRingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * Serialises only a subset of fields: deviceClass, friendlyName and the vulnerability and port
     * strings are left out. A JSONException stops filling partway, and the fields put so far are
     * still returned.
     */
    public static JSONObject deviceInfoToJSONObject(DeviceInfo deviceInfo){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ip",deviceInfo.ip);
            jsonObject.put("category",deviceInfo.category);
            jsonObject.put("hostName",deviceInfo.hostName);
            jsonObject.put("model",deviceInfo.model);
            jsonObject.put("macAddr",deviceInfo.macAddr);
            jsonObject.put("vendor",deviceInfo.vendor);
            jsonObject.put("isScanned",deviceInfo.isScanned);
            jsonObject.put("deviceFlag",deviceInfo.deviceFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "deviceInfoToJSONObject json:"+jsonObject.toString());
        return jsonObject;
    }

    /**
     * A null or empty list yields an empty JSON array, never null.
     */
    public static JSONArray deviceListToJSONArray(List<DeviceInfo> deviceInfoList){
        JSONArray jsonArray = new JSONArray();
        if(deviceInfoList!=null&&deviceInfoList.size()>0){
            for (DeviceInfo deviceInfo: deviceInfoList) {
                jsonArray.put(deviceInfoToJSONObject(deviceInfo));
            }
        }
        Log.d(TAG, "deviceListToJSONArray json:"+jsonArray.toString());
        return jsonArray;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        Log.d(TAG, "onCatalystInstanceDestroy");
        super.onCatalystInstanceDestroy();
    }

    @ReactMethod
    public void init(final String authString) {
        mDeviceId = authString;
    }

    @ReactMethod
    public void start(final String sessionID) {
        // A null session ID returns without starting a thread or touching the engine.
        if (sessionID == null)
            return;

        // Each call to start spawns a new thread, and every such thread uses the same engine
        // instance.
        new Thread(new Runnable() {
            public void run() {
                deviceScanUtil.setDebugMode(false);
                deviceScanUtil.initScan(mContext,
                        "DM00+android",
                        "7.03.2042",
                        mDeviceId,
                        "YOUR_APP_KEY",
                        "YOUR_APP_ID",
                        new DeviceScanCallback() {
                            Intent sendToReact;

                            @Override
                            public void onScanStart() {
                                Log.d(TAG, "[onScanStart]");
                                sendEvent(DR_START, null);
                            }

                            @Override
                            public void onScanStop(int result) {
                                Log.d(TAG, "[onScanStop] :" + result);
                                sendEvent(DR_STOP, null);
                            }

                            @Override
                            public void onScanProgress(int progress, com.pelsavio.diamondring.devicescan.model.DeviceInfo deviceInfo) {
                                // Progress updates without a device are dropped. The numeric
                                // progress itself is never forwarded, so JavaScript sees only
                                // found devices.
                                if (deviceInfo != null) {
                                    Log.d(TAG, "[onScanProgress] : " + deviceInfo);
                                    DeviceInfo mDeviceInfo = wrapDeviceInfo(deviceInfo);
                                    sendEvent(DR_FOUND_DEVICE, JsonParser.convertDeviceInfo(mDeviceInfo));
                                }
                            }

                            @Override
                            public void onReloadDevice(List<com.pelsavio.diamondring.devicescan.model.DeviceInfo> deviceInfoList) {
                                Log.d(TAG, "[onReloadDevice]:" + deviceInfoList);
                                // onReloadDevice and onRefreshDevice convert the whole list the
                                // same way and emit the same DR_UPDATED event, so JavaScript
                                // cannot tell them apart.
                                List<DeviceInfo> deviceInfos = new ArrayList<>();
                                for(com.pelsavio.diamondring.devicescan.model.DeviceInfo deviceInfo : deviceInfoList) {
                                    DeviceInfo mDeviceInfo = wrapDeviceInfo(deviceInfo);
                                    deviceInfos.add(mDeviceInfo);
                                }
                                sendEvent(DR_UPDATED, JsonParser.convertDeviceInfoList(deviceInfos));
                            }

                            @Override
                            public void onRefreshDevice(List<com.pelsavio.diamondring.devicescan.model.DeviceInfo> deviceInfoList) {
                                Log.d(TAG, "[onRefreshDevice]" + deviceInfoList);
                                List<DeviceInfo> deviceInfos = new ArrayList<>();
                                for(com.pelsavio.diamondring.devicescan.model.DeviceInfo deviceInfo : deviceInfoList) {
                                    DeviceInfo mDeviceInfo = wrapDeviceInfo(deviceInfo);
                                    deviceInfos.add(mDeviceInfo);
                                }

                                sendEvent(DR_UPDATED, JsonParser.convertDeviceInfoList(deviceInfos));
                            }

                            private DeviceInfo wrapDeviceInfo(com.pelsavio.diamondring.devicescan.model.DeviceInfo deviceInfo) {
                                DeviceInfo mDeviceInfo = new DeviceInfo();
                                mDeviceInfo.ip = deviceInfo.getIpAdder();
                                mDeviceInfo.category = deviceInfo.getCategory();
                                // Every "C" is removed from the engine's class string before
                                // parsing, so "C12" becomes 12. Any other non-digit character
                                // makes parseInt throw out of the callback.
                                mDeviceInfo.deviceClass = Integer.parseInt(deviceInfo.getDeviceClass().replace("C", ""));
                                mDeviceInfo.deviceFlag = deviceInfo.getDeviceFlag();
                                mDeviceInfo.hostName = deviceInfo.getHostName();
                                mDeviceInfo.friendlyName = deviceInfo.getFriendlyName();
                                mDeviceInfo.model = deviceInfo.getModel();
                                mDeviceInfo.macAddr = deviceInfo.getMacAddr();
                                mDeviceInfo.vendor = deviceInfo.getVendor();
                                // Each wrapped device starts as unscanned, with "{}" as empty JSON
                                // for its vulnerability and port data.
                                mDeviceInfo.isScanned = false;
                                mDeviceInfo.vulnerability_infors = "{}";
                                mDeviceInfo.portInfos = "{}";
                                return mDeviceInfo;
                            }
                        });
                // Runs after initScan on the same thread, so the callback is registered before the
                // scan for this session begins.
                deviceScanUtil.startScan(sessionID);
            }
        }).start();
    }

    @ReactMethod
    public void stop() {
        deviceScanUtil.stopScan();
    }

    @ReactMethod
    public void getNetworkInfo(final Callback callback) {
        Map<String, String> map = getNetworkInfo();
        if (map != null && map.size() > 0) {
            // Only four of the collected values are sent, renamed to localIp, gatewayIp,
            // gatewayMac and ssid. SelfMac and SelfModel stay behind.
            WritableMap wmap = new WritableNativeMap();
            wmap.putString("localIp", map.get("SelfIP"));
            wmap.putString("gatewayIp", map.get("GatewayIP"));
            wmap.putString("gatewayMac", map.get("GatewayMac"));
            wmap.putString("ssid", map.get("SSID"));
            callback.invoke(wmap);
        } else {
            callback.invoke();
        }
    }

    /**
     * Each value is read in its own try block, so one failure leaves the others intact. Every
     * missing value is replaced by a fallback, so the map always holds GatewayIP, GatewayMac,
     * SSID, SelfIP, SelfMac and SelfModel.
     */
    private Map<String, String> getNetworkInfo() {
        Map<String, String> map = new HashMap<>();
        Class clz = null;
        String gatewayIp = null;

        try {
            // The engine's NetworkUtil is reached by reflection. Its methods are invoked
            // statically (null receiver) after setAccessible, so non-public methods can be called.
            // If the class fails to load, clz stays null, and the later self IP and MAC lookups
            // fall into their catch blocks and end as empty strings.
            clz = mContext.getClassLoader().loadClass("com.pelsavio.diamondring.devicescan.engine.NetworkUtil");
            Method method = clz.getDeclaredMethod("getGatewayIpAddress", Context.class);
            method.setAccessible(true);
            gatewayIp = (String) method.invoke(null, mContext);
            // If the context-based lookup gives null or empty, the no-argument
            // getGatewayIpAddressEx is tried as a second source.
            if (TextUtils.isEmpty(gatewayIp)) {
                Method methodEx = clz.getDeclaredMethod("getGatewayIpAddressEx");
                methodEx.setAccessible(true);
                gatewayIp = (String) methodEx.invoke(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(gatewayIp)) {
            gatewayIp = "";
        }

        String gatewayMac = null;
        String ssid = null;
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            gatewayMac = wifiInfo.getBSSID();
            // A null BSSID makes toUpperCase throw. The catch then leaves gatewayMac null for the
            // fallback below, while ssid keeps the value already read.
            gatewayMac = gatewayMac.toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(gatewayMac)) {
            // An empty or unavailable BSSID is reported as this fixed address.
            gatewayMac = "02:00:00:00:00:00";
        }

        if (TextUtils.isEmpty(ssid)) {
            // An empty or unavailable SSID is reported as this fixed text.
            ssid = "<unknown ssid>";
        }

        String selfIp = null;
        try {
            Method method = clz.getDeclaredMethod("getDeviceIpAddress", Context.class);
            method.setAccessible(true);
            selfIp = (String) method.invoke(null, mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(selfIp)) {
            selfIp = "";
        }

        String selfMac = null;
        try {
            Method method = clz.getDeclaredMethod("getInterfaceMacAddress", String.class);
            method.setAccessible(true);
            // The MAC address is read for the interface named "wlan0" only.
            selfMac = (String) method.invoke(null, "wlan0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(selfMac)) {
            selfMac = "";
        }

        String selfModel = "";
        // Build.MODEL is read directly; an empty model leaves the empty-string default.
        if (!TextUtils.isEmpty(android.os.Build.MODEL)) {
            selfModel = android.os.Build.MODEL;
        }

        map.put("GatewayIP", gatewayIp);
        map.put("GatewayMac", gatewayMac);
        map.put("SSID", ssid);
        map.put("SelfIP", selfIp);
        map.put("SelfMac", selfMac);
        map.put("SelfModel", selfModel);
        return map;
    }

    private void sendEvent(String eventName, Object params) {
        // Events emitted while no React instance is active are logged and discarded, not queued.
        // params is null for the start and stop events.
        if (mContext.hasActiveCatalystInstance()) {
            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } else {
            android.util.Log.e(TAG, "Catalyst is not active, drop event:" + eventName);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }
}
