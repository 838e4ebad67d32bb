package com.pelsavio.diamondring.devicescan.engine;

import com.pelsavio.diamondring.devicescan.model.DeviceInfo;

import java.util.List;

/**
 * Reports of one scan, called on the scan's own threads.
 */
public interface DeviceScanCallback {
    void onScanStart();

    /**
     * @param result 0 when the scan ended, -2 when a start was refused because a scan still runs
     */
    void onScanStop(int result);

    void onScanProgress(int progress, DeviceInfo deviceInfo);

    /** The whole device list found by the local scan. */
    void onReloadDevice(List<DeviceInfo> deviceInfoList);

    /** Devices updated from the server's answers. */
    void onRefreshDevice(List<DeviceInfo> deviceInfoList);
}
