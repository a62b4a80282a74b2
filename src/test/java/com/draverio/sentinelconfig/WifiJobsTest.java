/*
 * Drives the app's WiFi path under Robolectric. A sensor advertisement makes the WiFi button offer
 * that sensor's access point, the password dialog adds and enables the network, and a faked
 * supplicant COMPLETED broadcast moves the app to the data screen. With a SentinelSensor on a real
 * loopback UDP socket, the tests then read its status, make it scan access points, send it a
 * configuration and leave it. Every test gets a new activity from the field initialisers, and
 * leaveAndStop pops the back stack, waits for NetworkConnection's thread to stop and closes the
 * sensor. Private fields of the app are read by reflection through field.
 */
package com.draverio.sentinelconfig;

import static com.draverio.sentinelconfig.SensorSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.draverio.sentinelconfig.application.SentinelConfig;
import com.draverio.sentinelconfig.dataModels.AccessPointData;
import com.draverio.sentinelconfig.fragments.ConfigurationFragment;
import com.draverio.sentinelconfig.fragments.DataFragment;
import com.draverio.sentinelconfig.fragments.MainFragment;
import com.draverio.sentinelconfig.fragments.WiFiConfigurationDoneFragment;
import com.draverio.sentinelconfig.utils.NetworkConnection;
import com.dd.processbutton.iml.ActionProcessButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import sensor.SentinelSensor;

