/*
 * Checks how the three sensor data models turn raw input into observer calls, and which of those
 * calls MyBeaconObservable passes on. SentinelBeaconData reads BLE manufacturer data, while
 * SentinelBluetoothData and SentinelWifiData read "key=value&" strings. Every test shares one
 * observable whose recorder appends each call as "method[arguments]" to calls, so assertions
 * compare exact call sequences or search them with contains. calls is cleared between steps so
 * each list holds only what one update told. AccessPointData is checked for its parsing and for a
 * Parcel round trip.
 */
package com.draverio.sentinelconfig;

import static com.draverio.sentinelconfig.SensorSupport.advertisement;
import static com.draverio.sentinelconfig.SensorSupport.device;
import static com.draverio.sentinelconfig.SensorSupport.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;

import com.draverio.sentinelconfig.dataModels.AccessPointData;
import com.draverio.sentinelconfig.dataModels.SentinelBeaconData;
import com.draverio.sentinelconfig.dataModels.SentinelBluetoothData;
import com.draverio.sentinelconfig.dataModels.SentinelWifiData;
import com.draverio.sentinelconfig.utils.MyBeaconObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the sensor's data rests on: decoding, markers, defaults and which changes are told. */
@RunWith(RobolectricTestRunner.class)
public class SensorDataRulesTest {
    /**
     * Filled by the recorder; a test clears it before the step whose calls it checks.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * JUnit builds a new instance per test method, so whatever this object keeps, such as the
     * watched sensor or LTE support, starts over in each test.
     */
    private final MyBeaconObservable observable = new MyBeaconObservable();
    /**
     * Every update in this class comes from this one device.
     */
    private final BluetoothDevice device = device("AA:BB:CC:DD:EE:01");

    {
        // The instance initializer registers the recorder before a test method runs, so even the
        // first update's calls are captured.
        observable.addObserver(recorder(calls));
    }

    /**
     * Each row gives a probe id and raw readings and expects three "label|value" strings; for
     * example 314 with 27500 and 4550 reads 25.0 ℃ and 45.5 %. A "|" means the slot was told an
     * empty label and value.
     */
    @Test
    public void beaconDecodesEachProbeTypeAndItsErrorMarker() {
        assertEquals(Arrays.asList("Temperature SHT|25.0 ℃", "Humidity|45.5 %", "|"), beacon(314, 27500, 4550));
        // Probes 529 and 528 read the same raw pressure 33368 as 10.0 P and 2.5 P, so the pressure
        // scale depends on the probe id.
        assertEquals(Arrays.asList("Temperature|25.0 ℃", "Pressure|10.0 P", "|"), beacon(529, 27500, 33368));
        assertEquals(Arrays.asList("Temperature|25.0 ℃", "Pressure|2.5 P", "|"), beacon(528, 27500, 33368));
        // Probe 382 takes a third reading, and 400 appears as 400.0 ppm CO2.
        assertEquals(Arrays.asList("Temperature SHT|25.0 ℃", "Humidity|45.5 %", "CO2|400.0 ppm"), beacon(382, 27500, 4550, 400));
        assertEquals(Arrays.asList("Light|50.0 Lux", "|", "|"), beacon(649, 500));
        // Dry contact readings 1 and 0 show as Open and Close.
        assertEquals(Arrays.asList("Dry Contact 1|Open", "Dry Contact 2|Close", "|"), beacon(461, 1, 0));
        assertEquals(Arrays.asList("Wetness|50.0 %", "|", "|"), beacon(332, 5000));
        assertEquals(Arrays.asList("RTD Temperature 1|25.0 ℃", "RTD Temperature 2|26.0 ℃", "Dry Contact|Open"), beacon(445, 27500, 27600, 1));
        // 0xFFFF keeps the labels but shows "-"; only one reading is sent, yet the humidity slot
        // shows "-" as well.
        assertEquals(Arrays.asList("Temperature SHT|-", "Humidity|-", "|"), beacon(314, 0xFFFF));
        // An unknown probe id blanks all three slots and, as the next line expects, is told with
        // the name UNKNOWN.
        assertEquals(Arrays.asList("|", "|", "|"), beacon(999, 27500));
        assertTrue(calls.contains("onProbeIdChaned[1234, 999, UNKNOWN]"));
        // The sensor id is told with the name Sentinel_1234 and the firmware string carried in the
        // helper's advertisement.
        assertTrue(calls.contains("onSensorIdChanged[1234, Sentinel_1234, 7.1.2, ]"));
        assertTrue(calls.contains("onLocalNameChanged[Sentinel]"));
    }

