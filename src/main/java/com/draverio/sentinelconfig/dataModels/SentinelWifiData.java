/*
 * Parses one '&'-separated key=value sensor packet at a time into fields that persist between
 * calls, then reports the results to a shared observable. updateData compares sensor id, probe id,
 * rssi, charging status, battery and scan error with the previous packet's values and notifies
 * only when they differ. The four measurement slots are reset for each packet and reported every
 * time. getValue1 to getValue4 turn each slot into display text based on its label, and 65535
 * marks an unavailable reading. A parse error is caught and printed, and any fields already
 * written before the failure keep their new values.
 */
package com.draverio.sentinelconfig.dataModels;

import com.draverio.sentinelconfig.utils.Constants;
import com.draverio.sentinelconfig.utils.MyBeaconObservable;

/**
 * To parse and store Sentinel WiFi sensor data
 */
public class SentinelWifiData {

	/**
	 * Receives every notification raised by updateData, for every packet.
	 */
	private MyBeaconObservable observable;

	private long sensorId;
	private int probeId;
	private String firmware, productNumber, probeName, macAddress;
	private long lastDataTime, serialKey;
	/**
	 * Labels for the four value slots are not reset for each packet, so a slot whose key is
	 * missing from a packet keeps its earlier label but reports a value of 0.
	 */
	private String value1Text, value2Text, value3Text, value4Text;
	private float value1, value2, value3, value4;

	private int rssi, scanError, chargingStatus, inFlash, storeForward, commMode;
	private float battery;
	private long timeStamp;

	/**
	 * These starting values act as the "previous packet" for change detection. sensorId -1, rssi
	 * -100 and scanError -1 equal the parse defaults in updateData, so a first packet missing
	 * those keys raises no notification for them. battery 100 and chargingStatus 0 differ from the
	 * defaults 0 and -1, so a first packet missing those keys still notifies.
	 */
	public SentinelWifiData(MyBeaconObservable observable) {
		this.observable = observable;
		this.sensorId = -1;
		this.probeId = -1;
		this.firmware = "";
		this.probeName = "";
		this.rssi = -100;
		this.battery = 100;
		this.scanError = -1;
		this.serialKey = 0;
		this.chargingStatus = 0;
		this.value1 = 0;
		this.value2 = 0;
		this.value3 = 0;
		this.value4 = 0;
		this.lastDataTime = System.currentTimeMillis();
		this.productNumber = "-";
		this.macAddress = "";
		this.value1Text = "";
		this.value2Text = "";
		this.value3Text = "";
		this.value4Text = "";
	}

