/*
 * Talks to a sensor over UDP on the local Wi-Fi and joins Wi-Fi networks for it. A handler loop
 * that reruns every second starts one background thread at a time. In direct mode the thread
 * listens for sensor datagrams on port 54521 and feeds them to SentinelWifiData. In scan mode it
 * sends a scan command to port 50001 and collects the access points that come back. Commands go
 * out from an AsyncTask to the address learned from the last direct-mode packet. The workers and
 * the handler share dataMode, sentinelConnected, threadRunning, ipAddress, models, one socket
 * field and a multicast lock.
 */
package com.draverio.sentinelconfig.utils;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.draverio.sentinelconfig.MainActivity;
import com.draverio.sentinelconfig.R;
import com.draverio.sentinelconfig.dataModels.AccessPointData;
import com.draverio.sentinelconfig.dataModels.SentinelWifiData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle the commands to be send to the sensor and the data received from the sensor
 */
public class NetworkConnection {

    private final String lockString = "SentinelConfigMulticastLock";
    private MainActivity activity;
    private MyBeaconObservable observable;
    private WifiManager wifiManager;
    /**
     * Acquired around each socket use so that the device delivers broadcast and multicast
     * datagrams; it stays null when there is no Wi-Fi service.
     */
    private WifiManager.MulticastLock lock;
    /**
     * The worker last started by startDirectMode or startScanApMode.
     */
    private Thread thread;
    /**
     * Shared by the direct-mode and scan workers; each receive or send pass opens a new socket
     * here and closes it.
     */
    private DatagramSocket datagramSocket;

    private SentinelWifiData sentinelWifiData;
    /**
     * Access points gathered by the current scan; startScanApMode replaces it with a new list
     * before each scan.
     */
    private List<AccessPointData> models = new ArrayList<>();

    /**
     * Count of send attempts for the current command; timerSendValues stops at 3.
     */
    private int sendValuesCount = 0;

    private String command = "";

    /**
     * Set when the dialog started a join, so the dismiss listener does not report a cancel.
     */
    private boolean apConnectionRequested = false;
    private String connectingSSID = "";
    private WifiBroadcastReceiver broadcastReceiver;

    /**
     * Set by a worker while it runs; both start methods return early while it is true, so only one
     * worker runs at a time.
     */
    private boolean threadRunning = false;

    /**
     * Ten seconds per direct-mode receive; each scan receive waits half of this, five seconds.
     */
    private final int soTimeout = 10 * 1000;

    /**
     * Read by the polling loop and the worker loops; the scan worker and a failed send set it back
     * to DirectMode.
     */
    private DataMode dataMode = DataMode.None;

    private boolean sentinelConnected = false;

    /**
     * Sender address of the last direct-mode datagram, and the target for commands and scan
     * requests; it stays empty until such a packet arrives.
     */
    private String ipAddress;

    /**
     * Number of scans repeated so far because a scan found nothing.
     */
    private int retryValue;

    public NetworkConnection(MainActivity activity, MyBeaconObservable observable) {
        this.activity = activity;
        this.observable = observable;

        ipAddress = "";

        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            lock = wifiManager.createMulticastLock(lockString);
            // Not reference-counted, so one release frees the lock however many times it was
            // acquired.
            lock.setReferenceCounted(false);
        }

        retryValue = 0;

