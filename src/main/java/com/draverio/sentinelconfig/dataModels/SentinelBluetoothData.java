/*
 * Keeps the latest decoded state of one Bluetooth sensor and reports changes to the
 * MyBeaconObservable given at construction. updateData takes the device and an '&'-separated
 * string of key=value pairs. It parses the pairs into ids, status fields and four reading slots,
 * each slot paired with a label. It then compares the results with the stored state and notifies
 * observers of id, probe, rssi, charging, battery and scan-error changes only when a value
 * differs. The four readings are sent on every call, formatted with a unit chosen from each slot's
 * label.
 */
package com.draverio.sentinelconfig.dataModels;

import android.bluetooth.BluetoothDevice;

import com.draverio.sentinelconfig.utils.Constants;
import com.draverio.sentinelconfig.utils.MyBeaconObservable;

public class SentinelBluetoothData {
	
	/**
	 * Labels for value1..value4; the getValueN helpers pick a unit from them, and an empty label
	 * yields an empty reading.
	 */
	private String value1Text;
	private String value2Text;
	private String value3Text;
	private String value4Text;
	
	private int rssi;
	private int sensorId;
	private int probeId;
	private String probeName;
	private String firmware;
	private String ssid;
	private float value1;
	private float value2;
	private float value3;
	private float value4;
	private String productNumber;
	private BluetoothDevice device;
	private String macAddress;
	
	private long lastDataTime;
	private int errorScanAp;
	
	/**
	 * Unlike the reading slots, this is not reset per packet, so it keeps the last "sk" seen.
	 */
	private long serialKey;
	
	private MyBeaconObservable observable;

	private int storeForward;
	private int inFlash;
	private long timeStamp;
	private float battery;
	private int chargingStatus;
	private int commMode;
	
	public SentinelBluetoothData(MyBeaconObservable observers)
	{
		observable = observers;
	    // These defaults match the "missing" values used in updateData, so a first packet without
	    // sensorid or rssi raises no change notification for them.
	    this.rssi = -100;
		this.sensorId = -1;
		this.probeId=-1;
		this.probeName="";
		this.firmware = "";
		this.ssid = "";
		
		this.value1=0;
		this.value2=0;
		this.value3=0;
		this.value4=0;
		this.productNumber = "-";
		this.device = null;
		this.macAddress = "";
		
		this.lastDataTime=System.currentTimeMillis();
		this.errorScanAp = -1;
		this.serialKey = -1;
		
		this.storeForward = 0;
		this.inFlash = 0;
		this.timeStamp = 0;
		this.battery = 0;
		this.chargingStatus = 0;
		this.commMode = 1;
		this.value1Text = "";
		this.value2Text = "";
		this.value3Text = "";
		this.value4Text = "";
	}
	