    /**
     * Both a record whose manufacturer data is shorter than the helper's advertisement and a
     * result with no scan record must be rejected without any call.
     */
    @Test
    public void beaconIgnoresAdvertisementsWithoutItsData() {
        SentinelBeaconData beacon = new SentinelBeaconData(observable);
        byte[] shortData = {4, (byte) 0xFF, (byte) 0xE5, 0x02, 1};
        assertFalse(beacon.updateData(device, -60, new ScanResult(device, ScanRecord.parseFromBytes(shortData), -60, 0)));
        assertFalse(beacon.updateData(device, -60, new ScanResult(device, null, -60, 0)));
        assertTrue(calls.isEmpty());
        // -1 is the sensor id while no advertisement has been accepted.
        assertEquals(-1, beacon.getSensorId());
    }

    @Test
    public void bluetoothDataReadsItsKeysAndTellsOnlyChanges() {
        SentinelBluetoothData data = new SentinelBluetoothData(observable);
        // Keys come in mixed case (SensorId, SENSORTYPE, Temp1), and the string has a pair without
        // '=' ("bogus") and one with an empty value ("key="), which must be passed over without
        // failing.
        data.updateData(device, "SensorId=7&SENSORTYPE=445&Temp1=27500&rtdtemp2=27600&drycontact=1&tempsht=27600&battery=3700"
                + "&chargingstatus=2&errorscanap=3&codeversion=1.2&prodnum=489&mac=11:22:33:44:55:66&bogus&key=");
        // Order: identity, MAC, a "Not Charging" default, probe, then charging status 2 as Battery
        // Full, battery 3700 as 3.7 V, scan error 3, then the values: temp1 to value 1, rtdtemp2
        // to 2, drycontact to 3, tempsht to 4.
        assertEquals(Arrays.asList("onSensorIdChanged[7, Sentinel_7, 1.2, 489]", "onMacAddressChange[11:22:33:44:55:66]",
                "onChargingStatusChange[Not Charging]", "onProbeIdChaned[7, 445, DUAL RTD DRYCONTACT PROBE]", "onChargingStatusChange[Battery Full]",
                "onBatteryValueChange[3.7 V]", "onScanErrorChange[3]", "onValue1Changed[7, Temperature 1, 25.0 ℃]",
                "onValue2Changed[7, Rtd Temp, 26.0 ℃]", "onValue3Changed[7, Dry Contact, Open]",
                "onValue4Changed[7, Temperature SHT, 26.0 ℃]"), calls);
        // Once a sensor with product number 489 is told, the observable reports LTE support;
        // observableWatchesOneSensor shows the same for 489.
        assertTrue(observable.isLTESupported());

        calls.clear();
        // Battery, charging status and error are left out, so they fall back to "Not charging",
        // 0.0 V and -1 and are told because they changed; identity, MAC and probe are unchanged
        // and are not told again.
        data.updateData(device, "sensorid=7&sensortype=445&rssi=-100&light=655350&pressure=33368&");
        assertEquals(Arrays.asList("onChargingStatusChange[Not charging]", "onBatteryValueChange[0.0 V]", "onScanErrorChange[-1]",
                "onValue1Changed[7, Light, -]", "onValue2Changed[7, Pressure, 2.5 P]", "onValue3Changed[7, , ]", "onValue4Changed[7, , ]"), calls);

        calls.clear();
        // Without sensortype the probe falls back to -1 with no name, and value 1 keeps its label
        // but loses its reading.
        data.updateData(device, "sensorid=7&temp1=27500");
        assertEquals(Arrays.asList("onProbeIdChaned[7, -1, ]", "onValue1Changed[7, Temperature 1, ]", "onValue2Changed[7, , ]",
                "onValue3Changed[7, , ]", "onValue4Changed[7, , ]"), calls);

        calls.clear();
        // A fresh model with probe 529 reads the same pressure as 10.0 P, matching the beacon's
        // scale.
        new SentinelBluetoothData(observable).updateData(device, "sensorid=7&sensortype=529&pressure=33368");
        assertTrue(calls.contains("onValue2Changed[7, Pressure, 10.0 P]"));
    }