/** The WiFi jobs from the app's start, with the sensor stand-in from stubs/ on 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
    /**
     * Status fields are "&"-separated key=value pairs. sensorid=1234 gives the access point name
     * Sentinel_1234, and the tests expect temp1=27500 to show as 25.0 ℃ and battery=3700 as 3.7 V.
     */
    private static final String STATUS = "sensorid=1234&sensortype=314&codeversion=7.3.1&temp1=27500&humsht=65535&battery=3700&prodnum=488";
    /**
     * Records are separated by "&&". The first two repeat office on channel 6 with the same
     * security and differ only in RSSI (-50 and -52). The scan test expects them to become one
     * row, while office on channel 1 with security 1 keeps a row of its own.
     */
    private static final String RECORDS = "SSID=office&Channel=6&Security=3&RSSI=-50&&SSID=office&Channel=6&Security=3&RSSI=-52"
            + "&&SSID=office&Channel=1&Security=1&RSSI=-70&&SSID=lab&Channel=11&Security=2&RSSI=-60";

    /**
     * JUnit makes a new instance for each test method, so these initialisers give every test a
     * freshly launched activity and its own WifiManager and output buffer.
     */
    private final MainActivity activity = launch();
    private final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    /**
     * Collects every command the sensor prints, that is all it receives except ScanAp, so
     * sendsTheConfigurationOverWifi can wait for the configuration text here.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private SentinelSensor sensor;
    private Thread sensorThread;

    @After
    public void leaveAndStop() throws Exception {
        // The destroyed check covers closingTheAppEndsThePollingAndThePendingJoin, which destroys
        // the activity itself. Otherwise every back-stack entry is popped, so the fragments opened
        // by the test leave before the connection thread is awaited.
        if (!activity.isDestroyed()) {
            activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Waits until NetworkConnection reports that its thread has stopped, so no worker from
        // this test outlives it.
        waitFor(() -> !(boolean) field(connection(), "threadRunning"));
        if (sensor != null) {
            sensor.close();
            // Closing the socket ends run at its next receive or send, and the join waits at most
            // five seconds for that.
            sensorThread.join(5000);
        }
    }

    @Test
    public void joinsTheSensorsAccessPoint() {
        // Before any sensor has been advertised the call returns false. The advertisement of
        // sensor 1234 is what makes the dialog below name Sentinel_1234.
        assertFalse(activity.connectToAccessPoint());
        advertise(advertisement(device("AA:BB:CC:DD:EE:01"), 1234, 314, 27500));
        ActionProcessButton wifi = activity.findViewById(R.id.main_configureWifi);
        click(wifi);
        Dialog dialog = latestDialog();
        assertEquals("Connect to Sentinel_1234", text(dialog.getWindow().getDecorView(), R.id.connectAp_title));
        // WiFi progress is 1 while the join is pending, 100 once it succeeds and 0 when it is
        // abandoned or fails, as the next test checks.
        assertEquals(1, wifi.getProgress());

        click(dialog.findViewById(R.id.connectAp_connectBtn));
        // With an empty password the connect button only sets this error and leaves the dialog
        // open.
        assertEquals("Password cannot be empty", ((TextInputLayout) dialog.findViewById(R.id.connectAp_passwordLayout)).getError());
        assertTrue(dialog.isShowing());

        ((TextInputLayout) dialog.findViewById(R.id.connectAp_passwordLayout)).getEditText().setText("sensorpass");
        click(dialog.findViewById(R.id.connectAp_connectBtn));
        assertFalse(dialog.isShowing());
        WifiConfiguration network = wifiManager.getConfiguredNetworks().get(0);
        // The configured SSID is kept in double quotes, the form Android uses for a text SSID.
        assertEquals("\"Sentinel_1234\"", network.SSID);
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(network.networkId));

        // Only after COMPLETED for the sensor's own SSID does the app finish the job and open
        // DataFragment with mode 1.
        supplicantCompleted("Sentinel_1234");
        assertEquals(100, wifi.getProgress());
        assertEquals(1, ((DataFragment) shown(activity)).getArguments().getInt("mode"));
    }

    @Test
    public void abandonedOrFailedJoinStopsTheWifiProgress() {
        advertise(advertisement(device("AA:BB:CC:DD:EE:01"), 1234, 314, 27500));
        ActionProcessButton wifi = activity.findViewById(R.id.main_configureWifi);
        View ble = activity.findViewById(R.id.main_configureBle);
        click(wifi);
        // While the WiFi job is pending the BLE button is disabled. Dismissing the dialog ends the
        // job and enables it again.
        assertFalse(ble.isEnabled());
        latestDialog().dismiss();
        idle();
        assertEquals(0, wifi.getProgress());
        assertTrue(ble.isEnabled());

        click(wifi);
        ((TextInputLayout) latestDialog().findViewById(R.id.connectAp_passwordLayout)).getEditText().setText("sensorpass");
        click(latestDialog().findViewById(R.id.connectAp_connectBtn));
        // COMPLETED for another network (HomeNetwork) counts as a failed join: progress returns to
        // 0 and the main screen stays.
        supplicantCompleted("HomeNetwork");
        assertEquals(0, wifi.getProgress());
        assertTrue(ble.isEnabled());
        assertTrue(shown(activity) instanceof MainFragment);

        click(wifi);
        ((TextInputLayout) latestDialog().findViewById(R.id.connectAp_passwordLayout)).getEditText().setText("sensorpass");
        click(latestDialog().findViewById(R.id.connectAp_connectBtn));
        supplicantCompleted("Sentinel_1234");
        // A repeated COMPLETED broadcast must not open a second DataFragment, so the back stack
        // holds exactly one entry.
        supplicantCompleted("Sentinel_1234");
        assertTrue(shown(activity) instanceof DataFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void closingTheAppEndsThePollingAndThePendingJoin() {
        advertise(advertisement(device("AA:BB:CC:DD:EE:01"), 1234, 314, 27500));
        click(activity.findViewById(R.id.main_configureWifi));
        ((TextInputLayout) latestDialog().findViewById(R.id.connectAp_passwordLayout)).getEditText().setText("sensorpass");
        click(latestDialog().findViewById(R.id.connectAp_connectBtn));
        // The activity is destroyed after the connect click but before any COMPLETED broadcast.
        // The pending dataModeRunnable must then be gone from NetworkConnection's handler, and the
        // supplicant receiver unregistered.
        launched.pause().stop().destroy();
        assertFalse(((Handler) field(connection(), "handler")).hasCallbacks((Runnable) field(connection(), "dataModeRunnable")));
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)));
    }

    @Test
    public void readsTheSensorOverWifi() throws Exception {
        joined(RECORDS);
        // The toolbar's connection image, checked by resource id, turns to ic_wifi once the app is
        // joined.
        assertEquals(R.drawable.ic_wifi, shadowOf(((ImageView) activity.findViewById(R.id.toolbar_connectionImage)).getDrawable()).getCreatedFromResId());
        View data = shown(activity).getView();
        assertEquals("1234", text(data, R.id.bluetoothData_sensorId));
        assertEquals("7.3.1", text(data, R.id.bluetoothData_firmware));
        // temp3 is absent from STATUS and is shown as a dash.
        assertEquals("25.0 ℃", text(data, R.id.bluetoothData_temp1));
        assertEquals("-", text(data, R.id.bluetoothData_temp3));
        assertEquals("3.7 V", text(data, R.id.bluetoothData_battery));
    }

    @Test
    public void scansAccessPointsOverWifiAndMergesRepeatedOnes() throws Exception {
        joined(RECORDS);
        click(shown(activity).getView().findViewById(R.id.bluetoothData_scanBtn));
        choose("Old Server (Wibox)");
        // Choosing the old server puts NetworkConnection in ScanApMode, which sends ScanAp=1& to
        // the sensor. The sensor answers with RECORDS on its next second, in the status's place.
        assertEquals(NetworkConnection.DataMode.ScanApMode, field(connection(), "dataMode"));
        waitFor(() -> latestDialog().findViewById(R.id.apSelection_recyclerView) != null);
        // Rows are "name:icon": both office records on channel 6 make one locked row, and the list
        // always ends with the Other row.
        assertEquals(Arrays.asList("office:ic_signal_wifi_4_lock", "office:ic_signal_wifi_2", "lab:ic_signal_wifi_3_lock", "Other:ic_signal_wifi_0"),
                accessPointRows(latestDialog()));
    }

    @Test
    public void scanThatFindsNoAccessPointTriesAgainThenOffersOther() throws Exception {
        joined("");
        // A loopback socket on a free port only sends extra status datagrams to the app's port
        // 54521. It is closed by the try block, which ends the sender thread through its
        // exception.
        try (DatagramSocket status = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The sensor's status, sent often, so that each try of the scan soon has its nine replies.
            byte[] bytes = STATUS.getBytes(StandardCharsets.US_ASCII);
            Thread sender = new Thread(() -> {
                try {
                    while (true) {
                        status.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 54521));
                        Thread.sleep(20);
                    }
                } catch (Exception closed) {
                    // the socket was closed at the test's end
                }
            });
            sender.start();
            click(shown(activity).getView().findViewById(R.id.bluetoothData_scanBtn));
            choose("Old Server (Wibox)");
            waitFor(() -> latestDialog().findViewById(R.id.apSelection_recyclerView) != null);
            // With empty records every try of the scan finds nothing, so in the end only the Other
            // row is offered.
            assertEquals(Arrays.asList("Other:ic_signal_wifi_0"), accessPointRows(latestDialog()));
        }
    }

    @Test
    public void sendsTheConfigurationOverWifi() throws Exception {
        joined(RECORDS);
        SentinelConfig.getInstance().updateSettings("server", 0);
        // The text is one record without its leading "SSID=" key. Its SSID office and channel 6
        // reappear in the command as ChangeSSID=office and ChangeChannel=6.
        AccessPointData accessPoint = new AccessPointData("office&Channel=6&Security=1&RSSI=-50");
        Bundle arguments = new Bundle();
        arguments.putParcelable("AP", accessPoint);
        arguments.putInt("mode", 1);
        arguments.putInt("server", 0);
        ConfigurationFragment form = new ConfigurationFragment();
        form.setArguments(arguments);
        activity.showFragment(form, 7, true);
        click(form.getView().findViewById(R.id.configure_configureBtn));

        assertTrue(shown(activity) instanceof WiFiConfigurationDoneFragment);
        String command = "ChangeSSID=office&ChangeSampling=300&ChangeULP=1&ChangeChannel=6&Changedhcp=1"
                + "&Changewiboxaddress=http://server.example/httpdata&CommMode=3&Changemediaconnectivity=0&";
        // The command reaches the sensor over UDP on another thread, so the test polls printed
        // instead of checking it once.
        waitFor(() -> printed.toString().contains(command));
    }

    @Test
    public void newSensorLeavesTheSensorAndScansAgain() throws Exception {
        joined(RECORDS);
        activity.showFragment(new WiFiConfigurationDoneFragment(), 7, true);
        // New sensor must drop the sensor connection: main screen shown, dataMode None, no toolbar
        // image, WiFi progress 0 and a new scan running.
        click(shown(activity).getView().findViewById(R.id.wifiConfigurationDone_newSensor));

        assertTrue(shown(activity) instanceof MainFragment);
        assertEquals(false, field(connection(), "sentinelConnected"));
        assertEquals(NetworkConnection.DataMode.None, field(connection(), "dataMode"));
        assertEquals(null, ((ImageView) activity.findViewById(R.id.toolbar_connectionImage)).getDrawable());
        assertEquals(0, ((ActionProcessButton) activity.findViewById(R.id.main_configureWifi)).getProgress());
        assertTrue(scanning());
        waitFor(() -> !(boolean) field(connection(), "threadRunning"));
    }

    /** On the sensor's access point, with the stand-in's status shown; its scan finds those records. */
    private void joined(String records) throws Exception {
        sensor = new SentinelSensor(STATUS, records, new PrintStream(printed, true));
        sensorThread = new Thread(sensor);
        sensorThread.start();
        advertise(advertisement(device("AA:BB:CC:DD:EE:01"), 1234, 314, 27500));
        click(activity.findViewById(R.id.main_configureWifi));
        ((TextInputLayout) latestDialog().findViewById(R.id.connectAp_passwordLayout)).getEditText().setText("sensorpass");
        click(latestDialog().findViewById(R.id.connectAp_connectBtn));
        supplicantCompleted("Sentinel_1234");
        // Waits for the sensor's first status, which it sends as soon as its thread runs, to fill
        // in the data screen.
        waitFor(() -> text(shown(activity).getView(), R.id.bluetoothData_sensorId).equals("1234"));
    }

    /** The system's broadcast when the phone's supplicant has completed joining that network. */
    private void supplicantCompleted(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The app's receiver reads the joined network from WifiManager's connection info, so the
        // SSID is set there before the broadcast is sent.
        shadowOf(wifiManager).setConnectionInfo(info);
        activity.getApplicationContext().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        idle();
    }

    private NetworkConnection connection() {
        // Reads MainActivity's private networkConnection field, the object whose state the tests
        // inspect.
        return (NetworkConnection) field(activity, "networkConnection");
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the owner's exact runtime class, not
            // inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test with the reflection error as its
            // cause.
            throw new AssertionError(e);
        }
    }
}
