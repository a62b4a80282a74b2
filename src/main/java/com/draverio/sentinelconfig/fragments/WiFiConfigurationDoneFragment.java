/*
 * Shows the Wi‑Fi configured screen. Both its new-sensor button and the back key set the
 * activity's sentinelWifiConfigured flag, then pop the whole back stack, first entry included, to
 * return to the screen below it.
 */
package com.draverio.sentinelconfig.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draverio.sentinelconfig.MainActivity;
import com.draverio.sentinelconfig.R;

import net.skoumal.fragmentback.BackFragment;

public class WiFiConfigurationDoneFragment extends Fragment implements BackFragment {
    private MainActivity activity;

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wificonfigurationdone, container, false);

        activity = ((MainActivity)getActivity());

        view.findViewById(R.id.wifiConfigurationDone_newSensor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                activity.sentinelWifiConfigured = true;
                // Requires at least one back stack entry; getBackStackEntryAt(0) throws when the
                // stack is empty. POP_BACK_STACK_INCLUSIVE also removes that first entry, so a
                // stack of [A, B] is emptied.
                final int id = activity.getSupportFragmentManager().getBackStackEntryAt(0).getId();
                activity.getSupportFragmentManager().popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        return view;
    }

    @Override
    public boolean onBackPressed () {
        // Does the same as the new-sensor button, so leaving by the back key also marks the sensor
        // configured.
        activity.sentinelWifiConfigured = true;
        final int id = activity.getSupportFragmentManager().getBackStackEntryAt(0).getId();
        activity.getSupportFragmentManager().popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return false;
    }

    @Override
    public int getBackPriority () {
        return 0;
    }
}
