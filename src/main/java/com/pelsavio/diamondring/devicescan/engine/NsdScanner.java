/*
 * Discovers mDNS services through Android's NsdManager in three steps on the calling thread, with
 * this object acting as both the discovery and the resolve listener. It first listens 500 ms for
 * service types, then browses each type for 500 ms, putting types from mScanServiceList first, and
 * then resolves each instance found, one at a time. mState tells onServiceFound which step is
 * running, and waitForStop blocks the scan thread until a stop or resolve callback sets mAnswered.
 * Resolved IPv4 services go into mNsdServiceMap; those of listed types also update
 * mDSUtil.mDeviceServices under mServiceLock. doNsdQuery, called after a scan, posts each stored
 * service as JSON to the "/mdns" path of the server, on a new thread.
 */
package com.pelsavio.diamondring.devicescan.engine;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NsdScanner extends ScannerBase implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {
    private final static String TAG = "NsdScanner";

    /**
     * Service types gathered in the enumeration step, in the form "_name._tcp." or "_name._udp.",
     * and browsed in the next step.
     */
    private Set<String> mServiceList = new HashSet<String>();
    /**
     * Service instances found while browsing, each resolved in the last step.
     */
    private Set<NsdServiceInfo> mResolveServiceList = new HashSet<NsdServiceInfo>();
    /**
     * Resolved services keyed by IPv4 address string and read by doNsdQuery; cleared at the start
     * of every scan.
     */
    private Map<String, Set<NsdService>> mNsdServiceMap = new ConcurrentHashMap<String, Set<NsdService>>();
    private String serverUrl = "";

    /**
     * NONE ignores found services, ENUM treats them as service types, and BROWSER treats them as
     * instances to resolve.
     */
    private enum State {
        NONE, ENUM, BROWSER
    };

    private State mState = State.NONE;
    /**
     * Set by the callback that ends a stop or a resolve, and taken by waitForStop, so an answer
     * that comes before the scan thread waits is not lost.
     */
    private boolean mAnswered;
    /**
     * Set when discovery of the current type failed to start: its listener is not registered, so
     * there is nothing to stop.
     */
    private volatile boolean mStartFailed;
    /**
     * Types browsed at priority 100, before all others; matching uses isMatchService, so entries
     * are compared by substring.
     */
    private ArrayList<String> mScanServiceList = new ArrayList<String>(Arrays.asList(
            "._smb._tcp.", "._ssh._tcp.", "._apple-mobdev2._tcp.", "._http._tcp.", "._rfb._tcp.",
            "._afpovertcp._tcp.", "._sftp-ssh._tcp.", "._ipp._tcp."));

    /**
     * Resolved types whose instance name becomes the device's mdnsHostName.
     */
    private ArrayList<String> mHostnameServiceList = new ArrayList<String>(Arrays.asList(
            "._smb._tcp.", "._ssh._tcp.", "._rfb._tcp.", "._afpovertcp._tcp.",
            "._sftp-ssh._tcp.", "._ipp._tcp.", "._http._tcp."));

    /**
     * Resolved types whose instance name may carry an "@"-separated value stored as mdnsMacAddr.
     */
    private ArrayList<String> mMacaddrServiceList = new ArrayList<String>(Arrays.asList(
            "._apple-mobdev2._tcp."));

    NsdScanner(DeviceScanUtil util) {
        super(util);
        // Endpoint that doNsdQuery posts to, fixed when the scanner is built.
        serverUrl = util.getDrServer() + "/mdns";
    }

    @Override
    public void scan() {
        doScan();
    }

    private void doScan() {
        // Clears all three collections so that results from a previous scan are not carried into
        // this one.
        mServiceList.clear();
        mResolveServiceList.clear();
        mNsdServiceMap.clear();

        NsdManager nsdManager = (NsdManager)mDSUtil.getUIContext()
                .getApplicationContext().getSystemService(Context.NSD_SERVICE);

        // Must be set before discovery starts, so callbacks for the meta-query are treated as
        // service types.
        mState = State.ENUM;
        Logger.d(TAG, "start to browser all service types");
        // Listens for 500 ms, then stops. waitForStop returns once onDiscoveryStopped or
        // onStopDiscoveryFailed has answered.
        mStartFailed = false;
        nsdManager.discoverServices("_services._dns-sd._udp.", NsdManager.PROTOCOL_DNS_SD, this);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!mStartFailed) {
            // The same listener object is registered again for each later discovery, so the stop
            // has to finish before the next discoverServices call, which is why the wait follows.
            nsdManager.stopServiceDiscovery(this);

            waitForStop();
        }

        // Switched only after the enumeration stop has been answered, so late type results are not
        // treated as instances.
        mState = State.BROWSER;

        ArrayList<ServiceNode> list = new ArrayList<ServiceNode>();
        Integer priorityHigh = 100;
        Integer priorityLow = 10;

        // Any type that isMatchService finds in mScanServiceList gets priority 100; every other
        // type gets 10.
        for (String serviceType : mServiceList) {
            ServiceNode node = new ServiceNode();
            if (isMatchService(mScanServiceList, serviceType)) {
                // high priority
                node.service = serviceType;
                node.nPriority = priorityHigh;
                Logger.i(TAG, "Add service:" + node.service + "," + node.nPriority);
                list.add(node);
                continue;
            } else {
                // low priority
                node.service = serviceType;
                node.nPriority = priorityLow;
                list.add(node);
            }
        }

        // sort
        Collections.sort(list, new Comparator<ServiceNode>() {
            public int compare(ServiceNode arg0, ServiceNode arg1) {
                // Arguments are reversed to sort in descending order: a node at 100 comes before
                // one at 10.
                return arg1.nPriority.compareTo(arg0.nPriority);
            }
        });

        // Each type is browsed for 500 ms, and its stop is awaited before the next type starts; a
        // type whose start failed is skipped without stopping.
        for (ServiceNode node : list) {
            Logger.i(TAG, "start to browser service: " + node.service);
            mStartFailed = false;
            nsdManager.discoverServices(node.service, NsdManager.PROTOCOL_DNS_SD, this);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!mStartFailed) {
                nsdManager.stopServiceDiscovery(this);
                waitForStop();
            }
        }

        // Only one resolve is outstanding at a time, because each waits for onServiceResolved or
        // onResolveFailed before the next one begins.
        for (NsdServiceInfo serviceInfo : mResolveServiceList) {
            Logger.d(TAG, "start to resolve service: " + serviceInfo);
            nsdManager.resolveService(serviceInfo, this);
            waitForStop();
        }

        Logger.i(TAG, "service discovery stop...");
    }

    /**
     * Waits on this object's monitor until mAnswered is set, looping so that a wakeup without an
     * answer keeps waiting, then clears the flag so each answer releases one wait; if interrupted,
     * it returns without clearing the flag.
     */
    private void waitForStop() {
        synchronized (this) {
            try {
                while (!mAnswered) {
                    wait();
                }
                mAnswered = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Logger.e(TAG, "onStartDiscoveryFailed: " + serviceType + ", error: " + errorCode);
        // Read by doScan after its 500 ms sleep to decide whether stopServiceDiscovery and
        // waitForStop are needed.
        mStartFailed = true;
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Logger.e(TAG, "onStopDiscoveryFailed: " + serviceType + ", error: " + errorCode);

        synchronized (this) {
            // A failed stop still ends the wait, so the scan moves on rather than blocking.
            mAnswered = true;
            notifyAll();
        }
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        Logger.d(TAG, "onDiscoveryStarted: " + serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        Logger.d(TAG, "onDiscoveryStopped: " + serviceType);

        synchronized (this) {
            mAnswered = true;
            notifyAll();
        }
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        Logger.d(TAG, "Service Found - " + serviceInfo);

        // The same callback serves both discovery steps, so mState decides whether the result is a
        // type or an instance.
        switch (mState) {
            case ENUM:
                doServiceFoundEnum(serviceInfo);
                break;
            case BROWSER:
                doServiceFoundBrowser(serviceInfo);
                break;
            default:
                break;
        }
    }

    private void doServiceFoundBrowser(NsdServiceInfo serviceInfo) {
        Logger.i(TAG, "doServiceFoundBrowser...");
        // Kept until the resolve step; instances arriving in this step are not resolved yet.
        mResolveServiceList.add(serviceInfo);
    }

    private void doServiceFoundEnum(NsdServiceInfo serviceInfo) {
        Logger.i(TAG, "doServiceFoundEnum...");
        String serviceType = serviceInfo.getServiceType();
        // In the enumeration step, the reported type holds the protocol and the name holds the
        // service label; for example, name "_ssh" with type "_tcp.local." is stored as
        // "_ssh._tcp.". Other types are ignored.
        if (serviceType.startsWith("_tcp")) {
            mServiceList.add(serviceInfo.getServiceName() + "._tcp.");
        } else if(serviceType.startsWith("_udp")) {
            mServiceList.add(serviceInfo.getServiceName() + "._udp.");
        } else {
            Logger.i(TAG, "ignored service: " + serviceInfo);
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        Logger.e(TAG, "onServiceLost: " + serviceInfo);
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Logger.e(TAG, "resolve service failed, service info: " + serviceInfo + ", errorCode:" + errorCode);

        onResolveServiceEnd();
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        Logger.i(TAG, "Service Resolved - " + serviceInfo.toString());

        // Only addresses without ':' (IPv4) are stored; others skip straight to ending the resolve
        // wait.
        String serviceIp = serviceInfo.getHost().getHostAddress();
        if (serviceIp != null && !serviceIp.contains(":")) {
            String serviceType = serviceInfo.getServiceType();
            String serviceName = serviceInfo.getServiceName();

            // Each resolved service is recorded per address in mNsdServiceMap, where doNsdQuery
            // later reads it.
            NsdService nsdService = new NsdService();
            nsdService.serviceIp = serviceIp;
            nsdService.serviceName = serviceInfo.getServiceName();
            nsdService.serviceType = serviceInfo.getServiceType();
            nsdService.serviceHost = serviceInfo.getHost().getHostName();
            nsdService.servicePort = String.valueOf(serviceInfo.getPort());
            Logger.i(TAG, "[onServiceResolved] service = " + nsdService.toString());
            // for web
            if (mNsdServiceMap.containsKey(serviceIp)) {
                Set<NsdService> list = mNsdServiceMap.get(serviceIp);
                list.add(nsdService);
            } else {
                Set<NsdService> list = new HashSet<NsdService>();
                list.add(nsdService);
                mNsdServiceMap.put(serviceIp, list);
            }

            // The instance name must be non-empty because it becomes the device's hostname; if an
            // address has several matching services, the last one resolved sets mdnsHostName.
            if (isMatchService(mHostnameServiceList, serviceType) && serviceName.length() > 0) {
                mDSUtil.mServiceLock.lock();

                DeviceServiceInfo serviceData;
                if (mDSUtil.mDeviceServices.containsKey(serviceIp))
                    serviceData = mDSUtil.mDeviceServices.get(serviceIp);
                else
                    serviceData = new DeviceServiceInfo();
                
                // set the data back
                String fullServiceType = addServiceSuffix(serviceType);
                // addServiceSuffix ends the type with a dot, so "_ssh._tcp" and "_ssh._tcp." are
                // stored as the same entry.
                serviceData.serviceList.add(fullServiceType);
                serviceData.mdnsHostName = serviceName;
                mDSUtil.mDeviceServices.put(serviceIp, serviceData);
                mDSUtil.mServiceLock.unlock();
            }

            // Applies only when the name contains "::" and splits on '@' into exactly two parts;
            // for example, "aa::bb@cc" stores "aa::bb" as mdnsMacAddr.
            if (isMatchService(mMacaddrServiceList, serviceType) && serviceName.contains("::")) {
                String[] macAddr = serviceName.split("@");
                if (macAddr.length == 2) {
                    mDSUtil.mServiceLock.lock();

                    DeviceServiceInfo serviceData;
                    if (mDSUtil.mDeviceServices.containsKey(serviceIp))
                        serviceData = mDSUtil.mDeviceServices.get(serviceIp);
                    else
                        serviceData = new DeviceServiceInfo();
                    
                    // set the data back
                    serviceData.mdnsMacAddr = macAddr[0];
                    String fullServiceType = addServiceSuffix(serviceType);
                    serviceData.serviceList.add(fullServiceType);
                    
                    mDSUtil.mDeviceServices.put(serviceIp, serviceData);
                    mDSUtil.mServiceLock.unlock();
                }
            }
            Logger.i(TAG, "mDeviceServices count = " + mDSUtil.mDeviceServices.size());
        }

        // Reached for every resolved service, stored or not, so waitForStop in doScan always
        // returns.
        onResolveServiceEnd();
    }

    private void onResolveServiceEnd() {
        synchronized (this) {
            mAnswered = true;
            notifyAll();
        }
    }

    /**
     * True when any entry contains serviceName as a substring; for example, "._ssh._tcp." contains
     * "_ssh._tcp.", so that type matches. A null list matches nothing.
     */
    static boolean isMatchService(ArrayList<String> serviceList, String serviceName) {
        if (serviceList == null) {
            return false;
        }
        for (String str : serviceList) {
            if(str.contains(serviceName)) {
                return true;
            }
        }
        return false;
    }

    private String addServiceSuffix(String serviceName) {
        // Adds one trailing dot only when the name does not already end in one.
        return (serviceName.endsWith(".")) ? serviceName : (serviceName + ".");
    }

    /**
     * Returns at once; the work runs on a new thread and reads mNsdServiceMap, so it must be
     * called after scan has filled that map.
     */
    void doNsdQuery() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "[run] start doNsdQuery");
                try {
                    for(Map.Entry<String, Set<NsdService>> entry:mNsdServiceMap.entrySet()) {
                        String serviceIp = entry.getKey();
                        String localMac = mDSUtil.getMacAddress(serviceIp);
                        // An entry is sent only if both its address and the MAC that mDSUtil looks
                        // up for it are non-empty; otherwise it is logged and skipped.
                        if(serviceIp.length() != 0 && localMac.length() != 0) {
                            Set<NsdService> nsdServices = entry.getValue();
                            for (NsdService nsdService:nsdServices) {
                                JSONObject information = new JSONObject();
                                information.put("dev_ip", serviceIp);
                                information.put("dev_mac", localMac);
                                information.put("service_name", nsdService.serviceName);
                                information.put("service_type", nsdService.serviceType);
                                information.put("hostname", nsdService.serviceHost);
                                information.put("port", nsdService.servicePort);
                                information.put("txt", new JSONArray(nsdService.serviceTxt));
                                Logger.i(TAG, "nsd json=" + information.toString());
                                // Sends one request per service, so an address with three services
                                // produces three posts.
                                mDSUtil.queryServer("doNsdQuery", serverUrl, information, true);
                            }
                        } else {
                            Logger.e(TAG, "[doNsdQuery] do not get service ip or mac" + serviceIp + "---" + localMac);
                        }
                    }
                } catch (JSONException e) {
                    // The try wraps the whole loop, so a JSON error ends all of the remaining
                    // posts, not only the current one.
                    Logger.e(TAG, "json failed:" + e.toString());
                }
            }
        });
        t.start();
    }
}
