/*
 * Lets the user set LTE modem options and choose a destination server, then sends them as one
 * command string through the hosting activity. Each spinner's position is read from the
 * SentinelConfig settings when the view is created, with a default, and is written back on every
 * change. Servers come from Constants.db. serverSettings holds the chosen server's index in
 * serverDataList, or -1 when none is chosen, and the list is reloaded after every add, edit or
 * delete. The configure button runs validateAll and, only if it passes, sendConfigCommand. The add
 * and edit dialogs share validate and startServerTest, which probes a server over HTTP with a
 * Volley GET.
 */
package com.draverio.sentinelconfig.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.util.Patterns;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draverio.sentinelconfig.MainActivity;
import com.draverio.sentinelconfig.R;
import com.draverio.sentinelconfig.application.SentinelConfig;
import com.draverio.sentinelconfig.dataModels.WiboxServerData;
import com.draverio.sentinelconfig.utils.Constants;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.dd.processbutton.FlatButton;
import com.dd.processbutton.iml.ActionProcessButton;

import java.util.List;

/**
 * Fragment for the LTE screen. Its fields hold the current choices between user actions, so the
 * dialogs and the command builder read fields rather than querying the widgets again.
 */
public class LteConfigureFragment  extends Fragment {
    /**
     * The selected position of each spinner is the value that gets stored and sent. The positions
     * are not mapped to labels anywhere in this class.
     */
    private Spinner networkSelectionSpinner,ratSpinner,operatorNameFormatSpinner,preRegisteredSelectionSpinner,samplingSpinner,connectionPeriodSpinner;
    private TextView dataServer;
    private EditText lteFrequencyMask,operatorName,pincode;
    private CheckBox pincodeRequired;

    /**
     * Set in onCreateView. Used as the context for every dialog and as the target of
     * postCustomData.
     */
    private MainActivity activity;
    /**
     * In-memory copy of the stored servers. Every index held in serverSettings or checkedServer
     * refers to a position in this list, so the list is replaced from the database after each
     * change.
     */
    private List<WiboxServerData> serverDataList;
    /**
     * Setting keys. Each one pairs with a field below and a default that is given at the read in
     * onCreateView.
     */
    private final String KEY_CONNCTION = "connection";
    private final String KEY_SERVER = "server";
    private final String KEY_SAMPLING = "sampling";
    private final String KEY_NETWORKSELECTION = "networkSelection";
    private final String KEY_RAT = "rat";
    private final String KEY_OPERATORNAMEFORMAT = "nameFormat";
    private final String KEY_PREREGISTEREDSELCTION = "registeredSelection";

