package com.pelsavio.diamondring.devicescan.engine;

/**
 * A scanner works on the state of the scan that owns it.
 */
abstract class ScannerBase {
    DeviceScanUtil mDSUtil;

    ScannerBase(DeviceScanUtil dsUtil) {
        mDSUtil = dsUtil;
    }

    public abstract void scan();
}
