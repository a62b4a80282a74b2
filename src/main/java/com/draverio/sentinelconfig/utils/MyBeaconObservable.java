/*
 * Fans out updates for a single sensor to a list of observers. The followed sensor is held in
 * observingSensorId, where -1 means none yet. Most notify methods adopt the id of the first update
 * they see and then drop updates from any other id. addObservingSensor switches sensors outright
 * and pushes blank values so observers reset. The two scan-result methods and the Wi-Fi step and
 * error methods never adopt an id, so they pass nothing on until some other call has set one.
 */
package com.draverio.sentinelconfig.utils;

import android.util.Log;

import com.draverio.sentinelconfig.dataModels.AccessPointData;
import com.draverio.sentinelconfig.interfaces.MyObservable;
import com.draverio.sentinelconfig.interfaces.MyObserver;

import java.util.ArrayList;
import java.util.List;

public class MyBeaconObservable implements MyObservable {

    /**
     * Stays "-" until the first accepted sensor-id update, so isLTESupported starts out false.
     */
    private String productNum = "-";
    /**
     * Duplicates are allowed, so an observer added twice gets each update twice, and
     * removeObserver drops one occurrence. Changing the list from inside a callback makes the
     * for-each loops below throw ConcurrentModificationException.
     */
    private List<MyObserver> myObservers = new ArrayList<>();
    /**
     * -1 is the "nothing followed yet" marker that the notify methods test for.
     */
    private long observingSensorId = -1;

    @Override
    public void addObserver(MyObserver observer) {
        myObservers.add(observer);
    }

    @Override
    public void removeObserver(MyObserver observer) {
        myObservers.remove(observer);
    }

    public boolean isLTESupported() {
        // Compares against the string "489". If a null product number was stored by the sensor-id
        // update, this call throws NullPointerException.
        return productNum.equals("489");
    }

    @Override
    public void notifyObserversAboutSensorIdChange(long observingSensorId, String sensorName, String firmware, String prodNum) {
        // The first update, whatever its id, claims this observable for that sensor. For example,
        // with the field at -1, an update for 42 sets it to 42, and a later update for 7 returns
        // at the check below.
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onSensorIdChanged(observingSensorId, sensorName, firmware, prodNum);
        }

        // Stored after the observers run, so isLTESupported called inside onSensorIdChanged still
        // sees the previous product number.
        productNum = prodNum;
    }

    @Override
    public void notifyObserverAboutProbeIdChange(long observingSensorId, int probeId, String message) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onProbeIdChaned(observingSensorId, probeId, message);
        }
    }

    @Override
    public void notifyObserverAboutRssiChange(long observingSensorId, int rssi) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onRssiChanged(observingSensorId, rssi);
        }
    }

    @Override
    public void notifyObserverAboutValue1Change(long observingSensorId, String valueText, String value) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onValue1Changed(observingSensorId, valueText, value);
        }
    }

    @Override
    public void notifyObserverAboutValue2Change(long observingSensorId, String valueText, String value) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onValue2Changed(observingSensorId, valueText, value);
        }
    }

    @Override
    public void notifyObserverAboutValue3Change(long observingSensorId, String valueText, String value) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onValue3Changed(observingSensorId, valueText, value);
        }
    }

    @Override
    public void notifyObserverAboutValue4Change(long observingSensorId, String valueText, String value) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onValue4Changed(observingSensorId, valueText, value);
        }
    }

    /**
     * No sensor check is made here, so names from any sensor reach the observers and no id gets
     * claimed.
     */
    @Override
    public void notifyObserverAboutLocalNameChange(String message) {
        for (MyObserver observer: myObservers) {
            observer.onLocalNameChanged(message);
        }
    }

    @Override
    public void notifyObserverAboutBatteryValueChage(long observingSensorId, String message) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            // The sensor id is checked above but not passed on, and observers receive only the
            // message; the same holds for the other message-only methods below.
            observer.onBatteryValueChange(message);
        }
    }

    @Override
    public void notifyObserverAboutChargingStatusChange(long observingSensorId, String message) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onChargingStatusChange(message);
        }
    }

    @Override
    public void notifyObserverAboutMacAddressChange(long observingSensorId, String message) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onMacAddressChange(message);
        }
    }

    @Override
    public void notifyObserverAboutScanErrorChange(long observingSensorId, String message) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onScanErrorChange(message);
        }
    }

    @Override
    public void notifyObserverAboutEapErrorChange(long observingSensorId, String message) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onEapErrorChange(message);
        }
    }

    @Override
    public void notifyObserverAboutSensorKeyChange(long observingSensorId, String message) {
        if (this.observingSensorId == -1) {
            this.observingSensorId = observingSensorId;
        }

        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onSensorKeyChange(message);
        }
    }

    @Override
    public void notifyObserverAboutSSIDScanResult(long observingSensorId, String message) {

        // Unlike the methods above, this one does not replace a -1 field. Scan results are ignored
        // until another update or addObservingSensor has set the id.
        if (this.observingSensorId != observingSensorId) {
            return;
        }

        // Each accepted raw scan message is also written to the error log under the tag
        // "ScanResult".
        Log.e("ScanResult", message);

        for (MyObserver observer : myObservers) {
            observer.onSSIDScanResult(message);
        }
    }

    @Override
    public void notifyObserverAboutSSIDScanResult(long observingSensorId, List<AccessPointData> accessPoints) {
        if (this.observingSensorId != observingSensorId) {
            return;
        }

        for (MyObserver observer : myObservers) {
            observer.onSSIDScanResult(accessPoints);
        }
    }

    @Override
    public void notifyObserverAboutWifiSteps(long observingSensorId, int wifiSteps) {
        // Uses the same no-adoption rule as the scan results, so steps for any other sensor are
        // dropped.
        if (observingSensorId != this.observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onWifiSteps(wifiSteps);
        }
    }

    @Override
    public void notifyObserverAboutErrorSteps(long observingSensorId, int errorCode) {
        // Error codes for any sensor other than the followed one are dropped, and nothing is
        // adopted while the field is -1.
        if (observingSensorId != this.observingSensorId) {
            return;
        }

        for (MyObserver observer: myObservers) {
            observer.onWifiError(errorCode);
        }
    }

    /**
     * Switches to sensorId unconditionally, even away from a sensor already being followed. It
     * then sends a blank id, probe id -1, empty values 1 to 3 and an empty local name so that
     * observers clear their display. Value 4 gets no reset here.
     */
    public void addObservingSensor(long sensorId) {
        observingSensorId = sensorId;

        for (MyObserver observer: myObservers) {
            observer.onSensorIdChanged(sensorId, "", "", "");
            observer.onProbeIdChaned(sensorId, -1, "");
            observer.onValue1Changed(sensorId, "", "");
            observer.onValue2Changed(sensorId, "", "");
            observer.onValue3Changed(sensorId, "", "");
            observer.onLocalNameChanged("");
        }
    }

    /**
     * Returns -1 until some sensor has been claimed by an update or set by addObservingSensor.
     */
    public long getObservingSensorId() {
        return observingSensorId;
    }
}
