/*
 * Builds the screen that configures a sentinel device for one access point and turns the user's
 * choices into a single query-style command string for the host activity's postCustomData.
 * onCreateView reads the access point, connection mode and server type from the fragment
 * arguments. It also restores the sampling, connection and server indexes from app settings, and
 * the spinner listeners write those indexes back as they change. Server entries come from
 * Constants.db, and every add, edit or delete reloads serverDataList so that serverSettings stays
 * a valid index into it, with -1 meaning no server. Visibility helpers show or hide field groups
 * and move the next view's top constraint so no gap remains. On Configure, validatePassword gates
 * sendConfigCommand, which reads the field values and the group visibility to decide what to send.
 */
package com.draverio.sentinelconfig.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.util.Patterns;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draverio.sentinelconfig.MainActivity;
import com.draverio.sentinelconfig.R;
import com.draverio.sentinelconfig.application.SentinelConfig;
import com.draverio.sentinelconfig.dataModels.AccessPointData;
import com.draverio.sentinelconfig.dataModels.WiboxServerData;
import com.draverio.sentinelconfig.utils.Constants;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.dd.processbutton.FlatButton;
import com.dd.processbutton.iml.ActionProcessButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import net.skoumal.fragmentback.BackFragment;

public class  ConfigurationFragment extends Fragment implements BackFragment{

    /**
     * dataServer shows the chosen server's address, or the add prompt. When serverType is 0 it
     * also acts as the button that opens the server dialogs.
     */
    private TextView dataServer, wiboxServerText;
    /**
     * The visibility of these groups is read later by validatePassword and sendConfigCommand to
     * decide which fields are checked and sent, so it is part of the form state, not just looks.
     */
    private Group staticGroup, passwordGroup, userNameGroup;
    /**
     * Spinner positions are used directly as indexes: securitySpinner picks the credential fields,
     * and the other two feed getSamplingTime and getConnectionPeriodTime.
     */
    private Spinner securitySpinner, samplingSpinner, connectionSpinner;
    private MainActivity activity;
    private EditText ssidText;
    /**
     * Text is always read through getEditText() on these layouts, and their ids also serve as
     * constraint anchors for the views below them.
     */
    private TextInputLayout userNameTextLayout, dns1TextLayout, gatewayTextLayout, subnetMaskTextInputLayout,
            dns2TextLayout, ipAddressTextInputLayout, passwordTextLayout;
    /**
     * Comes from the "AP" argument; when it is null, no views are bound and the bare inflated
     * layout is returned.
     */
    private AccessPointData accessPointData;
    private SegmentedGroup dhcpStaticRadioGroup;
    /**
     * The first two are spinner positions stored in settings; serverSettings is an index into
     * serverDataList, with -1 meaning no server is chosen.
     */
    private int samplingSettings, connectionSettings, serverSettings;
    /**
     * The server tapped in the selection sheet; Select or Edit makes it serverSettings, and Delete
     * deletes it.
     */
    private int checkedServer;
    /**
     * Snapshot of all stored servers, reloaded after every add, update and delete so positions
     * match the database order.
     */
    private List<WiboxServerData> serverDataList;
    /**
     * connectionMode is passed unchanged to postCustomData; serverType 0 makes the command carry a
     * server address, while any other value sends Changeservertype=1 instead.
     */
    private int connectionMode, serverType;


    /**
     * Settings keys for the three persisted indexes; they must stay stable or stored choices are
     * lost.
     */
    private final String KEY_SAMPLING = "sampling";
    private final String KEY_CONNCTION = "connection";
    private final String KEY_SERVER = "server";
    /**
     * Its top constraint is moved by hideStaticGroup and showStaticGroup.
     */
    private ActionProcessButton configureBtn;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Expects arguments holding the "AP" parcelable and, optionally, "mode" and "server" ints
        // that default to 0.
        View view = inflater.inflate(R.layout.fragment_cofigure, container, false);

        Bundle args = getArguments();
        activity = (MainActivity) getActivity();
        accessPointData = args.getParcelable("AP");
        connectionMode = args.getInt("mode", 0);
        serverType = args.getInt("server", 0);
        Log.e("mode",""+connectionMode);

