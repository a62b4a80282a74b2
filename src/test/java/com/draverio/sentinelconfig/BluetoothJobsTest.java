/*
 * Drives MainActivity end to end under Robolectric, from the first advertisement to the
 * configuration steps. Advertisements fed through SensorSupport's helpers fill the sensor list and
 * the main screen. A shadow GATT link carries DATA, SCAN and step messages into the screens, and
 * the characteristic's written value is compared with the commands the screens build. Each test
 * gets a freshly launched activity and the first sensor's device as fields. Leaving a sensor is
 * checked by the shadow GATT being closed and the scan running again.
 */
package com.draverio.sentinelconfig;

import static com.draverio.sentinelconfig.SensorSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draverio.sentinelconfig.application.SentinelConfig;
import com.draverio.sentinelconfig.fragments.ConfigurationFragment;
import com.draverio.sentinelconfig.fragments.ConfigurationStepsFragment;
import com.draverio.sentinelconfig.fragments.DataFragment;
import com.draverio.sentinelconfig.fragments.LteConfigureFragment;
import com.draverio.sentinelconfig.fragments.MainFragment;
import com.draverio.sentinelconfig.interfaces.ScanListener;
import com.draverio.sentinelconfig.utils.BeaconScanner;
import com.dd.processbutton.iml.ActionProcessButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Bluetooth jobs from the app's start, with the sensor played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * One data notification as the sensor sends it; its mac matches the first device's address.
     * The LTE test swaps prodnum to 489 to get a sensor that reports LTE support.
     */
    private static final String DATA = "sensorid=1234&sensortype=314&codeversion=7.3.1&temp1=27500&humsht=4550&battery=3700"
            + "&chargingstatus=1&errorscanap=0&mac=AA:BB:CC:DD:EE:01&prodnum=488";
    /**
     * Two access points, each a run of SSID, Channel, Security and RSSI pairs. Because SSID
     * repeats, onSensorMessage passes this message on whole.
     */
    private static final String SCAN = "ScanAp=1&SSID=office&Channel=6&Security=3&RSSI=-50&SSID=lab&Channel=11&Security=1&RSSI=-80&";

    /**
     * JUnit creates a new instance for each test, so every test starts with its own launched
     * activity.
     */
    private final MainActivity activity = launch();
    private final BluetoothDevice first = device("AA:BB:CC:DD:EE:01");

    @Test
    public void findsSensorsAndShowsTheWatchedOne() throws InterruptedException {
        // The scan is already running from onCreate, before any advertisement arrives.
        assertTrue(scanning());
        advertise(advertisement(first, 1234, 314, 27500, 4550));
        advertise(advertisement(device("AA:BB:CC:DD:EE:02"), 5678, 649, 500));
        // An advertisement with no scan record. The count of 2 below checks that it is not listed.
        advertise(new ScanResult(device("AA:BB:CC:DD:EE:03"), null, -70, 0));
        idleFor(100); // the spinner lays out and selects its first sensor
        // Sent again after the spinner has picked 1234, so the main screen receives a reading for
        // the watched sensor. It must not add a second row.
        advertise(advertisement(first, 1234, 314, 27500, 4550));

        assertEquals(2, activity.sensorIdAdapter.getCount());
        assertEquals("1234", activity.sensorIdAdapter.getItem(0));
        assertEquals("5678", activity.sensorIdAdapter.getItem(1));
        assertEquals("Sentinel_1234", text(activity.getWindow().getDecorView(), R.id.main_ssidText));
        assertEquals("7.1.2", text(activity.getWindow().getDecorView(), R.id.main_firmwareText));
        assertEquals("314", text(activity.getWindow().getDecorView(), R.id.main_probeIdText));
        assertEquals("SHT20 PROBE", text(activity.getWindow().getDecorView(), R.id.main_probeNameText));
        assertEquals("Sentinel", text(activity.getWindow().getDecorView(), R.id.main_localNameText));
        assertEquals("Temperature SHT", text(activity.getWindow().getDecorView(), R.id.main_temperature1TextValue));
        assertEquals("Humidity", text(activity.getWindow().getDecorView(), R.id.main_temperature2TextValue));
        assertTrue(switcher(R.id.main_temp1Text).contains("25.0 ℃"));
        assertTrue(switcher(R.id.main_temp2Text).contains("45.5 %"));
        assertEquals(View.GONE, activity.findViewById(R.id.main_findingDeviceImage).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_temp1Text).getVisibility());

        // The same sensor's next advertisement, delivered on another thread.
        ScanResult fromBinder = advertisement(first, 1234, 314, 27600, 4550);
        List<Throwable> failures = new ArrayList<>();
        Thread binder = new Thread(() -> {
            try {
                // Calls every registered scan callback directly from a non-main thread, as the
                // system would deliver a result.
                for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, fromBinder);
                }
            } catch (Throwable t) {
                // Throwables are collected instead of thrown, because an exception on this thread
                // would not fail the test.
                failures.add(t);
            }
        });
        binder.start();
        // join waits for the callback to finish. idle then runs whatever it posted to the main
        // looper before the switcher is read.
        binder.join();
        idle();
        // Comparing with an empty list prints any caught throwable when the check fails.
        assertEquals(new ArrayList<Throwable>(), failures);
        assertTrue(switcher(R.id.main_temp1Text).contains("26.0 ℃"));

        ((Spinner) activity.findViewById(R.id.main_sensorIdSpinner)).setSelection(1);
        idleFor(100);
        advertise(advertisement(first, 1234, 314, 27500, 4550));
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.main_ssidText));
        advertise(advertisement(device("AA:BB:CC:DD:EE:02"), 5678, 649, 500));
        assertEquals("Sentinel_5678", text(activity.getWindow().getDecorView(), R.id.main_ssidText));
        assertEquals("Light", text(activity.getWindow().getDecorView(), R.id.main_temperature1TextValue));
    }

    @Test
    public void connectsOverBleAndShowsTheSensorData() {
        // No sensor is listed yet, so connectGatt returns false without starting a connection.
        assertFalse(activity.connectGatt());
        advertise(advertisement(first, 1234, 314, 27500, 4550));
        ActionProcessButton ble = activity.findViewById(R.id.main_configureBle);
        View wifi = activity.findViewById(R.id.main_configureWifi);
        BluetoothGatt gatt = connectBle(activity, first);

        // connectGatt stopped the scan, the BLE button finished its progress, the WiFi button is
        // disabled and the toolbar shows the Bluetooth icon.
        assertFalse(scanning());
        assertEquals(100, ble.getProgress());
        assertFalse(wifi.isEnabled());
        assertEquals(R.drawable.ic_bluetooth, toolbarIcon());
        // Mode 0 means the data screen was opened for a BLE link.
        assertEquals(0, ((DataFragment) shown(activity)).getArguments().getInt("mode"));

        SensorSupport.notify(gatt, DATA);
        View data = shown(activity).getView();
        assertEquals("1234", text(data, R.id.bluetoothData_sensorId));
        assertEquals("AA:BB:CC:DD:EE:01", text(data, R.id.bluetoothData_macAddress));
        assertEquals("7.3.1", text(data, R.id.bluetoothData_firmware));
        assertEquals("3.7 V", text(data, R.id.bluetoothData_battery));
        assertEquals("Charging", text(data, R.id.bluetoothData_chargingStatus));
        assertEquals("0", text(data, R.id.bluetoothData_scanError));
        assertEquals("488", text(data, R.id.bluetoothData_productNumber));
        assertEquals("314", text(data, R.id.bluetoothData_probeId));
        assertEquals("SHT20 PROBE", text(data, R.id.bluetoothData_probeName));
        assertEquals("Temperature 1", text(data, R.id.bluetoothData_temp1ValueText));
        assertEquals("25.0 ℃", text(data, R.id.bluetoothData_temp1));
        assertEquals("Humidity", text(data, R.id.bluetoothData_temp3ValueText));
        assertEquals("45.5 %", text(data, R.id.bluetoothData_temp3));

        // A disconnection from the device's side. onConnectionStateChange stops the progress and
        // clears the icon; toolbarIcon returns 0 when there is no drawable.
        shadowOf(gatt).notifyDisconnection(first.getAddress());
        idle();
        assertEquals(0, ble.getProgress());
        assertTrue(wifi.isEnabled());
        assertEquals(0, toolbarIcon());
    }

    @Test
    public void scansAccessPointsOverBle() {
        BluetoothGatt gatt = connectedWith(DATA);
        // Choosing the older server type on the scan button makes the screen write the scan
        // request to the characteristic.
        click(shown(activity).getView().findViewById(R.id.bluetoothData_scanBtn));
        choose("Old Server (Wibox)");
        assertEquals("ScanAp=1&", written(gatt));

        SensorSupport.notify(gatt, SCAN);
        // Rows read as "ssid:icon". The list ends with an Other row for a network the scan did not
        // find.
        assertEquals(Arrays.asList("office:ic_signal_wifi_4_lock", "lab:ic_signal_wifi_1", "Other:ic_signal_wifi_0"),
                accessPointRows(latestDialog()));
    }

    @Test
    public void lteSensorAsksWifiOrLteAndOpensTheLteScreen() {
        // With prodnum 489 in the data, the sensor reports LTE support, so the scan button first
        // asks WiFi or LTE.
        connectedWith(DATA.replace("prodnum=488", "prodnum=489"));
        assertTrue(activity.isLTESupported());
        click(shown(activity).getView().findViewById(R.id.bluetoothData_scanBtn));
        choose("LTE");
        idleFor(300);
        choose("New Server (IoT Server)");
        assertTrue(shown(activity) instanceof LteConfigureFragment);
    }

    @Test
    public void sendsConfigurationOverBleAndFollowsItsStepsToTheEnd() {
        // Server 0 is selected so the form has a data server and is allowed to send.
        SentinelConfig.getInstance().updateSettings("server", 0);
        // Position 0 of SCAN is the office access point.
        BluetoothGatt gatt = openConfigurationFor(0);
        View form = shown(activity).getView();
        assertEquals("office", ((EditText) form.findViewById(R.id.configure_ssidName)).getText().toString());
        ((TextInputLayout) form.findViewById(R.id.configure_textInputPassLayout)).getEditText().setText("secret123");
        click(form.findViewById(R.id.configure_configureBtn));

        // The command carries the picked access point's SSID and channel, the typed password, and
        // the values for the other settings.
        assertEquals("ChangeSSID=office&ChangeSampling=300&ChangeULP=1&ChangeChannel=6&ChangeWpa=secret123&Changedhcp=1"
                + "&Changewiboxaddress=http://server.example/httpdata&CommMode=3&Changemediaconnectivity=0&", written(gatt));
        assertTrue(shown(activity) instanceof ConfigurationStepsFragment);
        View steps = shown(activity).getView();
        // The next-action button stays hidden until the last step.
        assertEquals(View.INVISIBLE, steps.findViewById(R.id.configurationSteps_nextActionBtn).getVisibility());

        SensorSupport.notify(gatt, "wifisteps=2&");
        assertEquals(View.INVISIBLE, steps.findViewById(R.id.configurationSteps_nextActionBtn).getVisibility());
        launched.pause().stop().restart().resume(); // the user leaves the app and comes back
        // Step 4 is the last one: the button appears with the restart action and the progress bar
        // hides. Reaching it after the pause and resume shows that the screen kept observing.
        SensorSupport.notify(gatt, "wifisteps=4&");
        assertEquals(View.VISIBLE, steps.findViewById(R.id.configurationSteps_nextActionBtn).getVisibility());
        assertEquals("Configure new Sensor", text(steps, R.id.configurationSteps_nextActionBtn));
        assertEquals(View.INVISIBLE, steps.findViewById(R.id.configurationSteps_progressbar).getVisibility());

        // The restart action returns to the main screen, which empties the back stack and so runs
        // leaveSensor.
        click(steps.findViewById(R.id.configurationSteps_nextActionBtn));
        assertTrue(shown(activity) instanceof MainFragment);
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(scanning());
    }

    @Test
    public void stepErrorsShowTheirTextAndAction() {
        BluetoothGatt gatt = connectedWith(DATA);
        // Each row holds an error code, the text expected in the step list and the label expected
        // on the next-action button.
        String[][] errors = {{"1", "Access point not found", "Check Access Point name"}, {"2", "Authentication failed", "re enter user details"},
                {"4", "Security selection failed", "Select security type"}, {"8", "DHCP failed", "Re enter DHCP details"},
                {"16", "Communication failed with the server", "Configure Server details"}};
        for (String[] error : errors) {
            // A fresh steps screen for each code, so an earlier error's text cannot satisfy the
            // check.
            activity.showFragment(new ConfigurationStepsFragment(), 7, true);
            SensorSupport.notify(gatt, "wifierror=" + error[0] + "&");
            View steps = shown(activity).getView();
            assertTrue(stepTexts(steps).contains(error[1]));
            assertEquals(error[2], text(steps, R.id.configurationSteps_nextActionBtn));
        }
        activity.showFragment(new ConfigurationStepsFragment(), 7, true); // an error after the last step
        // Both pairs arrive in one message: the step is handled first, then the error, and the
        // error text must still show.
        SensorSupport.notify(gatt, "wifisteps=4&wifierror=16&");
        assertTrue(stepTexts(shown(activity).getView()).contains("Communication failed with the server"));
    }

    @Test
    public void scannerWithBluetoothOffKeepsNoScanAndStopsWithoutOne() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A listener that ignores results. With the adapter off and BLE scanning not always
        // available, startScanBle returns false; with it on, true. Stopping after Bluetooth is
        // turned off again must not throw.
        ScanListener listener = (device, rssi, result) -> { };
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        assertFalse(BeaconScanner.startScanBle(listener));
        shadowOf(adapter).setEnabled(true);
        assertTrue(BeaconScanner.startScanBle(listener));
        shadowOf(adapter).setEnabled(false);
        BeaconScanner.stopScanBle(listener);
    }

    @Test
    public void backGoesThroughTheScreensAndLeavesTheSensor() {
        SentinelConfig.getInstance().updateSettings("server", 0);
        // Opens the form for position 1, the second access point in SCAN. Error 2 after step 1
        // leaves the steps screen showing.
        BluetoothGatt gatt = openConfigurationFor(1);
        View form = shown(activity).getView();
        click(form.findViewById(R.id.configure_configureBtn));
        SensorSupport.notify(gatt, "wifisteps=1&wifierror=2&");

        // Each back press pops one screen: steps, then the form, then the data screen.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof ConfigurationFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof DataFragment);
        // The data screen restored by the back stack still receives and shows new data.
        SensorSupport.notify(gatt, DATA);
        assertEquals("1234", text(shown(activity).getView(), R.id.bluetoothData_sensorId));

        activity.onBackPressed();
        idle();
        // The last pop empties the back stack, so leaveSensor runs: the GATT is closed, the BLE
        // progress is reset and the scan restarts.
        assertTrue(shown(activity) instanceof MainFragment);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, ((ActionProcessButton) activity.findViewById(R.id.main_configureBle)).getProgress());
        assertTrue(scanning());
    }

    /** Connected over BLE to the first sensor, its data shown. */
    private BluetoothGatt connectedWith(String data) {
        BluetoothGatt gatt = connected(activity);
        SensorSupport.notify(gatt, data);
        return gatt;
    }

    /** The WiFi settings form for the access point at that position of the BLE scan. */
    private BluetoothGatt openConfigurationFor(int position) {
        // Goes through the same clicks as the user: a scan request, the SCAN reply, then a pick in
        // the access point dialog.
        BluetoothGatt gatt = connectedWith(DATA);
        click(shown(activity).getView().findViewById(R.id.bluetoothData_scanBtn));
        choose("Old Server (Wibox)");
        SensorSupport.notify(gatt, SCAN);
        pickAccessPoint(latestDialog(), position);
        assertTrue(shown(activity) instanceof ConfigurationFragment);
        return gatt;
    }

    /**
     * Only the TextView children of the step view are collected; any other children are skipped.
     */
    private static List<String> stepTexts(View steps) {
        List<String> texts = new ArrayList<>();
        ViewGroup stepView = steps.findViewById(R.id.configurationSteps_stepView);
        for (int i = 0; i < stepView.getChildCount(); i++) {
            if (stepView.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) stepView.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    private int toolbarIcon() {
        // Returns 0 when the image has no drawable, otherwise the resource id it was created from,
        // so the result can be compared with R.drawable ids.
        Drawable icon = ((ImageView) activity.findViewById(R.id.toolbar_connectionImage)).getDrawable();
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    /** The texts that the reading's switcher holds; the latest slides in. */
    private String switcher(int id) {
        // Both children are read because which one is current depends on how many texts have slid
        // in. Callers use contains to accept either side.
        TextSwitcher switcher = activity.findViewById(id);
        return ((TextView) switcher.getChildAt(0)).getText() + "|" + ((TextView) switcher.getChildAt(1)).getText();
    }
}
