/*
 * Shows the live state of one sensor, as reported through observer callbacks, and starts a BLE or
 * Wi‑Fi connection from two buttons. onAttach registers the fragment with the host activity as a
 * beacon observer and onDetach removes it. Each callback that changes the screen posts its view
 * updates through runOnUiThread. A pulsing search image shows while no sensor id is known and
 * gives way to the sensor data group once one arrives. The host drives each button's progress
 * through the public set and stop methods, and each stop method re-enables the other button that
 * onClick disabled.
 */
package com.draverio.sentinelconfig.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draverio.sentinelconfig.MainActivity;
import com.draverio.sentinelconfig.R;
import com.draverio.sentinelconfig.dataModels.AccessPointData;
import com.draverio.sentinelconfig.interfaces.MyObserver;
import com.dd.processbutton.iml.ActionProcessButton;

import java.util.List;

public class MainFragment extends Fragment implements MyObserver, View.OnClickListener {
    private MainActivity activity;
    private View view;
    private TextView localNameText, ssidText, firmwareText, probeIdText, probeNameText, temp1text, temp2text, humiditytext;
    private ActionProcessButton bleBtn, wifiBtn;
    private Spinner sensorIdSpinner;
    private ImageView findingDeviceImage;
    private Group sensorDataGroup;
    /**
     * The switchers animate each new reading, while temp1text, temp2text and humiditytext hold the
     * matching label text.
     */
    private TextSwitcher temp1, temp2, humidity;

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);

        // Also set in onAttach, which runs first; here it is taken again from getActivity.
        activity = ((MainActivity)getActivity());

        localNameText = view.findViewById(R.id.main_localNameText);
        ssidText = view.findViewById(R.id.main_ssidText);
        firmwareText = view.findViewById(R.id.main_firmwareText);
        probeIdText = view.findViewById(R.id.main_probeIdText);
        probeNameText = view.findViewById(R.id.main_probeNameText);
        temp1text = view.findViewById(R.id.main_temperature1TextValue);
        temp2text = view.findViewById(R.id.main_temperature2TextValue);
        humiditytext = view.findViewById(R.id.main_temperature3TextValue);

        TextView versionText = view.findViewById(R.id.main_versionText);

        versionText.setText("Version : 1.0 Build : 1");

        probeNameText.setSelected(true);

        bleBtn = view.findViewById(R.id.main_configureBle);
        wifiBtn = view.findViewById(R.id.main_configureWifi);

        bleBtn.setOnClickListener(this);
        wifiBtn.setOnClickListener(this);

        sensorDataGroup = view.findViewById(R.id.main_sensorDataGroup);
        findingDeviceImage = view.findViewById(R.id.main_findingDeviceImage);
        // Start in the "no sensor yet" state: search image shown and data hidden until
        // onSensorIdChanged receives a real id.
        findingDeviceImage.setVisibility(View.VISIBLE);
        sensorDataGroup.setVisibility(View.INVISIBLE);

        sensorIdSpinner = view.findViewById(R.id.main_sensorIdSpinner);

        // Progress 0 and 100 are the idle and done states used by the stop and done methods below.
        bleBtn.setMode(ActionProcessButton.Mode.ENDLESS);
        wifiBtn.setMode(ActionProcessButton.Mode.ENDLESS);

        // Fades from opaque to transparent over 1000 ms and back because of REVERSE, so the image
        // pulses; 1,000,000 repeats of one second each last about 11.6 days.
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(1000);
        alphaAnim.setRepeatCount(1000000);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        findingDeviceImage.startAnimation(alphaAnim);

        sensorIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position i is handed to the activity as the sensor to observe, so
                // list order must match what setObservingSensorId expects.
                activity.setObservingSensorId(i);
            }

            @Override
            public void onNothingSelected (AdapterView<?> adapterView) {

            }
        });
        // The adapter belongs to the activity, so this spinner shows the list the activity fills.
        sensorIdSpinner.setAdapter(this.activity.sensorIdAdapter);

        temp1 = view.findViewById(R.id.main_temp1Text);
        temp2 = view.findViewById(R.id.main_temp2Text);
        humidity = view.findViewById(R.id.main_humidityText);

        temp1text.setText("");
        temp2text.setText("");
        humiditytext.setText("");

        // Each switcher gets its own factory because it builds its own two child views. The
        // factory must be set before setText, which writes into the next child view.
        temp1.setFactory(new MyViewFactory());
        temp2.setFactory(new MyViewFactory());
        humidity.setFactory(new MyViewFactory());
        temp1.setText("");
        temp2.setText("");
        humidity.setText("");

        // The same two Animation objects are shared by all three switchers, so changing a duration
        // here changes all of them.
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);

        in.setDuration(250);
        out.setDuration(250);

        temp1.setInAnimation(in);
        temp1.setOutAnimation(out);

        temp2.setInAnimation(in);
        temp2.setOutAnimation(out);

        humidity.setInAnimation(in);
        humidity.setOutAnimation(out);

        return view;
    }

    /**
     * Builds the centred 16 sp black TextViews that each switcher alternates between.
     */
    class MyViewFactory implements ViewSwitcher.ViewFactory {

        @Override
        public View makeView () {
            TextView myText = new TextView(MainFragment.this.getContext());
            myText.setGravity(Gravity.CENTER);
            myText.setTextSize(16);
            myText.setTextColor(Color.BLACK);
            return myText;
        }
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        // The cast requires the host to be MainActivity. Registration here is undone in onDetach,
        // so callbacks stop once the fragment leaves its activity.
        activity = (MainActivity) context;
        activity.addBeaconObserver(this);
    }

    @Override
    public void onDetach () {
        super.onDetach();

        activity.removeBeaconObserver(this);
    }

    @Override
    public void onSensorIdChanged (final long sensorId, final String ssid, final String firmware, String productNumber) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                // -1 marks "no sensor"; it becomes an empty string, which chooses the searching
                // branch below. For example, 42 gives "42" and shows the data group.
                String sensorIdString = sensorId == -1L ? "" : String.valueOf(sensorId);

                // String.valueOf turns a null ssid into the text "null" rather than failing.
                ssidText.setText(String.valueOf(ssid));
                firmwareText.setText(firmware);

                if (sensorIdString.equals("")) {
                    AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
                    alphaAnim.setDuration(1000);
                    alphaAnim.setRepeatCount(1000000);
                    alphaAnim.setRepeatMode(Animation.REVERSE);
                    findingDeviceImage.startAnimation(alphaAnim);

                    findingDeviceImage.setVisibility(View.VISIBLE);
                    sensorDataGroup.setVisibility(View.INVISIBLE);
                } else {
                    // Clearing the animation stops the pulse before the image is removed with
                    // GONE.
                    findingDeviceImage.setAnimation(null);
                    findingDeviceImage.setVisibility(View.GONE);
                    sensorDataGroup.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onProbeIdChaned (long sensorId, final int probeId, final String probeName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                // Probe ids below 1 leave the field blank.
                String probeIdString = probeId < 1 ? "" : String.valueOf(probeId);
                probeIdText.setText(probeIdString);
                probeNameText.setText(probeName);
            }
        });
    }

    @Override
    public void onRssiChanged (long sensorId, int rssi) {

    }

    @Override
    public void onValue1Changed (long sensorId, final String valueText, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                // The reading goes through the switcher with the slide animation. The label is set
                // only when its text differs, so repeated identical labels cause no redraw.
                temp1.setText(value);
                if (!temp1text.getText().toString().equals(valueText)) temp1text.setText(valueText);
            }
        });
    }

    @Override
    public void onValue2Changed (long sensorId, final String valueText, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                temp2.setText(value);
                if (!temp2text.getText().toString().equals(valueText)) temp2text.setText(valueText);
            }
        });
    }

    @Override
    public void onValue3Changed (long sensorId, final String valueText, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                humidity.setText(value);
                if (!humiditytext.getText().toString().equals(valueText)) humiditytext.setText(valueText);
            }
        });
    }

    /**
     * Only three readings are shown; the fourth value and the other empty callbacks below are
     * received and ignored here.
     */
    @Override
    public void onValue4Changed (long sensorId, String valueText, String value) {

    }

    @Override
    public void onBatteryValueChange (String battery) {

    }

    @Override
    public void onChargingStatusChange (String chargingStatus) {

    }

    @Override
    public void onMacAddressChange (String macAddress) {

    }

    @Override
    public void onSSIDScanResult (List<AccessPointData> accessPointData) {

    }

    @Override
    public void onEapErrorChange (String error) {

    }

    @Override
    public void onScanErrorChange (String error) {

    }

    @Override
    public void onLocalNameChanged (final String localName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                localNameText.setText(localName);
            }
        });
    }

    @Override
    public void onSensorKeyChange (String key) {

    }

    @Override
    public void onSSIDScanResult (String ssid) {

    }

    @Override
    public void onWifiError (int error) {

    }

    @Override
    public void onWifiSteps (int step) {

    }

    @Override
    public void onClick (View view) {
        // Compares the label in lower case, so "Connect" matches "connect". A click starts a
        // connection only while the button shows that label. When the connect call returns true,
        // the other button is disabled so only one connection runs at a time.
        switch (view.getId()) {
            case R.id.main_configureBle:
                if (bleBtn.getText().toString().toLowerCase().equals("connect")) {
                    if (activity.connectGatt()) {
                        wifiBtn.setEnabled(false);
                    }
                }
                break;

            case R.id.main_configureWifi:
                if (wifiBtn.getText().toString().toLowerCase().equals("connect")) {
                    if (activity.connectToAccessPoint()) {
                        bleBtn.setEnabled(false);
                    }
                }
                break;
        }
    }

    /**
     * Resets the Wi‑Fi button to idle and re-enables the BLE button that onClick disabled.
     */
    public void stopWifiProgress () {
        bleBtn.setEnabled(true);
        wifiBtn.setProgress(0);
    }

    public void setWifiProgressDone () {
        wifiBtn.setProgress(100);
    }

    public void setWifiProgress (int progress) {
        wifiBtn.setProgress(progress);
    }

    /**
     * Mirrors stopWifiProgress: BLE back to idle and Wi‑Fi re-enabled.
     */
    public void stopBleProgress () {
        bleBtn.setProgress(0);
        wifiBtn.setEnabled(true);
    }

    public void setBleProgressDone () {
        bleBtn.setProgress(100);
    }

    public void setBleProgress (int progress) {
        bleBtn.setProgress(progress);
    }

    public void stopAnimation() {
        findingDeviceImage.setAnimation(null);
        // Uses INVISIBLE, which keeps the image's layout space, unlike GONE in onSensorIdChanged.
        findingDeviceImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Restarts the same pulse as onCreateView but leaves visibility unchanged, so after
     * stopAnimation the image stays invisible until something shows it again.
     */
    public void startAnimation() {
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(1000);
        alphaAnim.setRepeatCount(1000000);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        findingDeviceImage.startAnimation(alphaAnim);
    }
}
