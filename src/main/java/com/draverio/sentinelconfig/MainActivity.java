/*
 * Hosts every screen of the app and owns the link to one sensor at a time. BLE advertisements from
 * BeaconScanner arrive in onLeScan, which keeps one SentinelBeaconData per device address and
 * lists the ones that updateData accepts in the spinner adapter. A screen picks a sensor by
 * position through setObservingSensorId; connectGatt or connectToAccessPoint then reach that
 * sensor. GATT notifications are parsed in onSensorMessage and passed to beaconObservable, which
 * the screens observe, and commands go back through postCustomData. When the back stack empties,
 * leaveSensor closes the link, resets the shared state and restarts the scan.
 */
package com.draverio.sentinelconfig;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;

import com.draverio.sentinelconfig.dataModels.SentinelBeaconData;
import com.draverio.sentinelconfig.dataModels.SentinelBluetoothData;
import com.draverio.sentinelconfig.database.DatabaseController;
import com.draverio.sentinelconfig.fragments.ConfigurationStepsFragment;
import com.draverio.sentinelconfig.fragments.DataFragment;
import com.draverio.sentinelconfig.fragments.MainFragment;
import com.draverio.sentinelconfig.fragments.WiFiConfigurationDoneFragment;
import com.draverio.sentinelconfig.interfaces.MyObserver;
import com.draverio.sentinelconfig.interfaces.ScanListener;
import com.draverio.sentinelconfig.toolbar.ToolbarFunctions;
import com.draverio.sentinelconfig.utils.BeaconScanner;
import com.draverio.sentinelconfig.utils.Constants;
import com.draverio.sentinelconfig.utils.MyBeaconObservable;
import com.draverio.sentinelconfig.utils.NetworkConnection;

import net.skoumal.fragmentback.BackFragmentHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's one activity: the toolbar, the screen container and the one MyBeaconObservable that
 * every screen observes. It scans for sensors over BLE while the main screen shows, and connects to
 * the watched sensor over GATT or over the sensor's own WiFi access point (NetworkConnection).
 */
public class MainActivity extends AppCompatActivity implements ScanListener {
    /** The sensor's GATT service and the characteristic that carries its messages both ways. */
    public static final UUID SENTINEL_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID SENTINEL_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the remote device to send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The listed sensors' ids, in the order of sensors; MainFragment's spinner shows them. */
    public ArrayAdapter<String> sensorIdAdapter;
    /**
     * Public flag that leaveSensor resets to false each time the sensor is left; this class never
     * sets it to true.
     */
    public boolean sentinelWifiConfigured = false;

    /**
     * The same instance is handed to NetworkConnection and to every SentinelBeaconData and
     * SentinelBluetoothData. Both the BLE and the WiFi paths therefore notify the same observers
     * and read the same watched sensor id.
     */
    private final MyBeaconObservable beaconObservable = new MyBeaconObservable();
    /**
     * Keyed by device address, so repeated advertisements of one device update one object. It also
     * holds devices that were never listed in sensors.
     */
    private final Map<String, SentinelBeaconData> beacons = new HashMap<>();
    /**
     * Only sensors whose updateData returned true, in the order they were first accepted.
     * Positions here match sensorIdAdapter and the spinner, which setObservingSensorId relies on.
     */
    private final List<SentinelBeaconData> sensors = new ArrayList<>();
    private ToolbarFunctions toolbarFunctions;
    private MainFragment mainFragment;
    private NetworkConnection networkConnection;
    /**
     * gatt and characteristic are set while a GATT link is open and are cleared together by
     * leaveSensor. postCustomData writes nothing while either is null.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Created by the first sensorid message and dropped by resetSentinelDevices, so the next data
     * message starts a fresh object.
     */
    private SentinelBluetoothData bluetoothData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbarFunctions = new ToolbarFunctions(findViewById(R.id.toolbar));

        // Constants.db is static, so every screen reaches this database; it is assigned again each
        // time the activity is created.
        Constants.db = new DatabaseController(this);
        sensorIdAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        // Gets the shared observable so that data arriving over WiFi reaches the same observers as
        // BLE data.
        networkConnection = new NetworkConnection(this, beaconObservable);

