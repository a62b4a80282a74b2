/*
 * Callback for each Bluetooth LE advertisement found during a scan, giving the device, its signal
 * strength and the full scan result.
 */
package com.draverio.sentinelconfig.interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public interface ScanListener {
    void onLeScan(BluetoothDevice device, int rssi, ScanResult scanResult);
}