	/**
	 * device must be non-null because its address is read before parsing; a "mac" pair in the
	 * string later overrides that address.
	 */
	public void updateData(BluetoothDevice device, String sensorData)
	{
		int newSensorId, newProbeId, newRssi, newErrorScanAp, newChargingStatus;
		float newBatteryValue;
		newSensorId=newProbeId=newErrorScanAp=newChargingStatus=-1;
		newRssi=-100;
		newBatteryValue = 0;
		
		this.device = device;
		this.macAddress = device.getAddress();
		
		
		if (sensorData.endsWith("&")) {
			sensorData = sensorData.substring(0, sensorData.length() - 1);
        }
		
		
		String[] split = sensorData.split("&");
		
		// Slots and labels are cleared on every call, so a reading absent from this packet shows
		// as empty rather than keeping the previous packet's value.
		value1Text="";
		value2Text="";
		value3Text="";
		value4Text="";
		
		this.value1 = 0;
		this.value2 = 0;
		this.value3 = 0;
		this.value4 = 0;
		
		for(String dataString : split)
		{
			// A pair with no '=' or an empty value, such as "rssi=", yields fewer than two parts
			// because String.split drops trailing empty strings. That pair is skipped, as is one
			// with more than one '='.
			String data[] = dataString.split("="); 
			
			if(data.length!=2)
			{
				continue;
			}
			
			
			// Keys match case-insensitively and unknown keys are ignored. When two keys target the
			// same slot, as temp1 and rtdtemp both do, the later one in the string wins. A
			// malformed number throws NumberFormatException out of the method before any
			// notification is sent.
			switch(data[0].toLowerCase())
			{
				case "sk":
					this.serialKey = Long.parseLong(data[1]);
					break;
				case "rssi":
					newRssi=Integer.parseInt(data[1]);
					break;
				case "battery":
					int batteryVoltValue = Integer.parseInt(data[1]);
					newBatteryValue = getBatteryVolts(batteryVoltValue);
					break;
				case "sensorid":
					newSensorId=Integer.parseInt(data[1]);
					
					break;
				case "sensortype":
					newProbeId = Integer.parseInt(data[1]);
					
					break;
				case "co2":
					this.value1 = Float.parseFloat(data[1]);
					value1Text = "CO2";
					break;
				case "light":
					// Raw value is in tenths: 4500 gives 450.0.
					this.value1 = 	Float.parseFloat(data[1])/10;
					value1Text = "Light";
					break;
				case "temp1":
					// Raw value is hundredths with an offset of 250: 27500 gives 275.0 - 250 =
					// 25.0.
					this.value1 = Float.parseFloat(data[1]) / 100 - 250;
					value1Text = "Temperature 1";
					break;
				case "temp2":
					this.value2 = Float.parseFloat(data[1]) / 100 - 250;
					value2Text = "Temperature 2";
					break;
				case "humsht":
					// Raw 4550 gives 45.5.
					this.value3 = Float.parseFloat(data[1]) / 100;
					value3Text = "Humidity";
					break;
				case "tempsht":
					this.value4=Float.parseFloat(data[1])/100-250;
					value4Text = "Temperature SHT";
					break;
				case "codeversion":
					this.firmware = data[1];
					break;
				case "drycontact":
					// probe type 445 carries its dry contact in the third value
					if(newProbeId == Constants.DUAL_RTD_DRYCONTACT_PROBE)
					{
						this.value3 = Float.parseFloat(data[1]);
						value3Text = "Dry Contact";
					}
					else
					{
						this.value1 = Float.parseFloat(data[1]);
						value1Text = "Dry Contact";
					}
					break;
				case "drycontact2":
					this.value2 = Float.parseFloat(data[1]);
					value2Text = "Dry Contact";
					break;
				case "mac":
					macAddress = data[1];
					break;
				case "rtdtemp":
					this.value1 = Float.parseFloat(data[1]) / 100 - 250;
					value1Text = "Rtd Temp";
					break;
				case "rtdtemp2":
					this.value2 = Float.parseFloat(data[1]) / 100 - 250;
					value2Text = "Rtd Temp";
					break;
				case "wetness":
					this.value2 = Float.parseFloat(data[1])/100;
					value2Text = "Wetness";
					break;
				case "prodnum":
					productNumber = data[1];
					break;
				case "chargingstatus":
					newChargingStatus = Integer.parseInt(data[1]);
					break;
				case "inflash":
					this.inFlash =  Integer.parseInt(data[1]);
					break;
				case "timestamp":
					this.timeStamp =  Long.parseLong(data[1]);
					break;
				case "commmode":
					this.commMode = Integer.parseInt(data[1]);
					break;
				case "errorscanap":
					newErrorScanAp = Integer.parseInt(data[1]);
					break;
				case "pressure":
					// Raw pressure is offset by 32768. With divisor 240, a raw 33008 gives 1.0;
					// probe 529 uses divisor 60 instead. Like drycontact, this reads the sensortype
					// of this packet, so it must come earlier in the string.
					float divisionFactor = newProbeId == Constants.PRESSURE_2_PROBE?60:240;
					this.value2 = (Float.parseFloat(data[1]) - 32768)/divisionFactor;
					value2Text = "Pressure";
					break;
				case "storeforward":
					this.storeForward =  Integer.parseInt(data[1]);
					break;
			}
		}
		
		// Keys the values that were not found in this packet keep their defaults (-1, -100, 0).
		// They therefore overwrite the stored state and trigger a notification whenever the stored
		// value differs.
		if(newSensorId!=sensorId)
		{
				String sensorName="Sentinel_"+newSensorId;
				// The sensor name is derived as "Sentinel_" plus the id, for example
				// "Sentinel_42".
				observable.notifyObserversAboutSensorIdChange(newSensorId, sensorName, firmware, productNumber);
				observable.notifyObserverAboutMacAddressChange(newSensorId, macAddress);
				// getChargingStatus still reads the stored status here, because chargingStatus is
				// only updated further below.
				observable.notifyObserverAboutChargingStatusChange(newSensorId, getChargingStatus());
			sensorId = newSensorId;
		}
		if(probeId!=newProbeId)
		{
			probeId = newProbeId;
			// This runs after the sensor-id block, so it and later notifications carry the new
			// sensorId.
			observable.notifyObserverAboutProbeIdChange(sensorId, probeId, Constants.getProbeName(probeId));
		}
		if(newRssi!=rssi)
		{
			rssi = newRssi;
			observable.notifyObserverAboutRssiChange(sensorId, rssi);
		}
		if(newChargingStatus!=chargingStatus)
		{
			chargingStatus = newChargingStatus;
			observable.notifyObserverAboutChargingStatusChange(sensorId, getChargingStatus());
		}
		// Exact float comparison; a packet without "battery" sets 0 and reports "0.0 V".
		if(newBatteryValue!=battery)
		{
			battery = newBatteryValue;
			observable.notifyObserverAboutBatteryValueChage(sensorId, String.valueOf(battery) + ' ' + "V");
		}
		if(newErrorScanAp != errorScanAp)
		{
			errorScanAp = newErrorScanAp;
			observable.notifyObserverAboutScanErrorChange(sensorId, String.valueOf(errorScanAp));
		}
		
		// A probe id below 1, including the -1 used when sensortype is missing, sends the labels
		// with empty readings.
		if(probeId<1)
		{
			observable.notifyObserverAboutValue1Change(sensorId, value1Text, "");
			observable.notifyObserverAboutValue2Change(sensorId, value2Text, "");
			observable.notifyObserverAboutValue3Change(sensorId, value3Text, "");
			observable.notifyObserverAboutValue4Change(sensorId, value4Text, "");
		}
		else
		{
			observable.notifyObserverAboutValue1Change(sensorId, value1Text, getValue1());
			observable.notifyObserverAboutValue2Change(sensorId, value2Text, getValue2());
			observable.notifyObserverAboutValue3Change(sensorId, value3Text, getValue3());
			observable.notifyObserverAboutValue4Change(sensorId, value4Text, getValue4());
		}
	}