        mainFragment = new MainFragment();
        // Not added to the back stack, so the main screen is the stack's base. A count of zero in
        // the listener below means the main screen is showing.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, mainFragment).commit();
        // Back at the main screen, the sensor is left and the search starts again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                leaveSensor();
            }
        });

        // The scan below starts right after this request without waiting for the user's answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        BeaconScanner.startScanBle(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, ScanResult scanResult) {
        // Each advertisement first finds or creates the device's SentinelBeaconData, so its
        // readings are updated whether or not it is listed.
        SentinelBeaconData sensor = beacons.get(device.getAddress());
        if (sensor == null) {
            sensor = new SentinelBeaconData(beaconObservable);
            beacons.put(device.getAddress(), sensor);
        }
        // A sensor is listed only once, and only after updateData accepts an advertisement. A
        // second advertisement of a listed sensor updates its data but adds no spinner row.
        if (sensor.updateData(device, rssi, scanResult) && !sensors.contains(sensor)) {
            sensors.add(sensor);
            sensorIdAdapter.add(String.valueOf(sensor.getSensorId()));
        }
    }

    /**
     * position is a spinner position and is valid only while sensors and the adapter stay in step.
     * The observable stores the sensor's id, not its position.
     */
    public void setObservingSensorId(int position) {
        beaconObservable.addObservingSensor(sensors.get(position).getSensorId());
    }

    public void addBeaconObserver(MyObserver observer) {
        beaconObservable.addObserver(observer);
    }

    public void removeBeaconObserver(MyObserver observer) {
        beaconObservable.removeObserver(observer);
    }

    public boolean isLTESupported() {
        return beaconObservable.isLTESupported();
    }

    /**
     * A linear search for the observable's watched id. It returns null when no listed sensor has
     * that id, for example before any sensor is listed.
     */
    private SentinelBeaconData getWatchedSensor() {
        for (SentinelBeaconData sensor : sensors) {
            if (sensor.getSensorId() == beaconObservable.getObservingSensorId()) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Connects GATT to the watched sensor.
     *
     * @return false while no sensor is listed
     */
    public boolean connectGatt() {
        SentinelBeaconData sensor = getWatchedSensor();
        if (sensor == null) {
            return false;
        }
        // Scanning stops before the connection starts; leaveSensor restarts it.
        BeaconScanner.stopScanBle(this);
        mainFragment.setBleProgress(1);
        // With autoConnect false this is one direct connection attempt. The callbacks below run
        // off the UI thread, which is why all their UI work goes through runOnUiThread.
        gatt = sensor.getDevice().connectGatt(this, false, gattCallback);
        return true;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services must be discovered before getService can find the sensor's service in
                // onServicesDiscovered.
                gatt.discoverServices();
                runOnUiThread(() -> toolbarFunctions.setBluetoothConnectionIcon());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The callback's gatt is closed here, but the field keeps its reference until
                // leaveSensor clears it.
                gatt.close();
                runOnUiThread(() -> {
                    mainFragment.stopBleProgress();
                    toolbarFunctions.clearConnectionIcon();
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SENTINEL_SERVICE_UUID);
            // A device without the sensor's service is dropped. The disconnect then reaches the
            // STATE_DISCONNECTED branch above, which closes the link and stops the progress.
            if (service == null) {
                gatt.disconnect();
                return;
            }
            characteristic = service.getCharacteristic(SENTINEL_CHARACTERISTIC_UUID);
            // Enabling notifications locally only routes them to onCharacteristicChanged; the
            // descriptor write below asks the sensor to send them. Without the descriptor, only
            // the local side is enabled.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            runOnUiThread(() -> {
                mainFragment.setBleProgressDone();
                // Mode 0 tells DataFragment that data comes over BLE; onWifiConnectionEstablished
                // passes 1.
                showDataFragment(0);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is copied to a String here, on the callback thread, so the UI-thread
            // handler does not read the shared characteristic later. It is decoded as ASCII to
            // match what postCustomData writes.
            String message = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
            BluetoothDevice device = gatt.getDevice();
            runOnUiThread(() -> onSensorMessage(device, message));
        }
    };

    /**
     * One notification of the sensor: an access point scan ("SSID=" records), a configuration step
     * (wifisteps=n) or error (wifierror=code), or its data (sensorid=...&...).
     */
    private void onSensorMessage(BluetoothDevice device, String message) {
        // Every message is attributed to the watched sensor id, not to the device that sent it.
        long sensorId = beaconObservable.getObservingSensorId();
        // An access point scan is passed on whole and not split into pairs, because it repeats the
        // SSID key once for each access point.
        if (message.contains("SSID=")) {
            beaconObservable.notifyObserverAboutSSIDScanResult(sensorId, message);
            return;
        }
        // Each key=value pair is handled on its own, so one message can carry several. For
        // example, "wifisteps=4&wifierror=16&" notifies step 4 and then error 16, in that order.
        for (String pair : message.split("&")) {
            String[] keyValue = pair.split("=");
            // Pairs that do not split into exactly two parts are skipped. For example, "x=" gives
            // one part because split drops trailing empty strings, and "a=b=c" gives three.
            if (keyValue.length != 2) {
                continue;
            }
            if (keyValue[0].equalsIgnoreCase("wifisteps")) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, and
                // nothing in this method catches it.
                beaconObservable.notifyObserverAboutWifiSteps(sensorId, Integer.parseInt(keyValue[1]));
            } else if (keyValue[0].equalsIgnoreCase("wifierror")) {
                beaconObservable.notifyObserverAboutErrorSteps(sensorId, Integer.parseInt(keyValue[1]));
            } else if (keyValue[0].equalsIgnoreCase("sensorid")) {
                if (bluetoothData == null) {
                    bluetoothData = new SentinelBluetoothData(beaconObservable);
                }
                // The whole message goes to updateData, not just this pair, so the other data
                // fields are read from it there.
                bluetoothData.updateData(device, message);
            }
        }
    }

    /** Writes a command to the sensor's characteristic. */
    public void postCustomData(String command) {
        // The command is dropped without notice while no link is set up, for example before
        // onServicesDiscovered or after leaveSensor.
        if (gatt != null && characteristic != null) {
            // writeCharacteristic sends the value that the characteristic holds, so the value must
            // be set first.
            characteristic.setValue(command.getBytes(StandardCharsets.US_ASCII));
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Sends a configuration, over BLE (mode 0) or over WiFi (mode 1), and shows the screen that
     * follows it.
     */
    public void postCustomData(String command, int mode) {
        // Any mode other than 0 takes the WiFi path. Both branches push the next screen onto the
        // back stack under tag 7.
        if (mode == 0) {
            postCustomData(command);
            showFragment(new ConfigurationStepsFragment(), 7, true);
        } else {
            networkConnection.sendReconfigureCommand(command);
            showFragment(new WiFiConfigurationDoneFragment(), 7, true);
        }
    }

    public void scanForAccessPoint() {
        // This only switches NetworkConnection's data mode; nothing is written over GATT here.
        networkConnection.setDataMode(NetworkConnection.DataMode.ScanApMode);
    }

    /** The next message of the sensor then notifies every value again. */
    public void resetSentinelDevices() {
        bluetoothData = null;
        networkConnection.resetSentinelDevice();
    }

    /**
     * Joins the watched sensor's access point.
     *
     * @return false while no sensor is listed
     */
    public boolean connectToAccessPoint() {
        SentinelBeaconData sensor = getWatchedSensor();
        if (sensor == null) {
            return false;
        }
        // The progress starts before the dialog. onWifiConnectionEstablished or
        // onConnectAPDialogDismissed must follow to finish or stop it.
        mainFragment.setWifiProgress(1);
        networkConnection.showApConnectionDialog(sensor.getSsid());
        return true;
    }

    public void onWifiConnectionEstablished(boolean established) {
        // A failed join only stops the WiFi progress; the BLE scan keeps running.
        if (!established) {
            mainFragment.stopWifiProgress();
            return;
        }
        // On success the steps run in this order: the scan stops, the UI marks the WiFi link,
        // NetworkConnection is marked connected and put into DirectMode, and the data screen opens
        // in mode 1.
        BeaconScanner.stopScanBle(this);
        mainFragment.setWifiProgressDone();
        toolbarFunctions.setWiFiConnectionIcon();
        networkConnection.setSentinelConnected(true);
        networkConnection.setDataMode(NetworkConnection.DataMode.DirectMode);
        showDataFragment(1);
    }

    public void onConnectAPDialogDismissed() {
        mainFragment.stopWifiProgress();
    }

    private void showDataFragment(int mode) {
        DataFragment fragment = new DataFragment();
        Bundle bundle = new Bundle();
        // The mode argument tells DataFragment which link carries the data: 0 for BLE, 1 for WiFi.
        bundle.putInt("mode", mode);
        fragment.setArguments(bundle);
        showFragment(fragment, 7, true);
    }

    /**
     * Shows the fragment in the screen container, under the tag fragmentId; the transaction is
     * carried out at once, so the screen observes the sensor before its next message.
     */
    public void showFragment(Fragment fragment, int fragmentId, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, String.valueOf(fragmentId));
        // With addToBackStack false, the new screen replaces the current one and back cannot
        // return to it.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * This runs every time the back stack empties, even when nothing is connected. Each step
     * therefore tolerates an idle state: gatt is checked for null and the other steps only reset
     * values.
     */
    private void leaveSensor() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
            characteristic = null;
        }
        networkConnection.setSentinelConnected(false);
        networkConnection.setDataMode(NetworkConnection.DataMode.None);
        resetSentinelDevices();
        sentinelWifiConfigured = false;
        toolbarFunctions.clearConnectionIcon();
        mainFragment.stopBleProgress();
        mainFragment.stopWifiProgress();
        // Restarts the scan that connectGatt or onWifiConnectionEstablished stopped.
        BeaconScanner.startScanBle(this);
    }

    @Override
    protected void onDestroy() {
        // NetworkConnection is released before the superclass tears the activity down.
        networkConnection.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A fragment that handles back itself consumes the press, and nothing is popped.
        if (BackFragmentHelper.fireOnBackPressedEvent(this)) {
            return;
        }
        // Popping the last entry fires the back stack listener registered in onCreate, which
        // leaves the sensor. With an empty stack the activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