        // Defaults on first use: sampling position 2 (300 s), connection position 3 (300 s) and
        // server -1, meaning none yet.
        samplingSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_SAMPLING, 2);
        connectionSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_CONNCTION, 3);
        serverSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_SERVER, -1);

        // All binding and listener setup happens only when an access point was passed.
        if(accessPointData != null) {
            staticGroup = view.findViewById(R.id.configure_staticGroup);
            configureBtn = view.findViewById(R.id.configure_configureBtn);
            dhcpStaticRadioGroup = view.findViewById(R.id.configure_staticOrDhcp);
            dataServer = view.findViewById(R.id.configure_dataServer);
            connectionSpinner = view.findViewById(R.id.configure_connectionSpinner);
            samplingSpinner = view.findViewById(R.id.configure_samolingSpinner);
            securitySpinner = view.findViewById(R.id.configure_securitySpinner);
            ssidText = view.findViewById(R.id.configure_ssidName);
            passwordGroup = view.findViewById(R.id.configure_passwordGroup);
            userNameGroup = view.findViewById(R.id.configure_userNameGroup);
            passwordTextLayout = view.findViewById(R.id.configure_textInputPassLayout);
            userNameTextLayout = view.findViewById(R.id.configure_userNameLayout);
            dns2TextLayout = view.findViewById(R.id.configure_dns2Layout);
            ipAddressTextInputLayout = view.findViewById(R.id.configure_ipAddressLayout);
            dns1TextLayout = view.findViewById(R.id.configure_dns1Layout);
            gatewayTextLayout = view.findViewById(R.id.configure_gatewayLayout);
            subnetMaskTextInputLayout = view.findViewById(R.id.configure_subnetMaskLayout);
            wiboxServerText = view.findViewById(R.id.configure_wiboxServerText);

            securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 hides both credential fields, positions 1 and 2 show only the
                    // password, and position 3 shows user name and password; sendConfigCommand
                    // uses the same mapping.
                    switch (position) {
                        case 0:
                            hideUserPasswordLayout();
                            break;
                        case 1 :
                            showPasswordLayout();
                            break;
                        case 2:
                            showPasswordLayout();
                            break;
                        case 3:
                            showUserPasswordLayout();
                            break;
                        default:
                            break;
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // A security code of 5 leaves the SSID blank and both the SSID and the spinner
            // editable. Any other code selects position code minus one, so code 2 gives position 1
            // (password only), and both fields are locked to the scanned values. The listener is
            // registered first so this selection drives the credential layout.
            securitySpinner.setSelection(accessPointData.getSecurity() == 5 ? 0 : accessPointData.getSecurity()-1);
            securitySpinner.setEnabled(accessPointData.getSecurity() == 5);

            ssidText.setText(accessPointData.getSecurity() == 5 ? "" : accessPointData.getSsidName());
            ssidText.setEnabled(accessPointData.getSecurity() == 5);

            dhcpStaticRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any checked id other than the DHCP radio counts as static.
                    switch (checkedId){
                        case R.id.configure_dhcpRadio:
                            //hide static group
                            hideStaticGroup();
                            break;
                        default:
                            //show static group
                            showStaticGroup();
                            break;
                    }
                }
            });

            // Starts with the static fields hidden, so they appear only after the user checks the
            // static option.
            hideStaticGroup();

            // Loaded before the server label is set, because the label text is read from this
            // list.
            serverDataList = Constants.db.getAllServers();

            samplingSpinner.setSelection(samplingSettings);
            connectionSpinner.setSelection(connectionSettings);

            samplingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Each change is stored at once, so the next opening of the screen restores
                    // it.
                    samplingSettings = position;
                    SentinelConfig.getInstance().updateSettings(KEY_SAMPLING, samplingSettings);

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Stored at once, like the sampling choice.
                    connectionSettings = position;
                    SentinelConfig.getInstance().updateSettings(KEY_CONNCTION, connectionSettings);

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // With no stored server, a tap goes straight to the add dialog; otherwise it opens the
            // selection sheet, which also offers add.
            if (serverType == 0) {
                dataServer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (serverSettings == -1) {
                            //add new server
                            showAddNewServerDialog();
                        } else {
                            //select wibox server
                            showServerSelectionDialog();
                        }
                    }
                });

                // Shows the stored server's address. If the list is non-empty but serverSettings
                // is -1 or past its end, get throws and the catch leaves the label's layout text
                // in place.
                try {
                    if (serverDataList.size() > 0) {
                        dataServer.setText(serverDataList.get(serverSettings).getServerAddress());
                    } else {
                        dataServer.setText("Add New Server");
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }else {
                // INVISIBLE rather than GONE keeps the row's space, so constraints that point at
                // these views still hold.
                dataServer.setVisibility(View.INVISIBLE);
                wiboxServerText.setVisibility(View.INVISIBLE);
            }

            configureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The command is sent only when validation passes, and validation also covers
                    // the server choice.
                    if (validatePassword()) {
                        sendConfigCommand();
                    }

                }
            });
        }

        return view;
    }

    private void showServerSelectionDialog() {
        // One extra slot holds the trailing add entry; with two servers the sheet has three rows,
        // and row 2 opens the add dialog.
        String[] serverList = new String[serverDataList.size()+1];

        for (int i = 0; i < serverDataList.size();i++) {
            serverList[i] = serverDataList.get(i).getServerName();
        }

        serverList[serverList.length -1] = "Add New Server";

        // Starts at the stored index so Select without a tap keeps the current server.
        checkedServer = serverSettings;
        CFAlertDialog.Builder alertDialog = new CFAlertDialog.Builder(activity);
        alertDialog.setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET);
        alertDialog.setTitle("Select Wibox Server");

        // The stored index also preselects the row shown as checked.
        alertDialog.setSingleChoiceItems(serverList, serverSettings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Every row but the last is a server; the last row closes the sheet and opens the
                // add dialog.
                if (i < serverList.length-1) {
                    // A tap only marks the server for Select, Edit or Delete. The index is stored
                    // in settings only by Select, or by delete or add.
                    checkedServer = i;
                } else {
                    dialogInterface.dismiss();
                    showAddNewServerDialog();
                }

            }
        });

        alertDialog.addButton("Select", -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The -1 guard covers a sheet opened with no stored server and no row
                        // tapped.
                        if (checkedServer != -1) {
                            serverSettings = checkedServer;
                            SentinelConfig.getInstance().updateSettings(KEY_SERVER,serverSettings);
                            dialogInterface.dismiss();
                            // The label shows the server address, while the sheet lists server
                            // names.
                            dataServer.setText(serverDataList.get(serverSettings).getServerAddress());
                        }
                    }
                });

        alertDialog.addButton("Edit", -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (checkedServer != -1) {
                            // Edit makes the marked server current in memory but not in settings.
                            // serverSettings must be set before showEditServerDialog, which reads
                            // the server at that index.
                            serverSettings = checkedServer;
                            dataServer.setText(serverDataList.get(serverSettings).getServerAddress());
                            showEditServerDialog();
                            dialogInterface.dismiss();
                        }
                    }
                });

        alertDialog.addButton("Delete", -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Delete asks for confirmation in a separate dialog, and removal happens
                        // only in its positive button.
                        if (checkedServer != -1) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("Do you want to delete this server?");
                            builder.setTitle("Delete");
                            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    //update the data

                                    Constants.db.deleteServer(serverDataList.get(checkedServer).getServerID());
                                    // Reloaded so the list and indexes match the database after
                                    // removal.
                                    serverDataList = Constants.db.getAllServers();

                                    // After a delete the first remaining server becomes current
                                    // and is stored. When none remain, -1 is stored so the next
                                    // label tap goes to the add dialog.
                                    if (serverDataList.size() > 0) {
                                        serverSettings = 0;
                                        SentinelConfig.getInstance().updateSettings(KEY_SERVER,serverSettings);
                                        dataServer.setText(serverDataList.get(serverSettings).getServerAddress());
                                    } else {
                                        serverSettings = -1;
                                        SentinelConfig.getInstance().updateSettings(KEY_SERVER,serverSettings);
                                        dataServer.setText("Add New Server");
                                    }
                                }
                            });

                            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                            // The confirmation opens before the sheet closes. The delete uses
                            // the server marked in the sheet.
                            builder.show();
                            dialogInterface.dismiss();
                        }
                    }
                });

        alertDialog.show();
    }

    private void showEditServerDialog() {
        // Reuses the add-server layout, prefilled from the server at serverSettings, with its add
        // button relabelled Update.
        Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(null);
        }
        // Lets the lock screen activate while this dialog is visible with the screen on.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        View view = View.inflate(activity, R.layout.dialog_addserver, null);
        final TextInputLayout serverName = view.findViewById(R.id.addServer_serverName);
        final TextInputLayout serverAddress = view.findViewById(R.id.addServer_serverAddress);
        final Spinner modeSpinner = view.findViewById(R.id.addServer_serverModeSpinner);
        FlatButton serverAddBtn = view.findViewById(R.id.addServer_serverAddBtn);
        final ActionProcessButton testBtn = view.findViewById(R.id.addServer_serverTestBtn);
        serverAddBtn.setText("Update");

        serverName.getEditText().setText(serverDataList.get(serverSettings).getServerName());
        serverAddress.getEditText().setText(serverDataList.get(serverSettings).getServerAddress());
        modeSpinner.setSelection(serverDataList.get(serverSettings).getServerMode().equals("http://") ? 0 : 1);

        serverAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate(serverName, serverAddress)) {

                    String address = serverAddress.getEditText().getText().toString();
                    String name = serverName.getEditText().getText().toString();
                    // The stored mode is the prefixArray entry at the chosen position, which is
                    // the same string the prefill compares against.
                    String mode = getResources().getStringArray(R.array.prefixArray)[modeSpinner.getSelectedItemPosition()];

                    // The list's own object is changed and passed to updateServer, and the list is
                    // then reloaded, so the index still points at the edited server as long as the
                    // order does not change.
                    WiboxServerData serverData = serverDataList.get(serverSettings);
                    serverData.setServerAddress(address);
                    serverData.setServerName(name);
                    serverData.setServerMode(mode);

                    Constants.db.updateServer(serverData);
                    serverDataList = Constants.db.getAllServers();
                    // The label gets the address as typed, without the mode prefix.
                    dataServer.setText(address);
                    dialog.dismiss();
                }
            }
        });

        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate(serverName, serverAddress)) {
                    String mode = getResources().getStringArray(R.array.prefixArray)[modeSpinner.getSelectedItemPosition()];
                    String address = mode + serverAddress.getEditText().getText().toString();
                    // Progress 1 marks the test as running; the request callbacks later set 100 on
                    // success or 0 with an error.
                    testBtn.setProgress(1);
                    startServerTest(testBtn, address);
                }
            }
        });

        dialog.setContentView(view);

        dialog.show();

    }

    /**
     * Same dialog as edit, but Save inserts a new server and makes it the stored current one.
     */
    private void showAddNewServerDialog() {

        Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(null);
        }
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        View view = View.inflate(activity, R.layout.dialog_addserver, null);
        final TextInputLayout serverName = view.findViewById(R.id.addServer_serverName);
        final TextInputLayout serverAddress = view.findViewById(R.id.addServer_serverAddress);
        final Spinner modeSpinner = view.findViewById(R.id.addServer_serverModeSpinner);
        FlatButton serverAddBtn = view.findViewById(R.id.addServer_serverAddBtn);
        final ActionProcessButton testBtn = view.findViewById(R.id.addServer_serverTestBtn);

        serverAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate(serverName, serverAddress)) {

                    String address = serverAddress.getEditText().getText().toString();
                    String name = serverName.getEditText().getText().toString();
                    String mode = getResources().getStringArray(R.array.prefixArray)[modeSpinner.getSelectedItemPosition()];
                    Constants.db.addServer(new WiboxServerData(address, name, mode));
                    serverDataList = Constants.db.getAllServers();
                    // Takes the last list position as the new server, so it relies on
                    // getAllServers returning the new entry last; with two servers already stored
                    // it becomes index 2.
                    serverSettings = serverDataList.size()-1;
                    SentinelConfig.getInstance().updateSettings(KEY_SERVER,serverSettings);
                    dataServer.setText(address);
                    dialog.dismiss();
                }
            }
        });

        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate(serverName, serverAddress)) {
                    String mode = getResources().getStringArray(R.array.prefixArray)[modeSpinner.getSelectedItemPosition()];
                    String address = mode + serverAddress.getEditText().getText().toString();
                    testBtn.setProgress(1);
                    startServerTest(testBtn, address);
                }
            }
        });

        dialog.setContentView(view);
        dialog.show();

    }

    private void startServerTest(final ActionProcessButton testBtn, String address) {
        String url;

        Log.e("response", address);
        if (address.endsWith("/")) {
            url = address + "httpdata";
        } else {
            url = address + "/httpdata";
        }



        // Clears the error left by an earlier attempt before the new request.
        testBtn.setError(null);


        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Response", response);

                if (response.contains("This is the response")) {
                    testBtn.setProgress(100);
                } else {
                    testBtn.setProgress(0);
                    testBtn.setText("Test");
                    testBtn.setError("Error");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", "error" + error.getMessage());
                testBtn.setProgress(0);
                testBtn.setText("Test");
                testBtn.setError("Error");
            }
        });

        // Queued on the application-wide request queue, and the callbacks update the button passed
        // in.
        SentinelConfig.getInstance().addToRequestQueue(request);

    }

    private boolean validate(TextInputLayout serverName, TextInputLayout serverAddress) {
        int errorCounter = 0;

        if (serverName.getEditText() != null && serverAddress.getEditText() != null) {
            String address = serverAddress.getEditText().getText().toString();


            if (serverName.getEditText().getText().toString().length() == 0) {
                serverName.setError("Server name cannot be empty!");
                errorCounter = 1;
            }

            if (address.length() == 0) {
                serverAddress.setError("Server address cannot be empty");
                errorCounter++;
            } else if (!Patterns.WEB_URL.matcher("http://" + address).matches()) {
                serverAddress.setError("address is not valid!");
                errorCounter++;
            }
        } else {
            // A layout without an edit text counts as a failure.
            errorCounter = 1;
        }



        return errorCounter == 0;
    }

    /**
     * With the static fields gone, the Configure button is anchored under the DHCP or static
     * choice; showing them moves it under the second DNS field, the last static field.
     */
    private void hideStaticGroup() {
        staticGroup.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) configureBtn.getLayoutParams();
        params.topToBottom = dhcpStaticRadioGroup.getId();
        // requestLayout applies the changed constraint, which would otherwise not be redrawn.
        configureBtn.requestLayout();
    }

    private void showStaticGroup() {
        staticGroup.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) configureBtn.getLayoutParams();
        params.topToBottom = dns2TextLayout.getId();
        configureBtn.requestLayout();
    }

    private void hideUserNameGroup() {
        userNameGroup.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) samplingSpinner.getLayoutParams();
        params.topToBottom = passwordTextLayout.getId();
        samplingSpinner.requestLayout();
    }

    private void showUserNameLayout() {
        userNameGroup.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) samplingSpinner.getLayoutParams();
        params.topToBottom = userNameTextLayout.getId();
        samplingSpinner.requestLayout();
    }

    /**
     * Each of the three security helpers anchors samplingSpinner under the lowest field still
     * visible: the security spinner, the password or the user name.
     */
    private void hideUserPasswordLayout() {
        userNameGroup.setVisibility(View.GONE);
        passwordGroup.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) samplingSpinner.getLayoutParams();
        params.topToBottom = securitySpinner.getId();
        samplingSpinner.requestLayout();
    }

    private void showUserPasswordLayout() {
        userNameGroup.setVisibility(View.VISIBLE);
        passwordGroup.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) samplingSpinner.getLayoutParams();
        params.topToBottom = userNameTextLayout.getId();
        samplingSpinner.requestLayout();

    }

    private void showPasswordLayout() {
        userNameGroup.setVisibility(View.GONE);
        passwordGroup.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) samplingSpinner.getLayoutParams();
        params.topToBottom = passwordTextLayout.getId();
        samplingSpinner.requestLayout();
    }

    /**
     * Converts the sampling position to seconds, for example position 3 gives 900. Any unknown
     * position, including a bad stored value, falls back to 300.
     */
    private int getSamplingTime() {
        int samplingTime;
        switch (samplingSettings) {
            case 0:
                samplingTime = 30; //30s
                break;
            case 1:
                samplingTime = 60; //1 min
                break;
            case 2:
                samplingTime = 60 * 5; //5 mins
                break;
            case 3:
                samplingTime = 60 * 15; //15 mins
                break;
            case 4:
                samplingTime = 60 * 30; //30 mins
                break;
            case 5:
                samplingTime = 60 * 60; // 1 hour
                break;
            case 6:
                samplingTime = 60 * 60 * 2; // 2 hours
                break;
            case 7:
                samplingTime = 60 * 60 * 4; // 4 hours
                break;
            case 8:
                samplingTime = 60 * 60 * 12; // 12 hours
                break;
            default:
                samplingTime = 60 * 5;
                break;
        }
        return samplingTime;
    }

    /**
     * Converts the connection position to seconds; position 0 gives 1 second, position 11 gives
     * 172800, and unknown positions give 300.
     */
    private int getConnectionPeriodTime() {

        int connectionTime;

        switch (connectionSettings) {
            case 0:
                connectionTime = 1;
                break;
            case 1:
                connectionTime = 60; //1 min
                break;
            case 2:
                connectionTime = 60 * 2; // 2 min
                break;
            case 3:
                connectionTime = 60 * 5; //5 mins
                break;
            case 4:
                connectionTime = 60 * 15; //15 mins
                break;
            case 5:
                connectionTime = 60 * 30; //30 mins
                break;
            case 6:
                connectionTime = 60 * 60; // 1 hour
                break;
            case 7:
                connectionTime = 60 * 60 * 2; // 2 hours
                break;
            case 8:
                connectionTime = 60 * 60 * 4; // 4 hours
                break;
            case 9:
                connectionTime = 60 * 60 * 12; // 12 hours
                break;
            case 10:
                connectionTime = 60 * 60 * 24; // 24 hours
                break;
            case 11:
                connectionTime = 60 * 60 * 24 * 2; // 48 hours
                break;
            default:
                connectionTime = 60 * 5;
                break;
        }

        return connectionTime;
    }

    /**
     * Also requires a selected server when the server type sends one, so a false result is not
     * only about the password.
     */
    private boolean validatePassword() {

        // The length check runs only for security positions 1 and 2 while the password field
        // shows; position 3 (user name and password) is not checked. A 7-character password is
        // rejected.
        if (passwordGroup.getVisibility() == View.VISIBLE && securitySpinner.getSelectedItemPosition() < 3) {
            if (passwordTextLayout.getEditText().getText().toString().length() < 8) {
                passwordTextLayout.setError("Password should be at least 8 characters ");
                return false;
            }
        }

        // A stored server index is required before configuring with server type 0, the only type
        // whose command carries a server address.
        if (serverType == 0 && serverSettings == -1) {
            Toast.makeText(activity, "Add a server to configure the sentinel to.",Toast.LENGTH_SHORT).show();
            return false;
        }


        return true;
    }

    private void sendConfigCommand() {
        String passwordCommand = "";
        String userNameCommand = "";
        // DHCP is the default and is replaced only when the static fields are visible.
        String dhcpCommand = "&Changedhcp=1";
        String ipAddressCommand = "";
        String subnetMaskCommand = "";
        String gatewayCommand = "";
        String dns1Command = "";
        String dns2Command = "";

        // The SSID comes first with no leading "&", and every later part starts with "&". Values
        // are appended exactly as typed.
        String ssidCommand = "ChangeSSID=" + ssidText.getText().toString();
        String samplingCommand = "&ChangeSampling=" + String.valueOf(getSamplingTime());
        // Integer division gives the number of samples per connection period: 900 s / 300 s gives
        // 3. A period shorter than the sample time, such as 1 s / 30 s, gives 0, which is sent as
        // 1.
        int ulpValue = getConnectionPeriodTime() / getSamplingTime();
        String ulpCommand = ulpValue > 0 ? "&ChangeULP=" + ulpValue : "&ChangeULP=1";
        // The channel always comes from the scanned access point, even when the user typed the
        // SSID.
        String channelCommand = "&ChangeChannel=" + accessPointData.getChannel();

        // Security position 0 adds no credential part.
        if (securitySpinner.getSelectedItemPosition() == 1 || securitySpinner.getSelectedItemPosition() == 2) {
            //wpa key
            passwordCommand = "&ChangeWpa=" + passwordTextLayout.getEditText().getText().toString();

        } else if (securitySpinner.getSelectedItemPosition() == 3) {
            //eap key
            userNameCommand = "&ChangeEapUser=" + userNameTextLayout.getEditText().getText().toString();
            passwordCommand = "&ChangeEapPassword=" + passwordTextLayout.getEditText().getText().toString();
        }

        // Static or DHCP is decided by the group's visibility, not by reading the radio group.
        if (staticGroup.getVisibility() == View.VISIBLE) {
            //read the static values
            dhcpCommand = "&Changedhcp=0";
            ipAddressCommand = "&Changeipaddress=" + ipAddressTextInputLayout.getEditText().getText().toString();
            subnetMaskCommand = "&Changesubnet=" + subnetMaskTextInputLayout.getEditText().getText().toString();
            gatewayCommand = "&Changegateway=" + gatewayTextLayout.getEditText().getText().toString();
            dns1Command = "&Changedns1=" + dns1TextLayout.getEditText().getText().toString();
            dns2Command = "&Changedns2=" + dns2TextLayout.getEditText().getText().toString();
        }

        String server = "";

        if (serverType == 0) {
            // validatePassword has already ensured serverSettings is not -1 on this path.
            String serverAdd = serverDataList.get(serverSettings).getServerAddress();

            if (serverDataList.get(serverSettings).getServerMode().equals("http://")) {
                if (!serverAdd.contains("http://")) {
                    serverAdd = "http://" + serverAdd;
                }

            } else {
                if (!serverAdd.contains("https://")) {
                    serverAdd = "https://" + serverAdd;
                }
            }

            serverAdd +="/httpdata";
            server = "&Changewiboxaddress=" + serverAdd;
        } else {
            server = "&Changeservertype=1";
        }

        // The order of the parts is fixed, and the command ends with constant CommMode and
        // Changemediaconnectivity values plus a trailing "&".
        String wiboxConfigCommand = ssidCommand + samplingCommand +
                ulpCommand + channelCommand + userNameCommand + passwordCommand + dhcpCommand + ipAddressCommand +
                subnetMaskCommand + gatewayCommand + dns1Command + dns2Command + server +
                "&CommMode=3&Changemediaconnectivity=0&";


        // the password part is kept out of the log
        Log.e("ConfigCommand", ssidCommand + samplingCommand +
                ulpCommand + channelCommand + userNameCommand + dhcpCommand + ipAddressCommand +
                subnetMaskCommand + gatewayCommand + dns1Command + dns2Command + server +
                "&CommMode=3&Changemediaconnectivity=0&");

        // Sending the command, and any result handling, is left to the activity, using the mode
        // from the arguments.
        activity.postCustomData(wiboxConfigCommand, connectionMode);
    }


    //handle back press to reset sentinel devices
    @Override
    public boolean onBackPressed() {
        activity.resetSentinelDevices();
        // Returns false after the reset, so the press is not reported as handled here.
        return false;
    }
    @Override
    public int getBackPriority() {
        return 0;
    }

}
