/*
 * Shows live readings from a sensor and runs the flow that picks a network for reconfiguring it.
 * The fragment registers with the hosting MainActivity as a beacon observer from attach to detach;
 * each callback posts its text to the matching view on the UI thread. Pressing the button disables
 * it, then asks for WiFi or LTE (only when the activity reports LTE support) and then for a server
 * type. After that it either opens the LTE screen or asks for an access-point scan, whose results
 * come back through onSSIDScanResult and fill a picker dialog. Picking an entry opens
 * ConfigurationFragment; each dialog's dismiss listener re-enables the button when nothing was
 * chosen.
 */
package com.draverio.sentinelconfig.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverio.sentinelconfig.MainActivity;
import com.draverio.sentinelconfig.R;
import com.draverio.sentinelconfig.dataModels.AccessPointData;
import com.draverio.sentinelconfig.interfaces.MyObserver;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.dd.processbutton.iml.ActionProcessButton;

import java.util.ArrayList;
import java.util.List;

public class DataFragment extends Fragment implements MyObserver {
    private MainActivity activity;
    private View view;
    private TextView probeNameText, probeIdText, sensorIdText, macAddressText, firmwareText, batteryText, scanErrorText, chargingStatusText,
            productNumberText, temp1Text, temp2Text, temp3Text, temp4Text, temp1ValueText, temp2ValueText, temp3ValueText, temp4ValueText;
    private ActionProcessButton reconfigureBtn;
    //Mode 0: WiFi, 1: LTE
    private int mConnectionMode = 0, mServerType = -1;
    /**
     * Taken from the "mode" argument. It decides how sendScanApCommand asks for a scan and is
     * forwarded unchanged to ConfigurationFragment, separately from the mode picked in the dialog.
     */
    private int connectionMode = 0;
    private List<AccessPointData> mApList;
    /**
     * Stays null while the access-point dialog is open and is set only when a row is tapped, so
     * the dismiss listener can tell a choice from a cancel.
     */
    private AccessPointData selectedAccessPoint;

