/*
 * Receives the updates that a MyObservable publishes, with one callback per kind of sensor data.
 * Only the sensor-id, probe, RSSI and value callbacks get the sensor id. The rest get only their
 * payload.
 */
package com.draverio.sentinelconfig.interfaces;

import com.draverio.sentinelconfig.dataModels.AccessPointData;

import java.util.List;

public interface MyObserver {
    void onSensorIdChanged(long observingSensorId, String sensorName, String firmware, String prodNum);

    void onProbeIdChaned(long observingSensorId, int probeId, String text);

    void onRssiChanged(long observingSensorId, int rssi);

    void onValue1Changed(long observingSensorId, String valueText, String value);

    void onValue2Changed(long observingSensorId, String valueText, String value);

    void onValue3Changed(long observingSensorId, String valueText, String value);

    void onValue4Changed(long observingSensorId, String valueText, String value);

    void onLocalNameChanged(String text);

    void onBatteryValueChange(String message);

    void onChargingStatusChange(String message);

    void onMacAddressChange(String message);

    void onScanErrorChange(String message);

    void onEapErrorChange(String message);

    void onSensorKeyChange(String message);

    void onSSIDScanResult(String message);

    /**
     * Structured counterpart of onSSIDScanResult(String), delivering a list of access points
     * instead of text.
     */
    void onSSIDScanResult(List<AccessPointData> accessPoints);

    void onWifiSteps(int wifiSteps);

    void onWifiError(int errorCode);
}
