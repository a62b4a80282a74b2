/*
 * Tests the configuration screens on their own. Each screen is shown directly through showFragment
 * on top of a BLE link to the first sensor, so every command it builds can be read back from the
 * characteristic. form builds ConfigurationFragment with the arguments DataFragment would pass for
 * an access point, and lte shows LteConfigureFragment. The tests check the WiFi form's layout,
 * validation and command strings for several security types and settings, and drive both screens'
 * data server dialogs through add, select, edit and delete. A local HTTP server answers the add
 * dialog's Test button. Settings saved by one screen are read back by the next through
 * SentinelConfig.
 */
package com.draverio.sentinelconfig;

import static com.draverio.sentinelconfig.SensorSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.draverio.sentinelconfig.application.SentinelConfig;
import com.draverio.sentinelconfig.dataModels.AccessPointData;
import com.draverio.sentinelconfig.dataModels.WiboxServerData;
import com.draverio.sentinelconfig.fragments.ConfigurationFragment;
import com.draverio.sentinelconfig.fragments.ConfigurationStepsFragment;
import com.draverio.sentinelconfig.fragments.LteConfigureFragment;
import com.draverio.sentinelconfig.utils.Constants;
import com.dd.processbutton.iml.ActionProcessButton;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The configuration screens, shown as DataFragment shows them, over a BLE connection that carries their commands. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationScreensTest {
    /**
     * One access point record as it reads after SSID= in a scan message; AccessPointData parses
     * it.
     */
    private static final String OFFICE = "office&Channel=6&Security=3&RSSI=-50";

    /**
     * Both are created per test instance, so each test has its own activity and its own link.
     */
    private final MainActivity activity = launch();
    private final BluetoothGatt gatt = connected(activity);

    @Test
    public void wifiFormTakesTheAccessPointAndRefusesWhatIsMissing() {
        View form = form(OFFICE, 0).getView();
        // A listed access point fixes the SSID and security, so both fields are locked. This
        // record's security maps to spinner position 2, which shows the password field only.
        assertEquals("office", ((EditText) form.findViewById(R.id.configure_ssidName)).getText().toString());
        assertFalse(form.findViewById(R.id.configure_ssidName).isEnabled());
        assertEquals(2, ((Spinner) form.findViewById(R.id.configure_securitySpinner)).getSelectedItemPosition());
        assertFalse(form.findViewById(R.id.configure_securitySpinner).isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.configure_textInputPassLayout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.configure_userNameLayout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.configure_ipAddressLayout).getVisibility());
        // Static shows the address fields; choosing DHCP hides them again.
        click(findText(form, "Static"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.configure_dns2Layout).getVisibility());
        click(form.findViewById(R.id.configure_dhcpRadio));
        assertEquals(View.GONE, form.findViewById(R.id.configure_dns2Layout).getVisibility());
        // Spinner choices are saved in SentinelConfig at once, so the next form starts from them,
        // as the checks on the other form show.
        select(form.findViewById(R.id.configure_samolingSpinner), 4);
        select(form.findViewById(R.id.configure_connectionSpinner), 6);
        assertEquals(4, SentinelConfig.getInstance().settingsGet("sampling", -1));

        // The Other row stands for an unlisted network: the name is blank, and both the name and
        // the security are editable.
        View other = form("Other&Channel=1&Security=5&RSSI=-100", 0).getView();
        assertEquals("", ((EditText) other.findViewById(R.id.configure_ssidName)).getText().toString());
        assertTrue(other.findViewById(R.id.configure_ssidName).isEnabled());
        assertTrue(other.findViewById(R.id.configure_securitySpinner).isEnabled());
        assertEquals(View.GONE, other.findViewById(R.id.configure_textInputPassLayout).getVisibility());
        assertEquals(4, ((Spinner) other.findViewById(R.id.configure_samolingSpinner)).getSelectedItemPosition());
        assertEquals(6, ((Spinner) other.findViewById(R.id.configure_connectionSpinner)).getSelectedItemPosition());
        // Security position 3 shows the user name and password; position 1 hides the user name
        // again.
        select(other.findViewById(R.id.configure_securitySpinner), 3);
        assertEquals(View.VISIBLE, other.findViewById(R.id.configure_textInputPassLayout).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.configure_userNameLayout).getVisibility());
        select(other.findViewById(R.id.configure_securitySpinner), 1);
        assertEquals(View.GONE, other.findViewById(R.id.configure_userNameLayout).getVisibility());

        // Validation checks the password length first, then the data server. Either failure keeps
        // the form showing.
        input(other, R.id.configure_textInputPassLayout, "short");
        click(other.findViewById(R.id.configure_configureBtn));
        assertEquals("Password should be at least 8 characters ", ((TextInputLayout) other.findViewById(R.id.configure_textInputPassLayout)).getError());
        input(other, R.id.configure_textInputPassLayout, "longenough");
        click(other.findViewById(R.id.configure_configureBtn));
        assertEquals("Add a server to configure the sentinel to.", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(activity) instanceof ConfigurationStepsFragment);

        // With server 0 set the form sends. The sampling and connection choices saved from the
        // first form, positions 4 and 6, come out as ChangeSampling=1800 and ChangeULP=2.
        SentinelConfig.getInstance().updateSettings("server", 0);
        View ready = form(OFFICE, 0).getView();
        input(ready, R.id.configure_textInputPassLayout, "longenough");
        click(ready.findViewById(R.id.configure_configureBtn));
        assertTrue(written(gatt).startsWith("ChangeSSID=office&ChangeSampling=1800&ChangeULP=2&ChangeChannel=6&ChangeWpa=longenough&"));
        assertTrue(shown(activity) instanceof ConfigurationStepsFragment);
    }

    @Test
    public void wifiFormBuildsItsCommands() {
        SentinelConfig.getInstance().updateSettings("server", 0);
        View eap = form("corp&Channel=11&Security=4&RSSI=-60", 0).getView();
        input(eap, R.id.configure_userNameLayout, "user");
        input(eap, R.id.configure_textInputPassLayout, "pw");
        click(findText(eap, "Static"));
        input(eap, R.id.configure_ipAddressLayout, "10.0.0.5");
        input(eap, R.id.configure_subnetMaskLayout, "255.255.255.0");
        input(eap, R.id.configure_gatewayLayout, "10.0.0.1");
        input(eap, R.id.configure_dns1Layout, "10.0.0.2");
        input(eap, R.id.configure_dns2Layout, "10.0.0.3");
        click(eap.findViewById(R.id.configure_configureBtn));
        // This security type sends the EAP user and password in place of ChangeWpa, and static
        // addressing sends Changedhcp=0 followed by every address field in the order shown.
        assertEquals("ChangeSSID=corp&ChangeSampling=300&ChangeULP=1&ChangeChannel=11&ChangeEapUser=user&ChangeEapPassword=pw"
                + "&Changedhcp=0&Changeipaddress=10.0.0.5&Changesubnet=255.255.255.0&Changegateway=10.0.0.1&Changedns1=10.0.0.2"
                + "&Changedns2=10.0.0.3&Changewiboxaddress=http://server.example/httpdata&CommMode=3&Changemediaconnectivity=0&", written(gatt));

        // A second server in https mode is added and selected as index 1, so the address in the
        // command is built from its mode and host. Sampling 8 and connection 11 give 43200 and 4,
        // and an open network sends no password pair.
        Constants.db.addServer(new WiboxServerData("secure.example", "secure", "https://"));
        SentinelConfig.getInstance().updateSettings("server", 1);
        View open = form("cafe&Channel=1&Security=1&RSSI=-40", 0).getView();
        select(open.findViewById(R.id.configure_samolingSpinner), 8);
        select(open.findViewById(R.id.configure_connectionSpinner), 11);
        click(open.findViewById(R.id.configure_configureBtn));
        assertEquals("ChangeSSID=cafe&ChangeSampling=43200&ChangeULP=4&ChangeChannel=1&Changedhcp=1"
                + "&Changewiboxaddress=https://secure.example/httpdata&CommMode=3&Changemediaconnectivity=0&", written(gatt));

        // With no server selected (-1) and server type 1, the data server label is hidden and the
        // command carries Changeservertype=1 in place of an address. Positions 0 and 0 give
        // sampling 30 and ULP 1.
        SentinelConfig.getInstance().updateSettings("server", -1);
        View iot = form("cafe&Channel=1&Security=1&RSSI=-40", 1).getView();
        assertEquals(View.INVISIBLE, iot.findViewById(R.id.configure_dataServer).getVisibility());
        select(iot.findViewById(R.id.configure_samolingSpinner), 0);
        select(iot.findViewById(R.id.configure_connectionSpinner), 0);
        click(iot.findViewById(R.id.configure_configureBtn));
        assertEquals("ChangeSSID=cafe&ChangeSampling=30&ChangeULP=1&ChangeChannel=1&Changedhcp=1&Changeservertype=1"
                + "&CommMode=3&Changemediaconnectivity=0&", written(gatt));
    }

    @Test
    public void wifiFormManagesDataServers() {
        // The same server management steps run against the WiFi form's own server label.
        manageServers(form(OFFICE, 0).getView(), R.id.configure_dataServer);
    }

    @Test
    public void lteScreenManagesDataServers() {
        // The same steps run against the LTE screen's own server label.
        manageServers(lte().getView(), R.id.lte_addNewServer);
    }

    @Test
    public void serverTestAsksTheServerForItsResponse() throws Exception {
        // Requests are recorded as "METHOD uri". The body is held in a one-element array so the
        // test can change it between clicks.
        List<String> paths = new ArrayList<>();
        String[] body = {"This is the response"};
        // Port 0 asks the system for a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String address = "127.0.0.1:" + server.getAddress().getPort();
        try {
            testServer(form(OFFICE, 0).getView(), R.id.configure_dataServer, address, body);
            testServer(lte().getView(), R.id.lte_addNewServer, address, body);
            // Two Test clicks per screen, and each one is a GET of /httpdata.
            assertEquals(Arrays.asList("GET /httpdata", "GET /httpdata", "GET /httpdata", "GET /httpdata"), paths);
        } finally {
            server.stop(0);
        }
        // After the server has stopped, a Test click cannot connect. The error is cleared first so
        // the wait sees it set again, and the progress falls back to 0.
        ActionProcessButton test = latestDialog().findViewById(R.id.addServer_serverTestBtn);
        test.setError(null);
        click(test);
        waitFor(() -> "Error".equals(String.valueOf(test.getError())));
        assertEquals(0, test.getProgress());
        // Stops the request queue that the Test button used.
        SentinelConfig.getInstance().getRequestQueue().stop();
    }

    /** The add dialog's Test button against the local server: success only with the expected body. */
    private static void testServer(View screen, int dataServerId, String address, String[] body) throws InterruptedException {
        // The expected body sets the Test button's progress to 100; any other body sets it back to
        // 0 with the Test label and an Error mark.
        click(screen.findViewById(dataServerId));
        View dialog = latestDialog().getWindow().getDecorView();
        input(dialog, R.id.addServer_serverName, "local");
        input(dialog, R.id.addServer_serverAddress, address);
        ActionProcessButton test = dialog.findViewById(R.id.addServer_serverTestBtn);
        body[0] = "This is the response";
        click(test);
        waitFor(() -> test.getProgress() == 100);
        body[0] = "Something else";
        click(test);
        waitFor(() -> test.getProgress() == 0);
        assertEquals("Test", test.getText().toString());
        assertEquals("Error", test.getError());
    }

    @Test
    public void lteScreenKeepsItsSettingsAndBuildsItsCommand() {
        // With no data server selected, configure keeps the LTE screen showing.
        click(lte().getView().findViewById(R.id.lte_configureBtn));
        assertTrue(shown(activity) instanceof LteConfigureFragment);
        SentinelConfig.getInstance().updateSettings("server", 0);
        View screen = lte().getView();
        // The operator name and PIN stay locked until operator selection 1 and the PIN checkbox
        // enable them.
        assertFalse(screen.findViewById(R.id.lte_operatorName).isEnabled());
        assertFalse(screen.findViewById(R.id.lte_pinCodeText).isEnabled());
        select(screen.findViewById(R.id.lte_operatorSelection), 1);
        assertTrue(screen.findViewById(R.id.lte_operatorName).isEnabled());
        click(screen.findViewById(R.id.lte_pinCodeRequired));
        assertTrue(screen.findViewById(R.id.lte_pinCodeText).isEnabled());
        int[] spinners = {R.id.lte_ratSelection, R.id.lte_operatorNameFormat, R.id.lte_preRegisteredSelection, R.id.lte_samplingSpinner, R.id.lte_connectionSpinner};
        int[] positions = {1, 2, 1, 3, 4};
        for (int i = 0; i < spinners.length; i++) {
            select(screen.findViewById(spinners[i]), positions[i]);
        }

        // Neither the click with empty fields nor the one with a three-digit PIN leaves the
        // screen.
        click(screen.findViewById(R.id.lte_configureBtn));
        ((EditText) screen.findViewById(R.id.lte_operatorName)).setText("Operator");
        ((EditText) screen.findViewById(R.id.lte_pinCodeText)).setText("123");
        click(screen.findViewById(R.id.lte_configureBtn));
        assertTrue(shown(activity) instanceof LteConfigureFragment);

        ((EditText) screen.findViewById(R.id.lte_pinCodeText)).setText("1234");
        ((EditText) screen.findViewById(R.id.lte_frequencyMask)).setText("80000");
        click(screen.findViewById(R.id.lte_configureBtn));
        // The command starts with "&" and ends with Changemediaconnectivity=1, where the WiFi form
        // sends 0.
        assertEquals("&Changelteoperatorselect=1&Changelterat=1&Changedltemask=80000&Changeltename=Operator&Changeoperatorformat=2"
                + "&Changepinuse=0&Changeltepincode=1234&Changeoperatordefault=1&ChangeSampling=900&ChangeULP=1"
                + "&Changewiboxaddress=http://server.example/httpdata&Changemediaconnectivity=1&", written(gatt));
        assertTrue(shown(activity) instanceof ConfigurationStepsFragment);

        // A new LTE screen starts from the choices saved by the previous one.
        View again = lte().getView();
        assertEquals(1, ((Spinner) again.findViewById(R.id.lte_operatorSelection)).getSelectedItemPosition());
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(positions[i], ((Spinner) again.findViewById(spinners[i])).getSelectedItemPosition());
        }
    }

    /** Adds, selects, edits and deletes data servers through a screen's server label and its dialogs. */
    private void manageServers(View screen, int dataServerId) {
        View dataServer = screen.findViewById(dataServerId);
        // With no server stored, the label offers to add one. Empty fields give both errors, and a
        // malformed address keeps the dialog open.
        assertEquals("Add New Server", text(screen, dataServerId));
        click(dataServer);
        View add = latestDialog().getWindow().getDecorView();
        click(add.findViewById(R.id.addServer_serverAddBtn));
        assertEquals("Server name cannot be empty!", ((TextInputLayout) add.findViewById(R.id.addServer_serverName)).getError());
        assertEquals("Server address cannot be empty", ((TextInputLayout) add.findViewById(R.id.addServer_serverAddress)).getError());
        input(add, R.id.addServer_serverName, "home");
        input(add, R.id.addServer_serverAddress, "not a url");
        click(add.findViewById(R.id.addServer_serverAddBtn));
        assertEquals("address is not valid!", ((TextInputLayout) add.findViewById(R.id.addServer_serverAddress)).getError());
        assertTrue(latestDialog().isShowing());
        // A valid address with mode 1 is stored as https, becomes the selected server (index 1),
        // and its address is shown on the label.
        input(add, R.id.addServer_serverAddress, "data.example:8080");
        select(add.findViewById(R.id.addServer_serverModeSpinner), 1);
        click(add.findViewById(R.id.addServer_serverAddBtn));
        assertFalse(latestDialog().isShowing());
        assertEquals("data.example:8080", text(screen, dataServerId));
        assertEquals(1, SentinelConfig.getInstance().settingsGet("server", -1));
        assertEquals("https://", Constants.db.getAllServers().get(1).getServerMode());

        // The sheet lists both servers plus an Add New Server row. Select switches the label and
        // the setting back to server 0.
        click(dataServer);
        ListView list = find(latestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Add New Server", list.getAdapter().getItem(2));
        choose("lyra");
        press("Select");
        assertEquals("server.example", text(screen, dataServerId));
        assertEquals(0, SentinelConfig.getInstance().settingsGet("server", -1));
        click(dataServer); // a server tapped, then the sheet closed without Select
        choose("home");
        latestDialog().dismiss();
        click(dataServer);
        press("Select");
        // Without Select, the server tapped earlier is discarded and server 0 stays selected.
        assertEquals("server.example", text(screen, dataServerId));

        // Edit opens the add dialog filled in with the stored address and mode; Update saves the
        // change and shows the new address.
        click(dataServer);
        choose("home");
        press("Edit");
        View edit = latestDialog().getWindow().getDecorView();
        assertEquals("data.example:8080", ((TextInputLayout) edit.findViewById(R.id.addServer_serverAddress)).getEditText().getText().toString());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.addServer_serverModeSpinner)).getSelectedItemPosition());
        input(edit, R.id.addServer_serverAddress, "other.example");
        press("Update");
        assertEquals("other.example", text(screen, dataServerId));
        assertEquals("other.example", Constants.db.getAllServers().get(1).getServerAddress());

        // Deleting the first server leaves only the edited one, which stays shown on the label.
        click(dataServer);
        choose("lyra");
        press("Delete");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Constants.db.getAllServers().size());
        assertEquals("other.example", text(screen, dataServerId));
        // Deleting the last server empties the database; the label offers to add one again and the
        // setting becomes -1.
        click(dataServer);
        press("Delete");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Constants.db.getAllServers().isEmpty());
        assertEquals("Add New Server", text(screen, dataServerId));
        assertEquals(-1, SentinelConfig.getInstance().settingsGet("server", 0));
    }

    /** ConfigurationFragment as DataFragment shows it for a picked access point, mode BLE. */
    private Fragment form(String accessPoint, int serverType) {
        // The arguments match what DataFragment passes: the access point record, mode 0 for BLE,
        // and the server type.
        Bundle arguments = new Bundle();
        arguments.putParcelable("AP", new AccessPointData(accessPoint));
        arguments.putInt("mode", 0);
        arguments.putInt("server", serverType);
        ConfigurationFragment form = new ConfigurationFragment();
        form.setArguments(arguments);
        activity.showFragment(form, 7, true);
        // Gives the new screen time to lay out and settle its spinners before the test reads them.
        idleFor(100);
        return form;
    }

    private Fragment lte() {
        LteConfigureFragment lte = new LteConfigureFragment();
        activity.showFragment(lte, 7, true);
        idleFor(100);
        return lte;
    }

    /**
     * Sets the text of the EditText inside the TextInputLayout with that id.
     */
    private static void input(View root, int layoutId, String text) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(text);
    }
}
