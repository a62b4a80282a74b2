/*
 * Declares the publishing side of a sensor update channel. An implementer keeps registered
 * MyObserver instances and forwards each kind of sensor reading, scan result or Wi-Fi progress
 * step to them. Every notify method except the local-name one carries the id of the sensor the
 * update came from. The implementer can use that id to drop updates from sensors it is not
 * following.
 */
package com.draverio.sentinelconfig.interfaces;

import com.draverio.sentinelconfig.dataModels.AccessPointData;

import java.util.List;

public interface MyObservable {

    void addObserver(MyObserver observer);

    void removeObserver(MyObserver observer);

    void notifyObserversAboutSensorIdChange(long observingSensorId, String sensorName, String firmware, String prodNum);

    void notifyObserverAboutProbeIdChange(long observingSensorId, int probeId, String message);

    void notifyObserverAboutRssiChange(long observingSensorId, int rssi);

    void notifyObserverAboutValue1Change(long observingSensorId, String valueText, String value);

    void notifyObserverAboutValue2Change(long observingSensorId, String valueText, String value);

    void notifyObserverAboutValue3Change(long observingSensorId, String valueText, String value);

    void notifyObserverAboutValue4Change(long observingSensorId, String valueText, String value);

    void notifyObserverAboutLocalNameChange(String message);

    void notifyObserverAboutBatteryValueChage(long observingSensorId, String message);

    void notifyObserverAboutChargingStatusChange(long observingSensorId, String message);

    void notifyObserverAboutMacAddressChange(long observingSensorId, String message);

    void notifyObserverAboutScanErrorChange(long observingSensorId, String message);

    void notifyObserverAboutEapErrorChange(long observingSensorId, String message);

    void notifyObserverAboutSensorKeyChange(long observingSensorId, String message);

    void notifyObserverAboutSSIDScanResult(long observingSensorId, String message);

    /**
     * Overload of the String form above; it delivers parsed access points instead of a raw
     * message.
     */
    void notifyObserverAboutSSIDScanResult(long observingSensorId, List<AccessPointData> accessPoints);

    void notifyObserverAboutWifiSteps(long observingSensorId, int wifiSteps);

    /**
     * On the observer side, this is matched by onWifiError, which receives only the error code.
     */
    void notifyObserverAboutErrorSteps(long observingSensorId, int errorCode);
}
