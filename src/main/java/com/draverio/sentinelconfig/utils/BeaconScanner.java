/*
 * Starts and stops Bluetooth LE scans on the default adapter, with one scan per ScanListener. A
 * static map links each listener to its scan callback. That is how startScanBle refuses a listener
 * that is already scanning, and how stopScanBle finds the callback it must hand to the scanner.
 * Results reach a listener only while its entry is still in the map.
 */
package com.draverio.sentinelconfig.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.draverio.sentinelconfig.interfaces.ScanListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconScanner {
    /**
     * Keys use the listener's equals and hashCode, so one listener maps to at most one callback.
     * Values are ScanCallback objects, and stopScanBle also accepts the older LeScanCallback type.
     */
    private static final Map<ScanListener, Object> mScanListenerMap = new HashMap<>();

    public static boolean startScanBle(final ScanListener listener) {
        try {
            // Returns false and leaves the running scan alone when this listener is already
            // registered.
            if (mScanListenerMap.get(listener) != null) {
                return false;
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            ScanCallback scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // The map check drops any result that arrives after stopScanBle has removed
                    // this listener.
                    if (mScanListenerMap.get(listener) != null) {
                        BluetoothDevice device = result.getDevice();
                        int rssi = result.getRssi();
                        listener.onLeScan(device, rssi, result);
                    }
                }

            };

            // The listener is stored before startScan, so the guard in onScanResult passes as soon
            // as results arrive.
            mScanListenerMap.put(listener, scanCallback);

            // Low-latency mode with aggressive matching; every match is reported at once, with no
            // batching delay.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setReportDelay(0)
                    .build();

            // A null filter list means no filtering, so every advertisement in range is reported.
            List<ScanFilter> filters = null;
            adapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
            // No scan runs, with Bluetooth off for one, so the listener is not kept as scanning.
            mScanListenerMap.remove(listener);
            return false;
        }

        return true;
    }

    public static void stopScanBle(ScanListener listener) {
        // Removing the entry first silences the callback's guard, even if stopping the scan below
        // throws.
        Object scanCallback = mScanListenerMap.remove(listener);
        if (scanCallback == null) {
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanCallback instanceof ScanCallback) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // With Bluetooth off there is no scanner, and no scan left to stop.
            if (scanner != null)
                scanner.stopScan((ScanCallback) scanCallback);
        } else {
            // Branch for callbacks of the older LeScanCallback type; startScanBle itself only ever
            // stores ScanCallback objects.
            adapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
        }
    }
}
