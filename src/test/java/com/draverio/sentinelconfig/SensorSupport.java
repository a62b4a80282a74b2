/*
 * Drives the app under Robolectric by standing in for both the sensor and the user. On the sensor
 * side, advertisement builds a BLE scan record, advertise hands it to each registered scan
 * callback, connectBle lets the shadow GATT offer the sentinel service, and notify and written
 * carry characteristic traffic in both directions. On the user side, click, select, choose, press
 * and the find helpers work views and the latest dialog, and most of them run the main looper
 * afterwards so posted work is done before the test checks. launch keeps its activity controller
 * in a static field for later lifecycle steps, and recorder turns MyObserver calls into strings.
 */
package com.draverio.sentinelconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draverio.sentinelconfig.interfaces.MyObserver;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The sensor played through Robolectric's Bluetooth shadows, and the screen's controls as a user meets them. */
class SensorSupport {

    /** The launched activity's lifecycle, for a user who leaves the app and comes back, or closes it. */
    static ActivityController<MainActivity> launched;

    /**
     * The adapter is enabled before setup, so the activity sees Bluetooth on from its first start;
     * setup takes it through creation to a resumed, visible state.
     */
    static MainActivity launch() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        return launched.get();
    }

    static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** An advertisement as the sensor sends it: manufacturer 741 with id, firmware 7.1.2, probe and readings. */
    static ScanResult advertisement(BluetoothDevice device, int sensorId, int probeId, int... readings) {
        // 10 header bytes: 2 company id, 4 sensor id, 2 version bytes and 2 probe id, then 2
        // little-endian bytes per reading; three readings need 16 bytes.
        ByteBuffer data = ByteBuffer.allocate(10 + 2 * readings.length).order(ByteOrder.LITTLE_ENDIAN);
        data.putShort((short) 741).putInt(sensorId).put((byte) 1).put((byte) 2).putShort((short) probeId);
        for (int reading : readings) {
            // The cast keeps the low 16 bits, so readings above 32767, such as 33368 or 0xFFFF,
            // are sent as their unsigned 16-bit pattern.
            data.putShort((short) reading);
        }
        byte[] name = "Sentinel".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each AD structure starts with a length byte that counts its type byte plus payload; type
        // 0x09 is the Complete Local Name.
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        // The capacity is exactly the bytes written, since the buffer was sized to fit; 0xFF is
        // the Manufacturer Specific Data type.
        record.write(data.capacity() + 1);
        record.write(0xFF);
        record.write(data.array(), 0, data.capacity());
        // RSSI -60 and timestamp 0.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
    }

    static void advertise(ScanResult result) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Walks a copy, so a callback that stops or starts a scan while handling the result does
        // not change the list being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Runs main-looper work the callbacks posted, such as list updates.
        idle();
    }

    static boolean scanning() {
        // Scanning here means at least one callback is registered with the shadow scanner.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** Taps the BLE Connect button and lets the sensor accept: its service and characteristic are found. */
    static BluetoothGatt connectBle(MainActivity activity, BluetoothDevice device) {
        click(activity.findViewById(R.id.main_configureBle));
        // Takes the first GATT connection made for the device after the tap.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(MainActivity.SENTINEL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(MainActivity.SENTINEL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The standard Client Characteristic Configuration descriptor, which notifications on the
        // characteristic need.
        characteristic.addDescriptor(new BluetoothGattDescriptor(java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is added before the connection is reported, so the discovery that follows
        // the connection finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    /** Connected over BLE to a sensor found by the scan. */
    static BluetoothGatt connected(MainActivity activity) {
        BluetoothDevice device = device("AA:BB:CC:DD:EE:01");
        // The sensor must show up in the scan before the connect button can reach it.
        advertise(advertisement(device, 1234, 314, 27500, 4550));
        return connectBle(activity, device);
    }

    /** One notification of the sensor on its characteristic. */
    static void notify(BluetoothGatt gatt, String message) {
        // Needs connectBle first; before discovery the gatt has no such service.
        BluetoothGattCharacteristic characteristic = gatt.getService(MainActivity.SENTINEL_SERVICE_UUID)
                .getCharacteristic(MainActivity.SENTINEL_CHARACTERISTIC_UUID);
        characteristic.setValue(message.getBytes(StandardCharsets.US_ASCII));
        // Calls the app's own GATT callback as if the sensor had sent the notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    static String written(BluetoothGatt gatt) {
        // The latest bytes the app wrote, decoded as ASCII.
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII);
    }

    static void idle() {
        // Runs only tasks that are already due; idleFor also moves the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks a spinner position as a user does; the spinner reports it once laid out. */
    static void select(View spinner, int position) {
        ((android.widget.Spinner) spinner).setSelection(position);
        // 100 ms lets the posted selection callback run.
        idleFor(100);
    }

    /** Runs the app's clock and its worker threads until the condition holds; 20 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round moves the looper clock 250 ms and sleeps 50 ms of real time, so worker
            // threads can finish and post their results.
            idleFor(250);
            Thread.sleep(50);
        }
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the single-choice list of the latest CFAlertDialog. */
    static void choose(String entry) {
        ListView list = find(latestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with equals, so the adapter's entries must be strings equal to
            // entry.
            if (list.getAdapter().getItem(i).equals(entry)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Lists the adapter in the message, so a wrong entry name is easy to see.
        throw new AssertionError(entry + " not in " + list.getAdapter());
    }

    /** Taps the button with that text in the latest dialog. */
    static void press(String button) {
        click(findText(latestDialog().getWindow().getDecorView(), button));
    }

    static View findText(View view, String text) {
        return find(view, TextView.class, found -> found.getText().toString().equals(text));
    }

    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, found -> true);
    }

    /** The first view of that type in the tree that matches. */
    static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        // Checks the node itself before its children, so the first match in depth-first order
        // wins; gives null when nothing matches.
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows of the access point dialog, laid out as the screen would: SSID and icon of each. */
    static List<String> accessPointRows(Dialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.apSelection_recyclerView);
        // A RecyclerView makes its rows only once it is laid out, here 480 px wide and at most
        // 2000 px tall; rows that would fall below that are not created and do not appear.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The icon's resource id comes from the shadow drawable; its entry name makes the row
            // read as "ssid:iconName".
            int icon = shadowOf(((android.widget.ImageView) row.findViewById(R.id.listitemAPSelection_wifiIcon)).getDrawable()).getCreatedFromResId();
            rows.add(text(row, R.id.listitemAPSelection_ssidName) + ":" + row.getResources().getResourceEntryName(icon));
        }
        return rows;
    }

    static void pickAccessPoint(Dialog dialog, int position) {
        // Lays the list out first so that the child at position exists; position counts laid-out
        // rows.
        accessPointRows(dialog);
        click(((RecyclerView) dialog.findViewById(R.id.apSelection_recyclerView)).getChildAt(position));
    }

    /** An observer that records each call as "method[arguments]". */
    static MyObserver recorder(List<String> calls) {
        // A dynamic proxy answers every MyObserver method with the handler below.
        return (MyObserver) Proxy.newProxyInstance(MyObserver.class.getClassLoader(), new Class<?>[]{MyObserver.class},
                (proxy, method, args) -> {
                    // Object methods are answered directly: equality and hashing go by identity,
                    // and toString gives "recorder", so none of them land in calls.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
                    }
                    // onLocalNameChanged("Sentinel") is recorded as
                    // "onLocalNameChanged[Sentinel]".
                    calls.add(method.getName() + Arrays.toString(args));
                    // Returning null fits methods that return void or an object type.
                    return null;
                });
    }
}