	/**
	 * Any value outside 0..2, including the -1 used when the packet has no chargingstatus, falls
	 * to the default text.
	 */
	private String getChargingStatus() {
		String chargingString;
		switch(chargingStatus)
		{
			case 0:
				chargingString = "Not Charging";
				break;
			case 1:
				chargingString = "Charging";
				break;
			case 2:
				chargingString = "Battery Full";
				break;
			default:
				chargingString = "Not charging";
				break;
		}

		return chargingString;
	}

	private String getValue1()
	{
		String valueLiteral;
			// The 65535 check comes before the label check, so any slot at or above it shows "-"
			// whatever its label.
			if(value1>=65535.0f)
		{
			valueLiteral = "-";
		}
		else if(value1Text.equals("Humidity"))
		{
			valueLiteral = String.valueOf(roundToFloat(value1)) + " " + "%";
		}
		else if(value1Text.equals("Pressure"))
		{
			valueLiteral = String.valueOf(roundToFloat(value1) + " " + "P");
		}
		else if(value1Text.equals("CO2"))
		{
			valueLiteral = String.valueOf(roundToFloat(value1) + " " + "ppm");
		}
		else if(value1Text.equals("Dry Contact"))
		{
			// The cast truncates, so only a value in [1, 2) reads "Open"; every other value reads
			// "Close".
			if((int)value1 == 1)
				valueLiteral = "Open";
			else
				valueLiteral = "Close";
		}
		else if(value1Text.equals("Wetness"))
		{
			valueLiteral = String.valueOf(roundToFloat(value1) + " " + "%");
		}
		else if(value1Text.equals("Light"))
		{
			valueLiteral = String.valueOf(roundToFloat(value1) + " " + "Lux");
		}
		else if(value1Text.equals(""))
		{
			valueLiteral = "";
		}
		else
			valueLiteral = String.valueOf(roundToFloat(value1) + " " + "\u2103");
		
		return valueLiteral;
	}
	
