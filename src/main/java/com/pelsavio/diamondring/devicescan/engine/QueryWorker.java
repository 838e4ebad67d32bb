package com.pelsavio.diamondring.devicescan.engine;

import com.pelsavio.diamondring.devicescan.model.DeviceInfo;

import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the server queries of single devices, at most DEVICE_SCAN_LIMIT at a time: a task waits
 * for a free slot, and its answer refreshes the device.
 */
class QueryWorker {
    private static final String TAG = "QueryWorker";
    private final DeviceScanUtil mDSUtil;
    private final Semaphore mSlots;

    QueryWorker(DeviceScanUtil dsUtil) {
        mDSUtil = dsUtil;
        mSlots = new Semaphore(dsUtil.DEVICE_SCAN_LIMIT);
    }

    /**
     * Runs one task once a slot is free. Tasks after stopScan, devices without a host name and
     * devices already queried in this scan are dropped.
     */
    void addTask(TaskType type, DeviceInfo dev) {
        if (type != TaskType.HostName || !mDSUtil.isScanStart || dev.getHostName().length() == 0
                || !mDSUtil.mScannedDeviceSet.add(dev.getIpAdder())) {
            return;
        }
        JSONObject req = new JSONObject();
        try {
            req.put("dev_ip", dev.getIpAdder());
            req.put("dev_mac", dev.getMacAddr());
            req.put("hostname", dev.getHostName());
        } catch (JSONException e) {
            Logger.e(TAG, "[addTask] " + e.toString());
            return;
        }
        mSlots.acquireUninterruptibly();
        HttpUtil.queryDrServer(mDSUtil.mHostNameQueryUrl, mDSUtil.mDeviceId, mDSUtil.mScanUuid,
                mDSUtil.mProductName, mDSUtil.mAppVersion, mDSUtil.mSdkVersion, mDSUtil.mAppKey,
                mDSUtil.mGatewayMacAddr, mDSUtil.mVendorID, req, new JsonPostCallback() {
                    @Override
                    public void execute(int httpCode, String res) {
                        mSlots.release();
                        Logger.i(TAG, "[HostName] res = " + res);
                        mDSUtil.refreshDevice(res);
                    }
                });
    }
}