	/**
	 * Parse data and notify observers about the values
	 * 
	 * @param data key=value pairs separated by '&'
	 */
	public void updateData(String data) {
		try {
			if (data.endsWith("&")) {
				data = data.substring(0, data.length() - 1);
			}

			String[] keyValues = data.split("&");

			// Slots restart at 0 on each packet, so a reading absent from this packet reports 0
			// rather than the previous value.
			value1 = 0;
			value2 = 0;
			value3 = 0;
			value4 = 0;

			// These locals shadow the fields. Their defaults are what the change checks below
			// compare against when a key is missing; for example, no "rssi" key means rssi -100.
			int sensorId = -1;
			int rssi = -100;
			int probeId = -1;
			int chargingStatus = -1;
			int scanError = -1;
			float battery = 0;

			for (String keyValuePairString : keyValues) {
				String[] keyValuePair = keyValuePairString.split("=");
				// Entries without exactly one '=' are skipped; "key=" splits to a single element
				// and is skipped too.
				if (keyValuePair.length == 2) {
					String key = keyValuePair[0];
					switch (key.toLowerCase()) {
						case "sensorid":// sensor id
							// A non-numeric value throws here, which jumps to the catch and skips
							// the remaining pairs and all notifications.
							sensorId = Integer.parseInt(keyValuePair[1]);
							break;
						case "timestamp":
							timeStamp = Long.parseLong(keyValuePair[1]);
							break;
						case "rssi":// rssi
							rssi = Integer.parseInt(keyValuePair[1]);
							break;
						case "battery":// battery voltage
							// The value arrives in millivolts; for example, 3700 becomes 3.7.
							battery = getBatteryVolts(Integer.parseInt(keyValuePair[1]));
							break;
						case "sensortype":// probeid
							probeId = Integer.parseInt(keyValuePair[1]);
							break;
						case "storeforward":
							storeForward = Integer.parseInt(keyValuePair[1]);
							break;
						case "inflash":
							inFlash = Integer.parseInt(keyValuePair[1]);
							break;
						case "commmode":
							commMode = Integer.parseInt(keyValuePair[1]);
							break;
						case "codeversion":// firmware
							firmware = keyValuePair[1];
							break;
						case "chargingstatus":// charging status
							chargingStatus = Integer.parseInt(keyValuePair[1]);
							break;
						case "errorscanap":// errorscan
							scanError = Integer.parseInt(keyValuePair[1]);
							break;
						case "sk":
							serialKey = Long.parseLong(keyValuePair[1]);
							break;
						case "prodnum":
							productNumber = keyValuePair[1];
							break;
						case "temp1":
							// Only the exact text "65535" is kept as the unavailable marker. Other
							// values are hundredths with a 250 offset: 27550 gives 275.5 - 250 =
							// 25.5.
							value1 = keyValuePair[1].equals("65535") ? 65535 : Float.parseFloat(keyValuePair[1]) / 100 - 250;
							value1Text = "Temperature 1";
							break;
						case "temp2":
							value2 = keyValuePair[1].equals("65535") ? 65535 : Float.parseFloat(keyValuePair[1]) / 100 - 250;
							value2Text = "Temperature 2";
							break;
						case "rtdtemp":
							// temp1 and rtdtemp share slot 1, so whichever key comes later in the
							// packet wins.
							value1 = keyValuePair[1].equals("65535") ? 65535 : Float.parseFloat(keyValuePair[1]) / 100 - 250;
							value1Text = "Rtd Temp";
							break;
						case "rtdtemp2":
							value2 = keyValuePair[1].equals("65535") ? 65535 : Float.parseFloat(keyValuePair[1]) / 100 - 250;
							value2Text = "Rtd Temp";
							break;
						case "humsht":
							// Humidity is in hundredths with no offset; 4550 gives 45.5.
							value3 = keyValuePair[1].equals("65535") ? 65535 : Float.parseFloat(keyValuePair[1]) / 100;
							value3Text = "Humidity";
							break;
						case "tempsht":
							value4 = keyValuePair[1].equals("65535") ? 65535 : Float.parseFloat(keyValuePair[1]) / 100 - 250;
							value4Text = "Temperature SHT";
							break;
						case "wetness":
							value2 = keyValuePair[1].equals("65535") ? 65535 : Float.parseFloat(keyValuePair[1]) / 100;
							value2Text = "Wetness";
							break;
						case "pressure":
							// scale depends on this packet's probe id, which must come earlier
							float pressureFactor;
							if (probeId == Constants.PRESSURE_2_PROBE) {
								pressureFactor = 60;
							}
							else {
								pressureFactor = 240;
							}
							// The raw value is centred on 32768. For example, raw 33368 gives 600
							// / 240 = 2.5, or 10 when the probe uses factor 60.
							value2 = keyValuePair[1].equals("65535") ? 65535 : (Float.parseFloat(keyValuePair[1]) - 32768f) / pressureFactor;
							value2Text = "Pressure";
							break;
						case "co2":
							value1 = keyValuePair[1].equals("65535") ? 65535 : Float.parseFloat(keyValuePair[1]);
							value1Text = "CO2";
							break;
						case "mac":
							macAddress = keyValuePair[1];
							break;
						case "light":
							// Light arrives in tenths; 1234 gives 123.4.
							value1 = keyValuePair[1].equals("65535") ? 65535 : Float.parseFloat(keyValuePair[1]) / 10;
							value1Text = "Light";
							break;
						case "drycontact":
							// The check uses this packet's sensortype only if that key came
							// earlier; otherwise probeId is still -1 and the reading goes to slot
							// 1.
							if (probeId == Constants.DUAL_RTD_DRYCONTACT_PROBE) {
								value3 = Float.parseFloat(keyValuePair[1]);
								value3Text = "Dry Contact";
							}
							else {
								value1 = Float.parseFloat(keyValuePair[1]);
								value1Text = "Dry Contact";
							}
							break;
						case "drycontact2":
							value2 = Float.parseFloat(keyValuePair[1]);
							value2Text = "Dry Contact";
							break;
						default:
							break;
					}
				}
			}
			// When the sensor id changes, the MAC address and charging status are re-sent.
			// getChargingStatus here still reads the previous packet's status, because the field
			// is updated further down.
			if (sensorId != this.sensorId) {
				// The name is built from the new id, e.g. 42 gives "Sentinel_42".
				String sensorName = "Sentinel_" + sensorId;
				this.sensorId = sensorId;
				observable.notifyObserversAboutSensorIdChange(this.sensorId, sensorName, firmware, productNumber);
				observable.notifyObserverAboutMacAddressChange(this.sensorId, macAddress);
				observable.notifyObserverAboutChargingStatusChange(this.sensorId, getChargingStatus());
			}
			if (this.probeId != probeId) {
				this.probeId = probeId;
				observable.notifyObserverAboutProbeIdChange(this.sensorId, this.probeId, Constants.getProbeName(this.probeId));
			}
			if (rssi != this.rssi) {
				this.rssi = rssi;
				observable.notifyObserverAboutRssiChange(this.sensorId, this.rssi);
			}
			if (chargingStatus != this.chargingStatus) {
				this.chargingStatus = chargingStatus;
				observable.notifyObserverAboutChargingStatusChange(this.sensorId, getChargingStatus());
			}
			// This is an exact float comparison. A packet without a battery key gives 0, which is
			// reported as "0.0 V".
			if (battery != this.battery) {
				this.battery = battery;
				observable.notifyObserverAboutBatteryValueChage(this.sensorId, this.battery + " V");
			}
			if (scanError != this.scanError) {
				this.scanError = scanError;
				observable.notifyObserverAboutScanErrorChange(this.sensorId, String.valueOf(this.scanError));
			}
			// All four values are sent on every packet, whether or not they changed.
			observable.notifyObserverAboutValue1Change(this.sensorId, value1Text, getValue1());
			observable.notifyObserverAboutValue2Change(this.sensorId, value2Text, getValue2());
			observable.notifyObserverAboutValue3Change(this.sensorId, value3Text, getValue3());
			observable.notifyObserverAboutValue4Change(this.sensorId, value4Text, getValue4());
		}
		catch (Exception e) {
			// Notifications already sent and fields already updated for this packet are not rolled
			// back.
			e.printStackTrace();
		}
	}