    @Test
    public void wifiDataReadsItsKeysMarksAndTellsOnlyChanges() {
        SentinelWifiData data = new SentinelWifiData(observable);
        // temp1 of 65535 is the error marker and shows "-"; in this model humsht lands in value 3,
        // not value 4, and charging status 1 reads Charging.
        data.updateData("SensorId=9&SensorType=314&temp1=65535&humsht=4550&battery=3700&chargingstatus=1&codeversion=7.3&prodnum=12&mac=MAC&");
        assertEquals(Arrays.asList("onSensorIdChanged[9, Sentinel_9, 7.3, 12]", "onMacAddressChange[MAC]", "onChargingStatusChange[Not Charging]",
                "onProbeIdChaned[9, 314, SHT20 PROBE]", "onChargingStatusChange[Charging]", "onBatteryValueChange[3.7 V]",
                "onValue1Changed[9, Temperature 1, -]", "onValue2Changed[9, , ]", "onValue3Changed[9, Humidity, 45.5 %]",
                "onValue4Changed[9, , ]"), calls);

        calls.clear();
        // Without temp1 and humsht the values read 0.0 rather than blank; pressure 33968 with
        // probe 314 gives 5.0 P. Charging status and battery equal the last update, and no RSSI
        // call is expected.
        data.updateData("sensorid=9&sensortype=314&rssi=-100&temp2=27500&pressure=33968&chargingstatus=1&battery=3700");
        assertEquals(Arrays.asList("onValue1Changed[9, Temperature 1, 0.0 ℃]", "onValue2Changed[9, Pressure, 5.0 P]",
                "onValue3Changed[9, Humidity, 0.0 %]", "onValue4Changed[9, , ]"), calls);

        calls.clear();
        // When temp1 is not a number the update tells nothing at all, not even a probe change.
        data.updateData("sensorid=9&temp1=abc");
        assertTrue(calls.isEmpty());
    }

    @Test
    public void observableWatchesOneSensor() {
        // With no sensor added yet, only the RSSI of sensor 5, the local name and the Wi-Fi error
        // reach the observer; the steps, the scan result and everything for sensor 6 are held
        // back.
        observable.notifyObserverAboutWifiSteps(5, 1);
        observable.notifyObserverAboutSSIDScanResult(5, "ScanAp=1&SSID=a&");
        observable.notifyObserverAboutRssiChange(5, -40);
        observable.notifyObserverAboutRssiChange(6, -41);
        observable.notifyObserversAboutSensorIdChange(6, "Sentinel_6", "", "489");
        observable.notifyObserverAboutLocalNameChange("any");
        observable.notifyObserverAboutErrorSteps(5, 2);
        assertEquals(Arrays.asList("onRssiChanged[5, -40]", "onLocalNameChanged[any]", "onWifiError[2]"), calls);
        assertFalse(observable.isLTESupported());

        calls.clear();
        // Adding a sensor replays what the observable holds for it, here empty defaults: probe -1,
        // values 1 to 3 (no value 4) and an empty local name.
        observable.addObservingSensor(6);
        assertEquals(6, observable.getObservingSensorId());
        assertEquals(Arrays.asList("onSensorIdChanged[6, , , ]", "onProbeIdChaned[6, -1, ]", "onValue1Changed[6, , ]",
                "onValue2Changed[6, , ]", "onValue3Changed[6, , ]", "onLocalNameChanged[]"), calls);
        calls.clear();
        // Sensor 5's battery is dropped now that sensor 6 is watched.
        observable.notifyObserverAboutBatteryValueChage(5, "3.0 V");
        observable.notifyObserversAboutSensorIdChange(6, "Sentinel_6", "", "489");
        assertEquals(Arrays.asList("onSensorIdChanged[6, Sentinel_6, , 489]"), calls);
        assertTrue(observable.isLTESupported());
    }

    @Test
    public void accessPointParsesItsRecordAndSurvivesAParcel() {
        // The record starts with the SSID, spaces kept, followed by &-separated keys.
        AccessPointData parsed = new AccessPointData("my net&Channel=11&Security=4&RSSI=-67");
        assertEquals("my net", parsed.getSsidName());
        assertEquals(11, parsed.getChannel());
        assertEquals(4, parsed.getSecurity());
        assertEquals(-67, parsed.getRssi());

        Parcel parcel = Parcel.obtain();
        parsed.writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from the start, not from the write position.
        parcel.setDataPosition(0);
        AccessPointData copy = AccessPointData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(Arrays.asList("my net", 11, 4, -67), Arrays.asList(copy.getSsidName(), copy.getChannel(), copy.getSecurity(), copy.getRssi()));
    }

    /** The three labelled values that one advertisement of that probe shows. */
    private List<String> beacon(int probeId, int... readings) {
        // Slots start as "", so a slot never told stays "", while one told an empty label and
        // value becomes "|".
        List<String> values = new ArrayList<>(Arrays.asList("", "", ""));
        calls.clear();
        // A new SentinelBeaconData per call, so each row starts from a fresh model.
        new SentinelBeaconData(observable).updateData(device, -60, advertisement(device, 1234, probeId, readings));
        for (String call : calls) {
            for (int i = 1; i <= 3; i++) {
                String prefix = "onValue" + i + "Changed[1234, ";
                if (call.startsWith(prefix)) {
                    // Cuts the prefix and the trailing "]" and turns each remaining ", " into "|":
                    // "onValue2Changed[1234, Humidity, 45.5 %]" gives "Humidity|45.5 %".
                    values.set(i - 1, call.substring(prefix.length(), call.length() - 1).replace(", ", "|"));
                }
            }
        }
        return values;
    }
}