	private String getValue2()
	{
		String valueLiteral;
		if(value2>=65535.0f)
		{
			valueLiteral = "-";
		}
		else if(value2Text.equals("Humidity"))
		{
			valueLiteral = String.valueOf(roundToFloat(value2)) + " " + "%";
		}
		else if(value2Text.equals("Pressure"))
		{
			valueLiteral = String.valueOf(roundToFloat(value2) + " " + "P");
		}
		else if (value2Text.equals("Dry Contact"))
		{
			if((int)value2 == 1)
				valueLiteral = "Open";
			else
				valueLiteral = "Close";
		}
		else if(value2Text.equals("CO2"))
		{
			valueLiteral = String.valueOf(roundToFloat(value2) + " " + "ppm");
		}
		else if(value2Text.equals("Wetness"))
		{
			valueLiteral = String.valueOf(roundToFloat(value2) + " " + "%");
		}
		else if(value2Text.equals(""))
		{
			valueLiteral = "";
		}
		else	
			valueLiteral = String.valueOf(roundToFloat(value2)) + " " + "\u2103";
		
		return valueLiteral;
	}
	
	private String getValue3()
	{
		String valueLiteral;
		
		if(value3>=65535.0f)
		{
			valueLiteral = "-";
		}
		else if(value3Text.equals("Humidity"))
		{
			valueLiteral = String.valueOf(roundToFloat(value3)) + " " + "%";
		}
		else if (value3Text.equals("Dry Contact"))
		{
			if((int)value3 == 1)
				valueLiteral = "Open";
			else
				valueLiteral = "Close";
		}
		else if(value3Text.equals("Pressure"))
		{
			valueLiteral = String.valueOf(roundToFloat(value3) + " " + "P");
		}
		else if(value3Text.equals("CO2"))
		{
			valueLiteral = String.valueOf(roundToFloat(value3) + " " + "ppm");
		}
		else if(value3Text.equals("Wetness"))
		{
			valueLiteral = String.valueOf(roundToFloat(value3) + " " + "%");
		}
		else if (value3Text.equals(""))
		{
			valueLiteral = "";
		}
		else
			valueLiteral = String.valueOf(roundToFloat(value3)) + " " + "\u2103";
		
		return valueLiteral;
	}
	
	private String getValue4()
	{
		String valueLiteral;
		
		if(value4>=65535.0f)
		{
			valueLiteral = "-";
		}
		else if(value4Text.equals("Humidity"))
		{
			valueLiteral = String.valueOf(roundToFloat(value4)) + " " + "%";
		}
		else if(value4Text.equals("Pressure"))
		{
			valueLiteral = String.valueOf(roundToFloat(value4) + " " + "P");
		}
		else if(value4Text.equals("CO2"))
		{
			valueLiteral = String.valueOf(roundToFloat(value4) + " " + "ppm");
		}
		else if(value4Text.equals("Wetness"))
		{
			valueLiteral = String.valueOf(roundToFloat(value4) + " " + "%");
		}
		else if (value4Text.equals(""))
		{
			valueLiteral = "";
		}
		else
			valueLiteral = String.valueOf(roundToFloat(value4)) + " " + "\u2103";
		
		return valueLiteral;
	}
		
	private float roundToFloat(float value) 
	{
	    // Rounds to two decimals: 23.456 becomes 2345.6, which rounds to 2346 and gives 23.46.
	    return  (Math.round(value * 100.0f) / 100.0f);
	}
	
	private float getBatteryVolts(int num)
	{
		// Raw millivolts to volts: 3700 gives 3.7.
		return (float) (num/1000.0);
	}

	/**
	 * Returns -1 until a packet containing sensorid has been processed.
	 */
	public int getSensorId()
	{
		return this.sensorId;
	}
}
