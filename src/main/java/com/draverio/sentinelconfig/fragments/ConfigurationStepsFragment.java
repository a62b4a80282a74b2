/*
 * Shows the progress of a sensor configuration as a six-step vertical indicator, moving it forward
 * or marking an error as the hosting activity reports Wi-Fi progress. The fragment registers
 * itself as a beacon observer while started. Of all the observer callbacks, only onWifiSteps and
 * onWifiError act, and each posts its view changes to the UI thread. currentStep and isError are
 * shared between these callbacks, the action button and back handling. Once the last step is
 * reached or an error arrives, a button appears whose action depends on isError: it returns one
 * screen to fix the failing setting, or unwinds the whole back stack.
 */
package com.draverio.sentinelconfig.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.draverio.sentinelconfig.MainActivity;
import com.draverio.sentinelconfig.R;
import com.draverio.sentinelconfig.dataModels.AccessPointData;
import com.draverio.sentinelconfig.interfaces.MyObserver;
import com.baoyachi.stepview.VerticalStepView;
import com.dd.processbutton.FlatButton;

import java.util.ArrayList;
import java.util.List;

import net.skoumal.fragmentback.BackFragment;

public class ConfigurationStepsFragment extends Fragment implements MyObserver, BackFragment {
    private VerticalStepView stepView;
    private ProgressBar progressBar;
    private MainActivity activity;
    private List<String> steps = new ArrayList<>();
    /**
     * Index into steps of the step now in progress; it starts at 1 so the first label shows as
     * reached.
     */
    private int currentStep = 1;
    private FlatButton nextActionButton;
    /**
     * Set by the first reported error and never cleared, so back and the action button keep their
     * error behaviour for the life of this fragment.
     */
    private boolean isError = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configurationsteps, container, false);
        // The host must be a MainActivity, as the observer registration and back-stack handling go
        // through it.
        activity = (MainActivity) getActivity();
        stepView = view.findViewById(R.id.configurationSteps_stepView);
        progressBar = view.findViewById(R.id.configurationSteps_progressbar);
        nextActionButton = view.findViewById(R.id.configurationSteps_nextActionBtn);
        // Stays hidden until the flow ends in success or error.
        nextActionButton.setVisibility(View.INVISIBLE);
        // These six labels are the indicator's positions 0 to 5; the error path overwrites one of
        // them in place.
        steps.add("Receiving configure command");
        steps.add("Verifing Access Point");
        steps.add("Connecting to Access Point");
        steps.add("Connecting to internet");
        steps.add("Connecting to server");
        steps.add("done");
        stepView
                .setStepsViewIndicatorComplectingPosition(1)
                .setStepViewComplectedTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .setStepsViewIndicatorCompletedLineColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .setStepsViewIndicatorUnCompletedLineColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .setStepViewUnComplectedTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .setStepsViewIndicatorCompleteIcon(ContextCompat.getDrawable(activity, R.drawable.ic_done_black_24dp))
                .setStepsViewIndicatorAttentionIcon(ContextCompat.getDrawable(activity, R.drawable.ic_gps_fixed_black_24dp))
                .setStepViewTexts(steps);
        stepView.reverseDraw(false);


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on start; removed on both stop and detach, so callbacks stop while the screen
        // is not visible and reach it again when it shows.
        activity.addBeaconObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity.removeBeaconObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.removeBeaconObserver(this);
    }

    /**
     * The beacon and sensor callbacks from here to the scan results are ignored by this screen and
     * only satisfy the observer interface.
     */
    @Override
    public void onLocalNameChanged(final String localName) {

    }

    @Override
    public void onMacAddressChange(String macAddress) {

    }

    @Override
    public void onBatteryValueChange(String batteryValue) {

    }

    @Override
    public void onChargingStatusChange(String chargingStatus) {

    }

    @Override
    public void onSensorIdChanged(long sensorId, String sensorName, String firmware, String productNumber) {

    }

    @Override
    public void onRssiChanged(long sensorId, int rssi) {

    }

    @Override
    public void onValue1Changed(long sensorId, String valueText, String value) {

    }

    @Override
    public void onValue2Changed(long sensorId, String valueText, String value) {

    }

    @Override
    public void onValue3Changed(long sensorId, String valueText, String value) {

    }

    @Override
    public void onProbeIdChaned(long sensorId, int probeId, String probeName) {

    }

    @Override
    public void onValue4Changed(long sensorId, String valueText, String value) {

    }

    @Override
    public void onSensorKeyChange(String sensorKey) {

    }

    @Override
    public void onScanErrorChange(String scanError) {

    }

    @Override
    public void onEapErrorChange(String eapError) {

    }

    @Override
    public void onSSIDScanResult(String result) {


    }

    @Override
    public void onSSIDScanResult(List<AccessPointData> result) {

    }

    @Override
    public void onWifiError(final int errorCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once a server communication failure is shown, later errors are ignored so the
                // message and button are not replaced.
                if(steps.contains("Communication failed with the server")){
                    return;
                }
                String message = "";
                String actionMessage = "Check Access Point name";
                // Codes 1, 2, 4, 8 and 16 each get their own message; any other code leaves the
                // message empty and keeps the default action text.
                switch (errorCode){
                    case 1: message = "Access point not found";
                    actionMessage = "Check Access Point name";
                    break;
                    case 2: message = "Authentication failed";
                        actionMessage = "re enter user details";
                    break;
                    case 4: message = "Security selection failed";
                        actionMessage = "Select security type";
                    break;
                    case 8: message = "DHCP failed";
                        actionMessage = "Re enter DHCP details";
                    break;
                    case 16: message = "Communication failed with the server";
                        actionMessage = "Configure Server details";
                    break;
                    default:break;
                }
                isError = true;
                // The error text replaces the label after the current step, e.g. currentStep 2
                // overwrites index 3 "Connecting to internet"; past the last step it replaces
                // the last, "done".
                int errorStep = Math.min(currentStep + 1, steps.size() - 1);
                steps.set(errorStep, message);
                stepView.setStepsViewIndicatorAttentionIcon(ContextCompat.getDrawable(activity, R.drawable.ic_info));
                stepView.setStepViewTexts(steps);
                // Moves the indicator to the replaced label so the failed step is shown as the
                // current one.
                stepView.setStepsViewIndicatorComplectingPosition(errorStep);
                progressBar.setVisibility(View.INVISIBLE);
                setNextActionButton(actionMessage);

            }
        });
    }

    @Override
    public void onWifiSteps(final int wifiSteps) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reported steps are shifted by one, so wifiSteps 0 marks position 1; for example,
                // wifiSteps 4 gives currentStep 5, which equals steps.size() - 1 and finishes the
                // flow.
                currentStep = wifiSteps + 1;
                stepView.setStepsViewIndicatorComplectingPosition(currentStep);
                // Reaching the last label, "done", ends the flow: the spinner is hidden and the
                // button offers to configure another sensor.
                if (currentStep >= (steps.size() - 1)) {
                    progressBar.setVisibility(View.INVISIBLE);
                    setNextActionButton("Configure new Sensor");
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // With an empty back stack, false is returned so the activity handles back itself.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Without an error, popping to the first back-stack entry inclusively removes every
            // screen of the flow; after an error only one entry is popped, returning to the
            // previous screen to correct its input.
            if(!isError) {
                int id = activity.getSupportFragmentManager().getBackStackEntryAt(0).getId();
                activity.getSupportFragmentManager().popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }else{
                activity.getSupportFragmentManager().popBackStack();
            }
            // Returning true tells the back handling that this fragment consumed the press.
            return true;
        }
        return false;
    }

    private void setNextActionButton(String actionMessage){
        nextActionButton.setVisibility(View.VISIBLE);
        // Both branches set the same text; only the click action differs, matching the two cases
        // in onBackPressed.
        if (isError) {
            nextActionButton.setText(actionMessage);
            nextActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.getSupportFragmentManager().popBackStack();
                }
            });
        } else {
            nextActionButton.setText(actionMessage);
            nextActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requires at least one back-stack entry, as it reads entry 0 to unwind the
                    // whole flow.
                    int id = activity.getSupportFragmentManager().getBackStackEntryAt(0).getId();
                    activity.getSupportFragmentManager().popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        }
    }

    @Override
    public int getBackPriority() {
        // Returns a fixed priority of 0 to the fragmentback library's back handling.
        return 0;
    }
}
