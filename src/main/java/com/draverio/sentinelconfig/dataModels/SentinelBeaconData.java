/*
 * Tracks the latest decoded state of one beacon from BLE scan results. updateData reads the
 * manufacturer block under company id 741 and decodes sensor id, firmware and probe id from its
 * first eight bytes. It then has updateTempData fill up to three labelled readings by probe type,
 * and pushes everything to the shared MyBeaconObservable. Readings are floats where -65656 marks a
 * raw FFFF error code. getValue1..3 turn each reading into a display string whose unit is chosen
 * from its label.
 */
package com.draverio.sentinelconfig.dataModels;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.draverio.sentinelconfig.utils.Constants;
import com.draverio.sentinelconfig.utils.MyBeaconObservable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SentinelBeaconData {


    /**
     * Set at construction and refreshed only when a payload of at least eight bytes is decoded, so
     * it tells when the beacon last sent usable data.
     */
    private long lastDataTime ;

    /**
     * Starts at -100, so the first valid scan with any other RSSI triggers a notification.
     */
    private int rssi = -100;
    /**
     * Stays -1 until the first valid payload arrives.
     */
    private int sensorId = -1;

    public long getLastDataTime() {
        return lastDataTime;
    }

    /**
     * Receives every change notification; updateData calls it without a null check whenever the
     * payload is valid.
     */
    private MyBeaconObservable observable;

    private int probeId = -1;
    private String probeName = "";
    private String firmware = "";
    private String localName = "";
    private String ssid= "";

    /**
     * Labels set by updateTempData; getValueN match on them to pick a unit, and an empty label
     * means the slot is unused.
     */
    private String value1Text;
    private String value2Text;
    private String value3Text;

    /**
     * Hold -65656 when the sensor sent FFFF for that slot.
     */
    private float value1 = 0;
    private float value2 = 0;
    private float value3 = 0;

    /**
     * Null until the first updateData call.
     */
    private BluetoothDevice device = null;



    private String macAddress = "";

    public SentinelBeaconData(MyBeaconObservable observable) {

        lastDataTime = System.currentTimeMillis();


        this.observable = observable;


    }

    /**
     * Name, device and MAC address are refreshed on every call, but all other fields and
     * notifications change only when the manufacturer data has at least eight bytes. The method
     * returns true in exactly that case. The device name falls back to "UNKNOWN" when there is no
     * scan record.
     */
    public boolean updateData(BluetoothDevice device, int newRssi, ScanResult result) {
        boolean updated = false;

        localName = (result.getScanRecord() != null? result.getScanRecord().getDeviceName(): "UNKNOWN");

        this.device = device;
        macAddress = device.getAddress();


        // Only the manufacturer-specific block under company id 741 is read; any other
        // advertisement yields null here.
        byte[] data = (result.getScanRecord() != null?result.getScanRecord().getManufacturerSpecificData(741):null);


        // Payload layout: bytes 0-3 sensor id, bytes 4-5 firmware parts, bytes 6-7 probe id (both
        // ids little-endian), and readings from byte 8 on.
        if (data != null && data.length >= 8) {
            int startByte = 0;
            //find sensor id
            ByteBuffer sensorIdBuffer = ByteBuffer.wrap(data, startByte, 4);
            // Little-endian, so bytes 01 02 00 00 give sensor id 513 and ssid "Sentinel_513".
            sensorIdBuffer.order(ByteOrder.LITTLE_ENDIAN);
            sensorId = sensorIdBuffer.getInt();
            ssid = "Sentinel_" + sensorId;

            //firmware
            firmware = "7." + data[4] + "." + data[5];

            //get probe id
            probeId = (data[7] & 0xff) << 8 | (data[6] & 0xff);
            // The probe id just read is low byte first, so bytes 6-7 = 05 00 give 5. It selects
            // both the name and the reading layout.
            probeName = Constants.getProbeName(probeId);


            // Must run before the notifications below, since getValue1..3 read the labels and
            // values it sets.
            updateTempData(data, probeId);

            updated = true;


            // Readings are pushed on every valid advertisement, whether or not they changed.
            observable.notifyObserverAboutValue1Change(sensorId, value1Text, getValue1());
            observable.notifyObserverAboutValue2Change(sensorId, value2Text, getValue2());
            observable.notifyObserverAboutValue3Change(sensorId, value3Text, getValue3());


            //only update rssi when it changed.
            if(newRssi != rssi){
                // RSSI alone is notified only on change, so equal values between scans send
                // nothing.
                this.rssi = newRssi;
                observable.notifyObserverAboutRssiChange(sensorId, newRssi);


            }

            // Identity, local name and probe info are re-sent on every valid advertisement.
            observable.notifyObserversAboutSensorIdChange(sensorId, ssid, firmware, "");
            observable.notifyObserverAboutLocalNameChange(localName);
            observable.notifyObserverAboutProbeIdChange(sensorId, probeId, probeName);

            // Refreshed only here, so scans without valid manufacturer data leave the age growing.
            lastDataTime = System.currentTimeMillis();


        }


        return updated;


    }

    public String getMacAddress() {
        return macAddress;
    }

    public long getSensorId() {
        return sensorId;
    }

    public String getSsid() {
        return ssid;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Reads b1 as low byte and b2 as high. FFFF becomes -65656; otherwise raw/10 rounded to two
     * places. For example, b1=0xE8, b2=0x03 gives 1000, which becomes 100.0 lux.
     */
    private float getLight(byte b2, byte b1) {
        float result = 0f;
        //if Low Byte and High byte are all FF then this is an error code. Do not convert to float.

        String hex = Constants.bytesToHex(new byte[]{b1, b2});
        if (hex.equals("FFFF")) {
            result = -65656;
        } else {
            double data = (b2 & 0xff) << 8 | (b1 & 0xff);
            result=roundToFloat((float) (data) / 10);

        }
        return result;
    }

    /**
     * Raw/100 minus 250, so the range is -250 to 405.35. For example, b1=0x60, b2=0x6D gives
     * 28000, which becomes 280 - 250 = 30.0.
     */
    private float getTemperature(byte b2, byte b1) {
        float result = 0f;
        //if Low Byte and High byte are all FF then this is an error code. Do not convert to float.

        String hex = Constants.bytesToHex(new byte[]{b1, b2});
        if (hex.equals("FFFF")) {
            result = -65656;
        } else {
            double data = (b2 & 0xff) << 8 | (b1 & 0xff);
            float temperature = (float) (data) / 100 - 250;
            result=roundToFloat(temperature);
        }
        return result;
    }

    /**
     * The hex check passes the bytes in the other order, but FFFF reads the same either way.
     * Raw/100 is not rounded, so 4550 gives 45.5.
     */
    private float getHumidity(byte b2, byte b1) {
        float result = 0f;
        //if Low Byte and High byte are all FF then this is an error code. Do not convert to float.

        String hex = Constants.bytesToHex(new byte[]{b2, b1});
        if (hex.equals("FFFF")) {
            result = -65656;
        } else {
            double data = (b2 & 0xff) << 8 | (b1 & 0xff);
            result = (float) (data) / 100;
        }
        return result;
    }

    /**
     * Offset 32768 maps the raw value to a signed range, then divides by 60 for PRESSURE_2_PROBE
     * and by 240 otherwise. For example, raw 33368 gives 600, which becomes 10.0 or 2.5.
     */
    private float getPressure(byte b2, byte b1, int probeId) {
        float result = 0f;
        //if Low Byte and High byte are all FF then this is an error code. Do not convert to float.

        String hex = Constants.bytesToHex(new byte[]{b1, b2});
        if (hex.equals("FFFF")) {
            result = -65656;
        } else {
            double data = (b2 & 0xff) << 8 | (b1 & 0xff);

            if (probeId == Constants.PRESSURE_2_PROBE) {
                result = (((float) data - 32768) / 60);
            } else {
                result = ((float) data - 32768) / 240;
            }

            result=roundToFloat(result);
        }
        return result;
    }

    /**
     * Raw integer with no scaling; b2=0x01, b1=0x90 gives 400 ppm.
     */
    private float getCO2(byte b2, byte b1) {
        float result = 0f;
        //if Low Byte and High byte are all FF then this is an error code. Do not convert to float.

        String hex = Constants.bytesToHex(new byte[]{b1, b2});
        if (hex.equals("FFFF")) {
            result = -65656;
        } else {
            int data = (b2 & 0xff) << 8 | (b1 & 0xff);
            result = data;
        }
        return result;
    }

    /**
     * Raw/100 without rounding, so 2575 gives 25.75.
     */
    private float getWetness(byte b2, byte b1) {
        float result = 0f;
        //if Low Byte and High byte are all FF then this is an error code. Do not convert to float.

        String hex = Constants.bytesToHex(new byte[]{b1, b2});
        if (hex.equals("FFFF")) {
            result = -65656;
        } else {
            double data = (b2 & 0xff) << 8 | (b1 & 0xff);
            result = (float)(data) / 100;
        }
        return result;
    }

    /**
     * Raw integer; getValueN show 1 as "Open" and anything else as "Close".
     */
    private float getDryContact(byte b2, byte b1) {
        float result = 0f;
        //if Low Byte and High byte are all FF then this is an error code. Do not convert to float.

        String hex = Constants.bytesToHex(new byte[]{b1, b2});
        if (hex.equals("FFFF")) {
            result = -65656;
        } else {
            int data = (b2 & 0xff) << 8 | (b1 & 0xff);
            result = data;
        }
        return result;
    }

    /**
     * Each reading is two bytes, low byte first, at offset 8 + 2k for slot k. The switch uses the
     * field probeId, while the probe parameter only reaches getPressure; updateData passes the
     * same value for both. An unknown probe id leaves all three slots empty.
     */
    private void updateTempData(byte[] data, int probe) {
        // readings take up to six bytes from byte 8 on; bytes missing from a short
        // advertisement read as the FFFF error code
        if (data.length < 14) {
            // A 10-byte payload gets bytes 10-13 set to 0xFF, so slots 2 and 3 decode as the error
            // value instead of throwing. Payloads of 14 or more bytes are used as is.
            byte[] padded = Arrays.copyOf(data, 14);
            Arrays.fill(padded, data.length, padded.length, (byte) 0xFF);
            data = padded;
        }

        // Cleared on every call so a slot unused by the current probe never keeps an older label
        // or value.
        value1Text = "";
        value2Text = "";
        value3Text = "";

        value1 = 0f;
        value2 = 0f;
        value3 = 0f;


        // the probe id decides which values follow from byte 8 on
        switch (probeId) {
            case Constants.LIGHT_SENSOR:
                value1Text = "Light";
                value1 = getLight(data[8 + 1], data[8 + 0]);
                break;
            case Constants.ICPROBE_TYPE:
                value1Text = "Temperature 1";
                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2Text = "Temperature 2";
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                break;

            case Constants.CAPS_4xTMAS:
                value1Text = "Temperature 1";
                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2Text = "Temperature 2";
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                break;
            case Constants.PRESSURE_2_PROBE:
                value1Text = "Temperature";
                value2Text = "Pressure";

                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2 = getPressure(data[8 + 3], data[8 + 2], probe);

                break;
            case Constants.PRESSURE_PROBE:
                value1Text = "Temperature";
                value2Text = "Pressure";

                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2 = getPressure(data[8 + 3], data[8 + 2], probe);
                break;
            case Constants.IR_PROBE:
                value1Text = "IR Temperature";
                value1 = getTemperature(data[8 + 1], data[8 + 0]);


                break;
            case Constants.CO2_SENSEAIR_2_PROBE:
                value1Text = "Temperature SHT";
                value2Text = "Humidity";
                value3Text = "CO2";

                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2 = getHumidity(data[8 + 3], data[8 + 2]);
                value3 = getCO2(data[8 + 5], data[8 + 4]);


                break;
            case Constants.CO2_SENSEAIR_PROBE:
                value1Text = "Temperature SHT";
                value2Text = "Humidity";
                value3Text = "CO2";

                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2 = getHumidity(data[8 + 3], data[8 + 2]);
                value3 = getCO2(data[8 + 5], data[8 + 4]);
                break;
            case Constants.PRO_RH_PROBE:
                value1Text = "Temperature 1";
                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2Text = "Temperature SHT";
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                value3Text = "Humidity";
                value3 = getHumidity(data[8 + 5], data[8 + 4]);


                break;
            case Constants.STANDARD_CAPS:
                value1Text = "Temperature 1";
                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2Text = "Temperature 2";
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                break;
            case Constants.PRO_DUAL_PROBE:
                value1Text = "Temperature 1";
                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2Text = "Temperature 2";
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                break;
            case Constants.DUAL_RTD_DRYCONTACT_PROBE:
                value1Text = "RTD Temperature 1";
                value2Text = "RTD Temperature 2";
                value3Text = "Dry Contact";

                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                value3 = getDryContact(data[8 + 5], data[8 + 4]);
                break;
            case Constants.BBQ_DUAL_B_PROBE:
                value1Text = "Temperature 1";
                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2Text = "Temperature 2";
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                break;

            case Constants.BBQ_DUAL_C_PROBE:
                value1Text = "Temperature 1";
                value2Text = "Temperature 2";

                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                break;

            case Constants.PRO_DUAL_RH_PROBE:
                value1Text = "Temperature 1";
                value2Text = "Temperature 2";
                value3Text = "Temperature SHT";

                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                value3 = getTemperature(data[8 + 5], data[8 + 4]);

                break;



            case Constants.SHT20_PROBE:
                value1Text = "Temperature SHT";
                value2Text = "Humidity";

                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2 = getHumidity(data[8 + 3], data[8 + 2]);

                break;

            case Constants.WETNESS_PROBE:
                value1Text = "Wetness";
                value1 = getWetness(data[8 + 1], data[8 + 0]);

                break;

            case Constants.DUAL_DRYCONTACT_PROBE:
                value1Text = "Dry Contact 1";
                value2Text = "Dry Contact 2";

                value1 = getDryContact(data[8 + 1], data[8 + 0]);
                value2 = getDryContact(data[8 + 3], data[8 + 2]);
                break;

            case Constants.DRYCONTACT_PROBE:
                value1Text = "Dry Contact";
                value1 = getDryContact(data[8 + 1], data[8 + 0]);
                break;

            case Constants.BBQ_DUAL_PROBE:
                value1Text = "Temperature 1";
                value2Text = "Temperature 2";

                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                value2 = getTemperature(data[8 + 3], data[8 + 2]);
                break;

            case Constants.PRO_PROBE:
                value1Text = "Temperature 1";
                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                break;

            case Constants.BT_PROBE:
                value1Text = "Temperature 1";
                value1 = getTemperature(data[8 + 1], data[8 + 0]);
                break;

            default:
                break;
        }
    }


    /**
     * Rounds to two decimals via cents; for example, 21.237 becomes 2123.7, rounds to 2124, and
     * ends as 21.24.
     */
    private float roundToFloat(float result) {
        return (float)Math.round(result * 100) / 100;
    }


    /**
     * Checks run in order, and "contains" lets "Dry Contact 1" match. Any other non-empty label,
     * such as the temperature labels, falls through to ℃. The error value shows as "-".
     */
    private String getValue1() {
        if (value1Text.equals("")) {
            return "";
        } else if (value1Text.equals("Humidity")) {
            return (value1 != -65656 ? (value1) + " %" : "-");
        } else if (value1Text.equals("Pressure")) {
            return (value1 != -65656 ? value1 + " P" : "-");
        } else if (value1Text.equals("Wetness")) {
            return (value1 != -65656 ? value1 + " %" : "-");
        } else if (value1Text.contains("Dry Contact")) {
            return ((int) value1 == 1 ? "Open" : "Close");
        } else if (value1Text.contains("Light")) {
            return (value1 != -65656 ? value1 + " Lux" : "-");
        } else if (value1Text.equals("")) {
            return "";
        }

        return (value1 != -65656 ? value1 + " ℃" : "-");
    }

    /**
     * Same mapping as getValue1 except there is no Light branch, since only slot 1 ever carries
     * light.
     */
    private String getValue2() {
        if (value2Text.equals("")) {
            return "";
        } else if (value2Text.equals("Humidity")) {
            return (value2 != -65656 ? (value2) + " %" : "-");
        } else if (value2Text.equals("Pressure")) {
            return (value2 != -65656 ? value2 + " P" : "-");
        } else if (value2Text.equals("Wetness")) {
            return (value2 != -65656 ? value2 + " %" : "-");
        } else if (value2Text.contains("Dry Contact")) {
            return ((int) value2 == 1 ? "Open" : "Close");
        } else if (value2Text.equals("")) {
            return "";
        }

        return (value2 != -65656 ? value2 + " ℃" : "-");
    }

    /**
     * Only slot 3 can carry CO2, so only here does that label get "ppm". An empty label matches
     * none of the earlier checks, so it reaches the empty-string branch.
     */
    private String getValue3() {
        if (value3Text.equals("Humidity")) {
            return (value3 != -65656 ? (value3) + " %" : "-");
        } else if (value3Text.equals("Pressure")) {
            return (value3 != -65656 ? value3 + " P" : "-");
        } else if (value3Text.equals("Wetness")) {
            return (value3 != -65656 ? value3 + " %" : "-");
        } else if (value3Text.equals("CO2")) {
            return (value3 != -65656 ? value3 + " ppm" : "-");
        } else if (value3Text.contains("Dry Contact")) {
            return ((int) value3 == 1 ? "Open" : "Close");
        } else if (value3Text.equals("")) {
            return "";
        }

        // Fallback for temperature labels; the error value shows as "-".
        return (value3 != -65656 ? value3 + " ℃" : "-");
    }
}
