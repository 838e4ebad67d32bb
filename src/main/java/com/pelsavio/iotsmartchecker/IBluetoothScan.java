package com.pelsavio.iotsmartchecker;

/**
 * One Bluetooth vulnerability check run by BluetoothHandler.
 */
interface IBluetoothScan {
    NScanResult scan();
}