        // This polling loop reposts itself every second until release() and starts workers only
        // while a sensor is connected.
        handler.postDelayed(dataModeRunnable, 1000);
    }

    /**
     * Ends the polling loop and a pending connect request's receiver, when the activity is
     * destroyed.
     */
    public void release() {
        // Stops the loop before it posts itself again.
        handler.removeCallbacks(dataModeRunnable);
        if (broadcastReceiver != null)
            activity.unregisterReceiver(broadcastReceiver);
        broadcastReceiver = null;
    }

    public void setDataMode(DataMode dataMode) {
        this.dataMode = dataMode;
    }

    /**
     * The polling loop starts workers only while this is true, and the direct-mode loop ends once
     * it turns false.
     */
    public void setSentinelConnected(boolean sentinelConnected) {
        this.sentinelConnected = sentinelConnected;
    }

    public void resetSentinelDevice() {
        // The next direct-mode datagram then creates a new SentinelWifiData.
        sentinelWifiData = null;
    }

    public void sendReconfigureCommand(String command) {
        this.command = command;
        // Each command gets its own three tries.
        sendValuesCount = 0;
        // SendMode makes the polling loop start no worker, and a running direct-mode loop exits
        // after its current receive returns or times out.
        dataMode = DataMode.SendMode;
        releaseThread();
        // The first try goes out after 200 ms. On success dataMode stays SendMode until a caller
        // changes it.
        handler.postDelayed(timerSendValues, 200);
    }

    /**
     * Sends one command datagram from local port 50001 to ipAddress port 50001 and returns
     * "Success" or "Error" for onPostExecute.
     */
    private class SendCommandAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String msg;
            // The task's own socket, so the direct-mode and scan threads keep theirs.
            DatagramSocket datagramSocket = null;
            try {
                if (wifiManager != null && lock != null)
                    lock.acquire();
                String message = params[0];
                InetAddress host = InetAddress.getByName(ipAddress);
                int msgLength = message.length();
                byte[] messageBytes = message.getBytes();
                datagramSocket = new DatagramSocket(null);
                // Address reuse is set before bind, where it takes effect, so port 50001 can be
                // bound while another socket holds it.
                datagramSocket.setReuseAddress(true);
                datagramSocket.setBroadcast(true);
                datagramSocket.bind(new InetSocketAddress(50001));
                DatagramPacket p = new DatagramPacket(messageBytes, msgLength, host, 50001);
                datagramSocket.send(p);
                datagramSocket.disconnect();
                datagramSocket.close();
                if (wifiManager != null && lock != null && lock.isHeld())
                    lock.release();
                msg = "Success";
            } catch (Exception e) {
                if (datagramSocket != null)
                    datagramSocket.close();
                e.printStackTrace();
                msg = "Error";
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            Log.e("SendResult", msg);
            // Only failures are acted on; nothing is changed after a successful send.
            if (msg.equalsIgnoreCase("error")) {
                // The count has already been incremented for this try. With repeated failures, the
                // first result sees 1 and posts another try, and the second sees 2 and falls back
                // to DirectMode.
                if (sendValuesCount == 2) {
                    Log.e("Error", "Failed to send command to sensor");
                    dataMode = DataMode.DirectMode;
                } else {
                    handler.postDelayed(timerSendValues, 10);
                }
            }
        }
    }

    /**
     * The polling, send and retry runnables all run on the looper of the thread that built this
     * object.
     */
    private final Handler handler = new Handler();

    /**
     * Checks once a second; the start methods do nothing while a worker is still running.
     */
    private Runnable dataModeRunnable = new Runnable() {
        @Override
        public void run() {
            if (sentinelConnected) {
                if (dataMode == DataMode.DirectMode) {
                    startDirectMode();
                } else if (dataMode == DataMode.ScanApMode) {
                    startScanApMode();
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Runs one try and then counts it, so the task started first later reads a count of 1.
     */
    private Runnable timerSendValues = new Runnable() {
        @Override
        public void run() {
            try {
                if (sendValuesCount != 3) {
                    sendValues();
                    sendValuesCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void sendValues() {
        /*
         * This method calls an Async task and is executed with delays by another timer task,
         * so one call can occur while another one is still running.
         */

        try {
            SendCommandAsyncTask asyncTask = new SendCommandAsyncTask();
            asyncTask.execute(command);
        } catch (Exception e) {
            // Reached only when the task cannot be started; the count has not yet been incremented
            // for this try.
            if (sendValuesCount == 2) {
                Log.e("Error", "failed sending values to the sensor");
            } else {
                handler.postDelayed(timerSendValues, 10);
            }
        }
    }

    /**
     * When the device is already joined to ssid, success is reported at once and no dialog is
     * shown. Otherwise a password dialog starts the join, and the broadcast receiver later reports
     * the outcome.
     */
    public void showApConnectionDialog(final String ssid) {
        // Reset so that a join started from an earlier dialog does not suppress the cancel report
        // of this one.
        apConnectionRequested = false;

        // Read by WifiBroadcastReceiver to check which network it reached.
        connectingSSID = ssid;

        if (!isSSIDAlreadyConnecetd(ssid)) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            View v = View.inflate(activity, R.layout.dialog_connectap, null);
            ((TextView) v.findViewById(R.id.connectAp_title)).setText("Connect to " + ssid);
            final TextInputLayout passwordLayout = v.findViewById(R.id.connectAp_passwordLayout);
            v.findViewById(R.id.connectAp_connectBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validate(passwordLayout)) {
                        // getEditText is non-null here because validate returns true only when an
                        // EditText exists.
                        if (connectToAP(ssid, passwordLayout.getEditText().getText().toString())) {
                            apConnectionRequested = true;
                        }
                        dialog.dismiss();
                    }
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Any dismissal without a started join, whether by back, touching outside or a
                    // failed connectToAP, is reported as a cancel.
                    if (!apConnectionRequested) {
                        activity.onConnectAPDialogDismissed();
                    }
                }
            });

            dialog.setContentView(v);
            dialog.show();
        } else {
            activity.onWifiConnectionEstablished(true);
        }
    }

    /**
     * Loops while the sensor is connected and the mode is DirectMode. Each pass binds a new socket
     * on 54521 and waits up to ten seconds for one datagram. It records the sender as ipAddress
     * and passes the text to SentinelWifiData. A timeout throws, is caught, and the loop tries
     * again.
     */
    private Runnable directModeRunnable = new Runnable() {
        @Override
        public void run() {
            while (sentinelConnected && dataMode == DataMode.DirectMode) {
                threadRunning = true;
                try {
                    // Without a lock the loop body does nothing, and the loop repeats at once.
                    if (wifiManager != null && lock != null) {
                        lock.acquire();

                        datagramSocket = new DatagramSocket(null);
                        datagramSocket.setReuseAddress(true);
                        datagramSocket.setBroadcast(true);
                        datagramSocket.bind(new InetSocketAddress(54521));
                        datagramSocket.setSoTimeout(soTimeout);
                        byte[] message = new byte[2048];
                        DatagramPacket packet = new DatagramPacket(message, 0, message.length);
                        datagramSocket.receive(packet);
                        ipAddress = packet.getAddress().getHostAddress();
                        // Only the received length is decoded, not the whole 2048-byte buffer.
                        String msg = new String(message, 0, packet.getLength());
                        Log.e("msg", msg);
                        datagramSocket.close();
                        if (wifiManager != null && lock != null && lock.isHeld())
                            lock.release();

                        if (sentinelWifiData == null) {
                            sentinelWifiData = new SentinelWifiData(observable);
                            sentinelWifiData.updateData(msg);
                        } else {
                            sentinelWifiData.updateData(msg);
                        }
                    }
                } catch (Exception e) {
                    if (datagramSocket != null)
                        datagramSocket.close();
                    if (wifiManager != null && lock != null && lock.isHeld())
                        lock.release();
                    Log.e("Exception", "Exception in direct mode");
                    e.printStackTrace();
                }
            }

            // A later direct-mode thread starts with a fresh data object.
            sentinelWifiData = null;

            threadRunning = false;
        }
    };

    /**
     * Sends "ScanAp=1&" to the sensor, then makes up to nine receive passes on 54521, five seconds
     * each. Every reply is parsed into AccessPointData entries. Afterwards it switches back to
     * DirectMode so that the polling loop resumes listening.
     */
    private Runnable scanApRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                threadRunning = true;
                if (wifiManager != null && lock != null)
                    lock.acquire();

                InetAddress ip = InetAddress.getByName(ipAddress);
                String scanApCommand = "ScanAp=1&";
                int size = scanApCommand.length();
                byte[] message = scanApCommand.getBytes();

                datagramSocket = new DatagramSocket(null);
                datagramSocket.setReuseAddress(true);
                datagramSocket.setBroadcast(true);
                datagramSocket.bind(new InetSocketAddress(50001));
                DatagramPacket packet = new DatagramPacket(message, size, ip, 50001);

                datagramSocket.send(packet);
                datagramSocket.disconnect();
                datagramSocket.close();
                if (wifiManager != null && lock != null && lock.isHeld())
                    lock.release();

                // A pass that throws, including one that times out, sets i to 8. The final check
                // then runs and the loop ends after that pass.
                for (int i = 0; i < 9; i++) {
                    try {
                        if (wifiManager != null && lock != null)
                            lock.acquire();
                        datagramSocket = new DatagramSocket(null);
                        datagramSocket.setBroadcast(true);
                        datagramSocket.setReuseAddress(true);
                        datagramSocket.bind(new InetSocketAddress(54521));

                        datagramSocket.setSoTimeout(soTimeout / 2);
                        byte[] buffer = new byte[2048];
                        DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                        datagramSocket.receive(receivePacket);
                        String msg = new String(buffer, 0, receivePacket.getLength());
                        datagramSocket.close();
                        if (wifiManager != null && lock != null && lock.isHeld())
                            lock.release();
                        AccessPointData apData = new AccessPointData();
                        // Replies are key=value fields joined by "&". For example,
                        // "SSID=Lab&Channel=6&Security=3&RSSI=-40" fills one entry, and that entry
                        // is added when its RSSI field is reached.
                        if (msg.contains("SSID")) {
                            msg = msg.replace("&&", "&");
                            String dataset[] = msg.split("&");
                            boolean addIndexToList = true;
                            for (int j = 0; j < dataset.length; j++) {
                                // Checked only once models has entries. An SSID field that matches
                                // a listed SSID, with the Security value two fields later also
                                // equal, makes the parser skip fields until the next SSID field.
                                if (models.size() > 0) {
                                    String[] innerData = dataset[j].split("=");
                                    if (innerData[0].equals("SSID")) {
                                        // Skip access points already listed with the same SSID and security
                                        addIndexToList = true;
                                        for (int m = 0; m < models.size(); m++)
                                            if (models.get(m).getSsidName().equals(innerData[1]) && String.valueOf(models.get(m).getSecurity()).equalsIgnoreCase(dataset[j + 2].split("=")[1])) {
                                                addIndexToList = false;
                                                break;
                                            }
                                    }
                                }
                                if (addIndexToList) {
                                    // contains is used, not equals; "RSSI" does not contain
                                    // "SSID", so it reaches its own branch.
                                    if (dataset[j].contains("SSID")) {
                                        apData.setSsidName(dataset[j].split("=")[1]);
                                    } else if (dataset[j].contains("Channel")) {
                                        apData.setChannel(Integer.parseInt(dataset[j].split("=")[1]));
                                    } else if (dataset[j].contains("Security")) {
                                        apData.setSecurity(Integer.parseInt(dataset[j].split("=")[1]));
                                    } else if (dataset[j].contains("RSSI")) {
                                        apData.setRssi(Integer.parseInt(dataset[j].split("=")[1]));
                                        models.add(apData);
                                        apData = new AccessPointData();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        if (datagramSocket != null)
                            datagramSocket.close();
                        if (wifiManager != null && lock != null && lock.isHeld())
                            lock.release();
                        ex.printStackTrace();
                        i = 8;
                    }

                    //Device scanning internal logic completed
                    if (i == 8) {
                        // Counts up to three retries while nothing has been found, each run again
                        // in this thread. After that, or once any access point is listed, the
                        // observer gets models, which may be empty, and the counter resets.
                        if (models.size() == 0 && retryValue < 3) {
                            retryValue++;
                            // Re-enters run on this thread. That sends the scan command again and
                            // adds to the same models list.
                            run();
                        } else {
                            retryValue = 0;
                            observable.notifyObserverAboutSSIDScanResult(observable.getObservingSensorId(), models);
                        }
                    }
                }

            } catch (Exception e) {
                if (datagramSocket != null)
                    datagramSocket.close();
                // Fall back to DirectMode to read info from multicast
                dataMode = DataMode.DirectMode;
                threadRunning = false;
                e.printStackTrace();
            }
            dataMode = DataMode.DirectMode;
            threadRunning = false;
        }
    };

    /**
     * Interrupts the worker only if it was never started; a running worker ends through its own
     * loop checks. The reference is dropped and the lock is released if held.
     */
    private void releaseThread() {
        if (thread != null) {
            if (thread.getState().equals(Thread.State.NEW))
                thread.interrupt();
            thread = null;
        }
        if (wifiManager != null && lock != null && lock.isHeld())
            lock.release();
    }

    private void startScanApMode() {
        if (threadRunning)
            return;
        // Each scan starts with an empty list; unlike startDirectMode, no releaseThread call is
        // made first.
        models = new ArrayList<>();
        thread = new Thread(scanApRunnable);
        thread.start();
    }

    private void startDirectMode() {
        if (threadRunning)
            return;
        releaseThread();
        thread = new Thread(directModeRunnable);
        thread.start();
    }

    /**
     * dataMode is not changed here, so a running direct-mode loop continues until
     * sentinelConnected or dataMode changes.
     */
    public void stopDirectMode() {
        releaseThread();
    }

    /**
     * Returns false with an error message for an empty password, and false with no message when
     * the layout has no EditText.
     */
    private boolean validate(TextInputLayout layout) {
        if (layout.getEditText() != null) {
            if (layout.getEditText().getText().toString().length() == 0) {
                layout.setError("Password cannot be empty");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Only a completed supplicant state counts. WifiInfo reports the SSID in double quotes, so
     * "Lab" is compared as "\"Lab\"".
     */
    private boolean isSSIDAlreadyConnecetd(String ssid) {
        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null)
                Log.e("SupplicantState", connectionInfo.getSupplicantState().name());
            if (connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                return connectionInfo.getSSID().equals("\"" + ssid + "\"");
            }
        }
        return false;
    }

    /**
     * Returns true once enableNetwork has been called for a configured network with this SSID. A
     * new WPA configuration is added only when no configured network has the SSID, so an existing
     * entry keeps its stored password.
     */
    private boolean connectToAP(String ssid, String password) {
        if (wifiManager != null) {
            // The receiver of an earlier request that never joined is replaced, so one reports.
            if (broadcastReceiver != null)
                activity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = new WifiBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            // The receiver reports the outcome to the activity once the supplicant reaches
            // COMPLETED, until the network is joined.
            activity.registerReceiver(broadcastReceiver, filter);

            if (wifiManager != null) {
                boolean ssidNotConfigured = true;
                for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                    if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals("\"" + ssid + "\"")) {
                        ssidNotConfigured = false;
                        break;
                    }
                }
                WifiConfiguration configuration = new WifiConfiguration();
                configuration.SSID = "\"" + ssid + "\"";
                configuration.preSharedKey = "\"" + password + "\"";
                if (ssidNotConfigured)
                    wifiManager.addNetwork(configuration);

                for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                    if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals("\"" + ssid + "\"")) {
                        // Passing true disables the other configured networks, so that the device
                        // joins this one.
                        wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Waits for supplicant-state broadcasts about the join started by connectToAP.
     */
    private class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // detect connection change
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (SupplicantState.isValidState(supplicantState) && supplicantState == SupplicantState.COMPLETED) {
                    // A completed state on another network reports failure, but the receiver stays
                    // registered in case the requested network completes later.
                    if (isSSIDAlreadyConnecetd(connectingSSID)) {
                        activity.unregisterReceiver(this);
                        broadcastReceiver = null;
                        activity.onWifiConnectionEstablished(true);
                    } else
                        activity.onWifiConnectionEstablished(false);
                }
            }
        }
    }

    /**
     * The polling loop starts a worker only for DirectMode and ScanApMode; SendMode and None leave
     * it idle.
     */
    public enum DataMode {
        DirectMode,
        ScanApMode,
        SendMode,
        None;
    }
}