    /**
     * All of these except serverSettings are spinner positions. serverSettings is a list index,
     * where -1 means no server.
     */
    private int connectionSettings,serverSettings,samplingSettings,ratSettings,operatorNameFormatSettings,networkSelectionSettings,preRegisteredSelectionSettings;
    /**
     * The server tapped in the selection sheet; Select or Edit makes it serverSettings, and Delete
     * deletes it.
     */
    private int checkedServer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_ltecofiguration,container,false);

        activity = (MainActivity) getActivity();

        // The defaults apply when nothing is stored: no server, sampling position 2 (300 s in
        // getSamplingTime), connection position 3 (300 s in getConnectionPeriodTime), and position
        // 0 for the rest.
        serverSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_SERVER, -1);
        samplingSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_SAMPLING, 2);
        connectionSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_CONNCTION, 3);
        networkSelectionSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_NETWORKSELECTION,0);
        ratSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_RAT,0);
        operatorNameFormatSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_OPERATORNAMEFORMAT,0);
        preRegisteredSelectionSettings = (int) SentinelConfig.getInstance().settingsGet(KEY_PREREGISTEREDSELCTION,0);

        serverDataList = Constants.db.getAllServers();

        networkSelectionSpinner = view.findViewById(R.id.lte_operatorSelection);
        ratSpinner = view.findViewById(R.id.lte_ratSelection);
        operatorNameFormatSpinner = view.findViewById(R.id.lte_operatorNameFormat);
        preRegisteredSelectionSpinner = view.findViewById(R.id.lte_preRegisteredSelection);
        samplingSpinner = view.findViewById(R.id.lte_samplingSpinner);
        connectionPeriodSpinner = view.findViewById(R.id.lte_connectionSpinner);
        dataServer = view.findViewById(R.id.lte_addNewServer);

        lteFrequencyMask = view.findViewById(R.id.lte_frequencyMask);
        operatorName = view.findViewById(R.id.lte_operatorName);
        pincode = view.findViewById(R.id.lte_pinCodeText);
        pincodeRequired = view.findViewById(R.id.lte_pinCodeRequired);

        // The PIN field is editable only while the checkbox is checked, and the checkbox listener
        // below keeps it that way.
        pincode.setEnabled(false);
        // The operator name can only be typed while network selection is at position 1, matching
        // the listener and the check in validateAll.
        operatorName.setEnabled(networkSelectionSettings == 1);

        pincodeRequired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                pincode.setEnabled(b);
            }
        });

        // Position 0 clears the operator name. Position 1 enables the field. Any other position
        // keeps the text but disables the field. The new position is saved at once.
        networkSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                operatorName.setEnabled(i == 1);
                operatorName.setText(i == 0 ? "" : operatorName.getText().toString());
                networkSelectionSettings = i;
                SentinelConfig.getInstance().updateSettings(KEY_NETWORKSELECTION, networkSelectionSettings);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Like the listeners below it, this copies the position into its field and saves it
        // immediately, so the values survive the fragment being recreated.
        ratSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ratSettings = i;
                SentinelConfig.getInstance().updateSettings(KEY_RAT,ratSettings);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        operatorNameFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                operatorNameFormatSettings = i;
                SentinelConfig.getInstance().updateSettings(KEY_OPERATORNAMEFORMAT,operatorNameFormatSettings);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        preRegisteredSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                preRegisteredSelectionSettings = i;
                SentinelConfig.getInstance().updateSettings(KEY_PREREGISTEREDSELCTION,preRegisteredSelectionSettings);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        samplingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                samplingSettings = i;
                SentinelConfig.getInstance().updateSettings(KEY_SAMPLING,samplingSettings);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        connectionPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                connectionSettings = i;
                SentinelConfig.getInstance().updateSettings(KEY_CONNCTION,connectionSettings);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // With no server chosen, this goes straight to the add dialog. Otherwise it opens the
        // selection sheet, which can also reach the add dialog.
        dataServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(serverSettings == -1)
                    showAddNewServerDialog();
                else
                    showServerSelectionDialog();
            }
        });

        // serverSettings is used as an index into the freshly loaded list; -1 means none is
        // selected yet, and the label offers to add one.
        if(serverSettings != -1 && serverDataList.size() > 0)
            dataServer.setText(serverDataList.get(serverSettings).getServerAddress());
        else
            dataServer.setText("Add New Server");

        // Restores the stored positions after the listeners are attached. If the listeners fire
        // for these positions, they only save the same values again.
        samplingSpinner.setSelection(samplingSettings);
        connectionPeriodSpinner.setSelection(connectionSettings);
        networkSelectionSpinner.setSelection(networkSelectionSettings);
        ratSpinner.setSelection(ratSettings);
        operatorNameFormatSpinner.setSelection(operatorNameFormatSettings);
        preRegisteredSelectionSpinner.setSelection(preRegisteredSelectionSettings);


        // Nothing is sent unless every check in validateAll passes. No message is shown here when
        // a check fails.
        view.findViewById(R.id.lte_configureBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateAll()) {
                    sendConfigCommand();
                }
            }
        });

        return view;
    }

    /**
     * Counts failed checks and succeeds only at zero failures. The checks are: no server chosen;
     * network position 1 with an empty operator name; PIN required but shorter than 4 characters.
     * For example, a PIN of "123" with the checkbox ticked fails.
     */
    private boolean validateAll(){
        int errorCount = 0;

        // The command carries the selected server's address, so one must be selected.
        if (serverSettings == -1)
            errorCount++;

        // Position 1 is the one that enables the operator name field, so at that position the name
        // is required.
        if (networkSelectionSpinner.getSelectedItemPosition() == 1 && operatorName.getText().toString().length() == 0)
            errorCount++;

        if (lteFrequencyMask.getText().toString().length() == 0){

        }

        if (pincodeRequired.isChecked() && pincode.getText().toString().length() < 4)
            errorCount++;


        return (errorCount == 0);
    }

    /**
     * Builds the add-server dialog from the dialog_addserver layout. Add validates the fields,
     * stores the server, reloads the list, and makes the new entry the current server. Test probes
     * the typed address without saving anything.
     */
    private void showAddNewServerDialog(){
        final Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            // Clearing the window background lets the layout's own background show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(null);
        }
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        View view = View.inflate(activity, R.layout.dialog_addserver, null);

        final TextInputLayout serverName = view.findViewById(R.id.addServer_serverName);
        final TextInputLayout serverAddress = view.findViewById(R.id.addServer_serverAddress);
        final Spinner modeSpinner = view.findViewById(R.id.addServer_serverModeSpinner);

        final FlatButton addServerButton = view.findViewById(R.id.addServer_serverAddBtn);
        final ActionProcessButton testServerButton = view.findViewById(R.id.addServer_serverTestBtn);

        addServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate(serverName, serverAddress)) {
                    String address = serverAddress.getEditText().getText().toString();
                    String name = serverName.getEditText().getText().toString();
                    String prefix = getResources().getStringArray(R.array.prefixArray)[modeSpinner.getSelectedItemPosition()];

                    WiboxServerData server = new WiboxServerData(address, name, prefix);

                    Constants.db.addServer(server);

                    serverDataList = Constants.db.getAllServers();
                    // The new server is taken to be the last entry of the reloaded list. For
                    // example, with two servers saved before, the selection becomes index 2.
                    serverSettings = serverDataList.size() - 1;

                    SentinelConfig.getInstance().updateSettings(KEY_SERVER, serverSettings);

                    dataServer.setText(address);

                    dialog.dismiss();

                }

            }
        });

        // The probe URL is the selected prefix plus the typed address. Progress 1 puts the process
        // button into its busy state until startServerTest reports the result.
        testServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validate(serverName, serverAddress)){
                    String address = getResources().getStringArray(R.array.prefixArray)[modeSpinner.getSelectedItemPosition()] + serverAddress.getEditText().getText().toString();
                    testServerButton.setProgress(1);
                    startServerTest(testServerButton, address);
                }
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    private void startServerTest(final ActionProcessButton testServer, String url){
        Log.e("response", url);

        if(url.endsWith("/"))
            url = url + "httpdata";
        else
            url = url + "/httpdata";

        // Clears any error left from an earlier attempt before the new request starts.
        testServer.setError(null);
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
                if(response.contains("This is the response")){
                    testServer.setProgress(100);
                }else {
                    testServer.setProgress(0);
                    testServer.setText("Test");
                    testServer.setError("Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("Error","error" + volleyError.getMessage());

                testServer.setProgress(0);
                testServer.setText("Test");
                testServer.setError("Error");
            }
        });

        // The request runs on the shared application queue. Volley delivers both callbacks on the
        // main thread, so they can update the button directly.
        SentinelConfig.getInstance().addToRequestQueue(sr);
    }

    private boolean validate(final TextInputLayout wiboxName, final TextInputLayout wiboxAddress) {
        int errorCount = 0;
        if (wiboxName.getEditText() == null || wiboxAddress.getEditText() == null) {
            errorCount++;

        } else {
            String address = wiboxAddress.getEditText().getText().toString();
            String name = wiboxName.getEditText().getText().toString();

            if (name.length() == 0) {
                errorCount++;
                wiboxName.setError("Server name cannot be empty!");
            }

            if (address.length() == 0) {
                errorCount++;
                wiboxAddress.setError("Server address cannot be empty");
            } else if (!Patterns.WEB_URL.matcher("http://" + address).matches()) {
                errorCount++;
                wiboxAddress.setError("address is not valid!");
            }
        }

        return errorCount == 0;
    }

    /**
     * The sheet lists the server names, followed by one extra "Add New Server" entry. With n
     * servers the array has n+1 items, and the last index is never a server.
     */
    private void showServerSelectionDialog() {
        final String[] serverList = new String[serverDataList.size() + 1];

        for (int i = 0; i < serverDataList.size(); i++)
            serverList[i] = serverDataList.get(i).getServerName();

        serverList[serverList.length-1] = "Add New Server";

        // checkedServer is reset to the current server each time the sheet opens, so the buttons
        // act on the current server until another row is tapped.
        checkedServer = serverSettings;
        CFAlertDialog.Builder builder = new CFAlertDialog
                .Builder(activity)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET);

        builder.setTitle("Select Wibox Server");
        // A tap only marks the server for Select, Edit or Delete, and it persists only when
        // Select is pressed. The last entry is not a server, so it opens the add dialog
        // instead.
        builder.setSingleChoiceItems(serverList, serverSettings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i < serverList.length - 1)
                    checkedServer = i;
                else {
                    dialogInterface.dismiss();
                    showAddNewServerDialog();
                }
            }
        });

        // Select is the only action here that both changes and saves the choice. The label then
        // shows the address, not the name listed in the sheet.
        builder.addButton("Select", -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (checkedServer != -1) {
                    serverSettings = checkedServer;
                    SentinelConfig.getInstance().updateSettings(KEY_SERVER, serverSettings);
                    dialogInterface.dismiss();

                    dataServer.setText(serverDataList.get(serverSettings).getServerAddress());
                }
            }
        });

        // Edit makes the marked server current in memory and in the label before the edit dialog
        // opens, because that dialog fills its fields from serverSettings.
        builder.addButton("Edit", -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (checkedServer != -1) {
                    serverSettings = checkedServer;
                    dataServer.setText(serverDataList.get(serverSettings).getServerAddress());
                    showEditServerDialog();
                    dialogInterface.dismiss();
                }
            }
        });

        // The confirmation appears in a separate AlertDialog and the sheet is dismissed right
        // away, so Cancel does not return to the sheet.
        builder.addButton("Delete", -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                if (checkedServer != -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Do you want to delete this server?");
                    builder.setTitle("Delete");
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            // This deletes the server marked in the sheet, which may be a tapped
                            // but unsaved choice.
                            Constants.db.deleteServer(serverDataList.get(checkedServer).getServerID());
                            // After the delete, the selection falls back to the first remaining
                            // server, or to -1 if none remain. For example, deleting the only
                            // server stores -1 and sets the label to "Add New Server".
                            serverDataList = Constants.db.getAllServers();

                            if (serverDataList.size() > 0) {
                                serverSettings = 0;
                                SentinelConfig.getInstance().updateSettings(KEY_SERVER, serverSettings);
                                dataServer.setText(serverDataList.get(serverSettings).getServerAddress());
                            } else {
                                serverSettings = -1;
                                SentinelConfig.getInstance().updateSettings(KEY_SERVER, serverSettings);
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

                    builder.show();

                    dialogInterface.dismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * Reuses the add-server layout for the server at serverSettings. It fills in name, address and
     * mode, relabels the button "Update", and writes the changed object back through updateServer.
     */
    private void showEditServerDialog(){
        final Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(null);
        }
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        View view = View.inflate(activity, R.layout.dialog_addserver, null);

        final TextInputLayout serverName = view.findViewById(R.id.addServer_serverName);
        final TextInputLayout serverAddress = view.findViewById(R.id.addServer_serverAddress);
        final Spinner modeSpinner = view.findViewById(R.id.addServer_serverModeSpinner);
        final FlatButton addServerButton = view.findViewById(R.id.addServer_serverAddBtn);
        final ActionProcessButton testServerButton = view.findViewById(R.id.addServer_serverTestBtn);

        addServerButton.setText("Update");

        serverName.getEditText().setText(serverDataList.get(serverSettings).getServerName());
        serverAddress.getEditText().setText(serverDataList.get(serverSettings).getServerAddress());
        modeSpinner.setSelection(( !serverDataList.get(serverSettings).getServerMode().equals("http://")) ? 1:0);

        addServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate(serverName, serverAddress)) {
                    String address = serverAddress.getEditText().getText().toString();
                    String name = serverName.getEditText().getText().toString();
                    String prefix = getResources().getStringArray(R.array.prefixArray)[modeSpinner.getSelectedItemPosition()];

                    // Changes the list's own object and then stores it. serverSettings is not
                    // changed, so it still names the same list position after the reload.
                    WiboxServerData server = serverDataList.get(serverSettings);
                    server.setServerAddress(address);
                    server.setServerName(name);
                    server.setServerMode(prefix);

                    Constants.db.updateServer(server);

                    serverDataList = Constants.db.getAllServers();
                    dataServer.setText(address);

                    dialog.dismiss();

                }

            }
        });

        testServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validate(serverName, serverAddress)){
                    String address = getResources().getStringArray(R.array.prefixArray)[modeSpinner.getSelectedItemPosition()] + serverAddress.getEditText().getText().toString();
                    testServerButton.setProgress(1);
                    startServerTest(testServerButton, address);
                }
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Joins "&Key=value" pairs in a fixed order, ending with "&Changemediaconnectivity=1&", and
     * passes the string to postCustomData with 0. The values are inserted exactly as typed or
     * stored, with no encoding.
     */
    private void sendConfigCommand() {
        String maskCmd = "";
        String nameCmd = "";
        String pinCmd = "";

        String samplingCmd = "&ChangeSampling="+String.valueOf(getSamplingTime());
        // The ULP value is the connection period divided by the sampling time, using integer
        // division. Examples: 300/300 gives 1; 86400/30 gives 2880; 60/900 gives 0, and the next
        // line then sends 1 instead.
        int inputMeasurment = getConnectionPeriodTime() / getSamplingTime();
        String inputMeasurmentCmd = (inputMeasurment > 0) ? "&ChangeULP=" + inputMeasurment : "&ChangeULP=1";
        String ratCmd = "&Changelterat=" + ratSettings;
        // Relies on validateAll having confirmed serverSettings is not -1 before this runs.
        String serverAddress = serverDataList.get(serverSettings).getServerAddress();

        if (serverDataList.get(serverSettings).getServerMode().equals("http://")) {
            if (!serverAddress.contains("http://"))
                serverAddress = "http://" + serverAddress;
        }else {
            if (!serverAddress.contains("https://"))
                serverAddress = "https://" + serverAddress;
        }

        String addressCmd = "&Changewiboxaddress=" + serverAddress + "/httpdata";
        String operatorSelectionCmd = "&Changelteoperatorselect=" + networkSelectionSettings;

        // Optional parts: the mask is sent only when it is non-empty, the operator name only at
        // network position 1, and the PIN only while its checkbox is ticked.
        if (lteFrequencyMask.getText().toString().length() > 0) {
            maskCmd = "&Changedltemask=" + lteFrequencyMask.getText().toString();
        }
        if (networkSelectionSettings == 1) {
            nameCmd = "&Changeltename=" + operatorName.getText().toString();
        }

        String formatCmd = "&Changeoperatorformat="+operatorNameFormatSettings;
        String pinUseCmd = "&Changepinuse="+ (pincodeRequired.isChecked() ? 0 : 1);

        if (pincodeRequired.isChecked()) {
            pinCmd = "&Changeltepincode=" + pincode.getText().toString();
        }

        String registredCmd = "&Changeoperatordefault="+preRegisteredSelectionSettings;

        String cmd = operatorSelectionCmd+ratCmd+maskCmd+nameCmd+formatCmd+pinUseCmd+pinCmd+registredCmd+samplingCmd+inputMeasurmentCmd+addressCmd+"&Changemediaconnectivity=1&";

        activity.postCustomData(cmd,0);
    }

    /**
     * Maps the sampling spinner position to seconds, from 30 at position 0 up to 43200 at position
     * 8. Any other position gives 300, the same as default position 2.
     */
    private int getSamplingTime(){
        switch (samplingSettings) {
            case 0:
                return 30;
            case 1:
                return 60;
            case 2:
                return 300;
            case 3:
                return 900;
            case 4:
                return 1800;
            case 5:
                return 3600;
            case 6:
                return 7200;
            case 7:
                return 14400;
            case 8:
                return 43200;
            default:
                return 300;
        }
    }

    /**
     * Maps the connection spinner position to seconds, from 1 at position 0 up to 172800 at
     * position 11. Any other position gives 300, the same as default position 3.
     */
    private int getConnectionPeriodTime(){
        switch (connectionSettings) {
            case 0:
                return 1;
            case 1:
                return 60;
            case 2:
                return 120;
            case 3:
                return 300;
            case 4:
                return 900;
            case 5:
                return 1800;
            case 6:
                return 3600;
            case 7:
                return 7200;
            case 8:
                return 14400;
            case 9:
                return 43200;
            case 10:
                return 86400;
            case 11:
                return 172800;
            default:
                return 300;
        }
    }
}