    public DataFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_bluetoothdata, container, false);
        // activity is also set in onAttach; assigning it here keeps it pointing at the current
        // host when the view is rebuilt.
        activity = ((MainActivity) getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments, or no "mode" key, the default of 0 is used.
            connectionMode = bundle.getInt("mode", 0);
        }
        probeNameText = view.findViewById(R.id.bluetoothData_probeName);
        probeIdText = view.findViewById(R.id.bluetoothData_probeId);
        sensorIdText = view.findViewById(R.id.bluetoothData_sensorId);
        macAddressText = view.findViewById(R.id.bluetoothData_macAddress);
        firmwareText = view.findViewById(R.id.bluetoothData_firmware);
        batteryText = view.findViewById(R.id.bluetoothData_battery);
        scanErrorText = view.findViewById(R.id.bluetoothData_scanError);
        chargingStatusText = view.findViewById(R.id.bluetoothData_chargingStatus);
        productNumberText = view.findViewById(R.id.bluetoothData_productNumber);
        temp1Text = view.findViewById(R.id.bluetoothData_temp1);
        temp2Text = view.findViewById(R.id.bluetoothData_temp2);
        temp3Text = view.findViewById(R.id.bluetoothData_temp3);
        temp4Text = view.findViewById(R.id.bluetoothData_tempSHT);

        temp1ValueText = view.findViewById(R.id.bluetoothData_temp1ValueText);
        temp2ValueText = view.findViewById(R.id.bluetoothData_temp2ValueText);
        temp3ValueText = view.findViewById(R.id.bluetoothData_temp3ValueText);
        temp4ValueText = view.findViewById(R.id.bluetoothData_temp4ValueText);

        // Value and label views start empty, so nothing shows until the first matching callback
        // fills them.
        temp1ValueText.setText("");
        temp2ValueText.setText("");
        temp3ValueText.setText("");
        temp4ValueText.setText("");

        temp1Text.setText("");
        temp2Text.setText("");
        temp3Text.setText("");
        temp4Text.setText("");

        reconfigureBtn = view.findViewById(R.id.bluetoothData_scanBtn);
        // ENDLESS mode lets setProgress(1) show an ongoing busy state without a real percentage;
        // setProgress(0) returns the button to normal.
        reconfigureBtn.setMode(ActionProcessButton.Mode.ENDLESS);
        reconfigureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap can't open a second dialog chain; every dismiss
                // path that ends without a choice re-enables it.
                reconfigureBtn.setEnabled(false);
                if (activity.isLTESupported()) {
                    showWiFiOrLTESelectionDialog();
                } else {
                    // Without LTE support the connection-mode question is skipped, so
                    // mConnectionMode keeps its value, 0 (WiFi) unless a dialog changed it.
                    showServerSelectionDialog();
                }
            }
        });

        mApList = new ArrayList<>();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = ((MainActivity) context);
        // Registration is tied to attachment, and onDetach removes it, so this fragment receives
        // the activity's sensor callbacks only while attached.
        activity.addBeaconObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity.removeBeaconObserver(this);
    }

    @Override
    public void onSensorIdChanged(final long sensorId, final String name, final String firmware, final String productNum) {
        // Views may only be changed on the UI thread, so this and every later callback wraps its
        // view updates in runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A sensorId of -1 is shown as an empty field instead of "-1".
                sensorIdText.setText(sensorId == -1L ? "" : String.valueOf(sensorId));
                firmwareText.setText(firmware);
                productNumberText.setText(productNum);
            }
        });
    }

    @Override
    public void onRssiChanged(long sensorId, int rssi) {

    }

    @Override
    public void onProbeIdChaned(final long sensorId, final int probeId, final String probeName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Zero or negative probe ids are shown as empty.
                probeIdText.setText(probeId <= 0 ? "" : String.valueOf(probeId));
                probeNameText.setText(probeName);
            }
        });
    }

    @Override
    public void onValue1Changed(long sensorId, final String valueText, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The value argument goes to the label view and valueText to the value view; the
                // three slots that follow use the same mapping.
                temp1Text.setText(value);
                temp1ValueText.setText(valueText);
            }
        });
    }

    @Override
    public void onValue2Changed(long sensorId, final String valueText, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                temp2Text.setText(value);
                temp2ValueText.setText(valueText);
            }
        });
    }

    @Override
    public void onValue3Changed(long sensorId, final String valueText, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                temp3Text.setText(value);
                temp3ValueText.setText(valueText);
            }
        });
    }

    @Override
    public void onValue4Changed(long sensorId, final String valueText, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fourth slot writes to the view whose id ends in tempSHT.
                temp4Text.setText(value);
                temp4ValueText.setText(valueText);
            }
        });
    }

    @Override
    public void onBatteryValueChange(final String battery) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                batteryText.setText(battery);
            }
        });
    }

    @Override
    public void onChargingStatusChange(final String chargingStatus) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chargingStatusText.setText(chargingStatus);
            }
        });
    }

    @Override
    public void onMacAddressChange(final String macAddress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                macAddressText.setText(macAddress);
            }
        });
    }

    @Override
    public void onScanErrorChange(final String scanError) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanErrorText.setText(scanError);
            }
        });
    }

    @Override
    public void onLocalNameChanged(String localName) {

    }

    @Override
    public void onEapErrorChange(String eapError) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onSSIDScanResult(String scanResult) {
        final List<AccessPointData> apList = new ArrayList<>();
        String[] values;
        // The input must contain at least one '&'. Everything before the first '&' is dropped and
        // then the final character is removed.
        scanResult = scanResult.substring(scanResult.indexOf("&"));
        scanResult = scanResult.substring(0, scanResult.length() - 1);
        // Worked example: "Z&SSID=alpha1&SSID=beta22&" becomes "&SSID=alpha1&SSID=beta22", which
        // splits into "", "alpha1" and "beta22". The empty leading piece fails the length check;
        // the other two are kept.
        values = scanResult.split("&SSID=");
        for (String data : values) {
            // Pieces of five characters or fewer are skipped, which also removes the empty piece
            // before the first "&SSID=".
            if (data.length() > 5){
                // Each "&&" left inside a piece becomes a single '&' before AccessPointData parses
                // it.
                String processedData = data.replace("&&", "&");
                apList.add(new AccessPointData(processedData));
            }
        }
        // An "Other" entry always ends the list. Security 5 makes getWifiIcon give it the
        // no-signal icon whatever its rssi, and -100 is a very weak signal value.
        AccessPointData data = new AccessPointData();
        data.setChannel(1);
        data.setSecurity(5);
        data.setSsidName("Other");
        data.setRssi(-100);
        apList.add(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAPSelectionDialog(apList);
            }
        });

    }

    @Override
    public void onSSIDScanResult(final List<AccessPointData> accessPointData) {
        // Same trailing "Other" entry as the string overload, but added straight into the caller's
        // list, so that list object is changed and shown as it is.
        AccessPointData data = new AccessPointData();
        data.setChannel(1);
        data.setSecurity(5);
        data.setSsidName("Other");
        data.setRssi(-100);
        accessPointData.add(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAPSelectionDialog(accessPointData);
            }
        });
    }

    @Override
    public void onSensorKeyChange(String sensorKey) {

    }

    @Override
    public void onWifiSteps(int stepNum) {

    }

    @Override
    public void onWifiError(int status) {
    }

    private void showWiFiOrLTESelectionDialog() {
        // -1 marks "no mode chosen yet"; the item listener overwrites it before dismissing, so the
        // dismiss listener resets the button only on a cancel.
        mConnectionMode = -1;
        // The button shows busy while the dialogs are open.
        reconfigureBtn.setProgress(1);
        CFAlertDialog.Builder builder = new CFAlertDialog.Builder(activity);
        builder.setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT);
        builder.setTitle("Select Connection Mode");
        builder.setSingleChoiceItems(new String[]{"WiFi", "LTE"}, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mConnectionMode = i;
                dialogInterface.dismiss();
                // The server dialog opens 250 ms after this one is dismissed, on the main looper,
                // instead of within the same click.
                new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showServerSelectionDialog();
                    }
                }, 250);
            }
        });

        builder.onDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mConnectionMode == -1) {
                    reconfigureBtn.setEnabled(true);
                    reconfigureBtn.setProgress(0);
                    // Only this cancel path also restores the button's "Configure" label.
                    reconfigureBtn.setText("Configure");
                }
            }
        });
        builder.show();
    }

    private void showServerSelectionDialog() {
        // Reset to -1 on every opening so that a cancel is detected even if an earlier run stored
        // 0 or 1.
        mServerType = -1;
        CFAlertDialog.Builder builder = new CFAlertDialog.Builder(activity);
        builder.setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT);
        builder.setTitle("Select Server Type");
        builder.setSingleChoiceItems(new String[]{"Old Server (Wibox)", "New Server (IoT Server)"}, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mServerType = i;
                dialogInterface.dismiss();
                // A connection mode of 0 (WiFi) goes on to the access-point scan; any other value,
                // in practice 1 from the LTE item, opens the LTE configuration screen.
                if (mConnectionMode == 0) {
                    sendScanApCommand();
                } else {
                    showLteConfigureFragment();
                }
            }
        });

        builder.onDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mServerType == -1) {
                    reconfigureBtn.setEnabled(true);
                    reconfigureBtn.setProgress(0);
                }
            }
        });
        builder.show();
    }

    private void showLteConfigureFragment() {
        LteConfigureFragment lteConfigureFragment = new LteConfigureFragment();
        // 7 and true are passed through to MainActivity.showFragment unchanged; this file does not
        // show what they mean.
        activity.showFragment(lteConfigureFragment, 7, true);
    }

    private void sendScanApCommand() {
        // Mode 0 sends the text command "ScanAp=1&" through postCustomData. Other modes set the
        // button busy and call scanForAccessPoint. Either way the list should arrive through one
        // of the onSSIDScanResult overloads.
        if (connectionMode == 0) {
            activity.postCustomData("ScanAp=1&");
        } else {
            reconfigureBtn.setProgress(1);
            activity.scanForAccessPoint();
        }
    }

    private void showAPSelectionDialog(List<AccessPointData> apList) {
        // A plain Dialog is used so the picker layout and its RecyclerView can fill the whole
        // content view.
        Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(null);
        }
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // Cleared before showing so that a choice from an earlier dialog can't hide a cancel in
        // this one.
        selectedAccessPoint = null;
        // Without a fragment view nothing is shown, and the button is left as it was.
        if (view != null) {
            ViewGroup container = (ViewGroup) view;
            // The fragment's root is passed as the parent only so the layout gets proper layout
            // params; attachToRoot is false and the view goes into the dialog.
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_accesspointselection, container, false);
            RecyclerView myWifiAPRv = dialogView.findViewById(R.id.apSelection_recyclerView);
            // The adapter holds the dialog so a row tap can dismiss it.
            MyAPAdapter adapter = new MyAPAdapter(apList, dialog);
            myWifiAPRv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            dialog.setContentView(dialogView);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (selectedAccessPoint == null) {
                        reconfigureBtn.setProgress(0);
                        reconfigureBtn.setEnabled(true);
                    }
                }
            });
            dialog.show();
        }
    }

    private class MyAPAdapter extends RecyclerView.Adapter<MyHolder> {
        /**
         * The empty list set here is always replaced by the constructor argument.
         */
        private List<AccessPointData> apList = new ArrayList<>();
        private Dialog dialog;

        MyAPAdapter(List<AccessPointData> data, Dialog dialog) {
            apList = data;
            this.dialog = dialog;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = activity.getLayoutInflater().inflate(R.layout.listitem_accesspointselection, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            // The item is captured as final so the click listener uses the entry bound at this
            // position.
            final AccessPointData data = apList.get(position);
            holder.ssidName.setText(data.getSsidName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new fragment receives the chosen access point as a Parcelable under
                    // "AP", together with connectionMode as "mode" and mServerType as "server".
                    ConfigurationFragment fragment = new ConfigurationFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("AP", data);
                    bundle.putInt("mode", connectionMode);
                    bundle.putInt("server", mServerType);
                    fragment.setArguments(bundle);
                    // Set before dismiss(), so the dismiss listener sees a choice and not a cancel.
                    selectedAccessPoint = data;
                    dialog.dismiss();
                    activity.showFragment(fragment, 7, true);
                }
            });
            // The icon depends on the entry's security value and signal strength; see getWifiIcon.
            holder.wifiIcon.setImageResource(getWifiIcon(data.getSecurity(), data.getRssi()));
        }

        @Override
        public int getItemCount() {
            return apList.size();
        }

        /**
         * Security 5 always gives the no-signal icon. Otherwise rssi picks one of four bars at the
         * thresholds -55, -67 and -75, and security 1 picks the unlocked icon while any other
         * value picks the lock variant. Example: rssi -60 with security 1 fails "> -55" but passes
         * "> -67", giving the unlocked three-bar icon; the same rssi with security 3 gives the
         * three-bar lock icon.
         */
        private int getWifiIcon(int security, int rssi) {
            if (security == 5) {
                return R.drawable.ic_signal_wifi_0;
            } else if (rssi > -55) {
                return security == 1 ? R.drawable.ic_signal_wifi_4 : R.drawable.ic_signal_wifi_4_lock;
            } else if (rssi > -67) {
                return security == 1 ? R.drawable.ic_signal_wifi_3 : R.drawable.ic_signal_wifi_3_lock;
            } else if (rssi > -75) {
                return security == 1 ? R.drawable.ic_signal_wifi_2 : R.drawable.ic_signal_wifi_2_lock;
            } else {
                // Values of -75 and below, including the "Other" entry's -100, fall through to one
                // bar.
                return security == 1 ? R.drawable.ic_signal_wifi_1 : R.drawable.ic_signal_wifi_1_lock;
            }
        }
    }

    /**
     * Holds the icon and SSID views of one row, looked up once when the row is created so binding
     * can reuse them.
     */
    private class MyHolder extends RecyclerView.ViewHolder {
        private ImageView wifiIcon;
        private TextView ssidName, securityType;

        MyHolder(View itemView) {
            super(itemView);
            wifiIcon = itemView.findViewById(R.id.listitemAPSelection_wifiIcon);
            ssidName = itemView.findViewById(R.id.listitemAPSelection_ssidName);
        }
    }
}