	/**
	 * Get charging status
	 * 
	 * @return readable charging status
	 */
	private String getChargingStatus() {
		// The mapping uses the stored field. -1, the value when the key is missing, falls into the
		// default branch.
		String status;
		switch (chargingStatus) {
			case 0:
				status = "Not Charging";
				break;
			case 1:
				status = "Charging";
				break;
			case 2:
				status = "Battery Full";
				break;
			default:
				status = "Not charging";
				break;
		}
		return status;
	}

	// format the values to be displayed
	private String getValue1() {
		// Any value of 65535 or more shows as "-", so a real reading at or above that number is
		// also hidden.
		if (!(this.value1 >= 65535)) {
			if (value1Text.equals("Humidity")) {
				return String.valueOf(this.roundToFloat(this.value1)) + " %";
			}
			if (value1Text.equals("Pressure")) {
				return String.valueOf(this.roundToFloat(this.value1) + " P");
			}
			if (value1Text.equals("CO2")) {
				return String.valueOf(this.roundToFloat(this.value1) + " ppm");
			}
			if (value1Text.equals("Dry Contact")) {
				// Only a value of 1 shows "Open"; any other number shows "Close".
				return (int) this.value1 == 1 ? "Open" : "Close";
			}
			if (value1Text.equals("Wetness")) {
				return String.valueOf(this.roundToFloat(this.value1) + " %");
			}
			if (value1Text.equals("Light")) {
				return String.valueOf(this.roundToFloat(this.value1) + " Lux");
			}
			// An empty label means no key has filled this slot yet, so no text is shown.
			if (value1Text.equals("")) {
				return "";
			}

			// Any label not matched above, including every temperature label, gets degrees
			// Celsius.
			return String.valueOf(this.roundToFloat(this.value1)) + " ℃";
		}
		else {
			return "-";
		}
	}

	private String getValue2() {
		// Same rules as getValue1 but with slot 2's labels; "Light" has no case here and would
		// fall through to Celsius.
		if (!(this.value2 >= 65535)) {
			if (value2Text.equals("Humidity")) {
				return String.valueOf(this.roundToFloat(this.value2)) + " %";
			}
			if (value2Text.equals("Pressure")) {
				return String.valueOf(this.roundToFloat(this.value2) + " P");
			}
			if (value2Text.equals("Dry Contact")) {
				return (int) this.value2 == 1 ? "Open" : "Close";
			}
			if (value2Text.equals("CO2")) {
				return String.valueOf(this.roundToFloat(this.value2) + " ppm");
			}
			if (value2Text.equals("Wetness")) {
				return String.valueOf(this.roundToFloat(this.value2) + " %");
			}
			if (value2Text.equals("")) {
				return "";
			}
			return String.valueOf(this.roundToFloat(this.value2)) + " ℃";
		}
		else {
			return "-";
		}
	}

	/**
	 * Slot 3 holds humidity, or dry contact for the dual RTD probe.
	 */
	private String getValue3() {
		if (!(this.value3 >= 65535)) {
			if (value3Text.equals("Humidity")) {
				return String.valueOf(this.roundToFloat(this.value3)) + " %";
			}
			if (value3Text.equals("Dry Contact")) {
				return (int) this.value3 == 1 ? "Open" : "Close";
			}
			if (value3Text.equals("Pressure")) {
				return String.valueOf(this.roundToFloat(this.value3) + " P");
			}
			if (value3Text.equals("CO2")) {
				return String.valueOf(this.roundToFloat(this.value3) + " ppm");
			}
			if (value3Text.equals("Wetness")) {
				return String.valueOf(this.roundToFloat(this.value3) + " %");
			}
			if (value3Text.equals("")) {
				return "";
			}
			return String.valueOf(this.roundToFloat(this.value3)) + " ℃";
		}
		else {
			return "-";
		}
	}

	/**
	 * Slot 4 has no dry-contact case, so only numeric labels are formatted here.
	 */
	private String getValue4() {
		if (!(this.value4 >= 65535)) {
			if (value4Text.equals("Humidity")) {
				return String.valueOf(this.roundToFloat(this.value4)) + " %";
			}
			if (value4Text.equals("Pressure")) {
				return String.valueOf(this.roundToFloat(this.value4) + " P");
			}
			if (value4Text.equals("CO2")) {
				return String.valueOf(this.roundToFloat(this.value4) + " ppm");
			}
			if (value4Text.equals("Wetness")) {
				return String.valueOf(this.roundToFloat(this.value4) + " %");
			}
			if (value4Text.equals("")) {
				return "";
			}
			return String.valueOf(this.roundToFloat(this.value4)) + " ℃";
		}
		else {
			return "-";
		}
	}

	private float roundToFloat(float value) {
		// Rounds to two decimals: 25.456 becomes 2545.6, which rounds to 2546, giving 25.46.
		return (Math.round(value * 100f) / 100f);
	}

	private float getBatteryVolts(int millivolts) {
		// Divides as a double and then narrows to float, so 3700 gives 3.7f.
		return (float) (millivolts / 1000.0);
	}

}
