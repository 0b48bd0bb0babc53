/*
 * Plays a purifier over Robolectric's Bluetooth shadows. advertise enables Bluetooth if needed and
 * feeds a scan result to running scans. The constructor builds the GATT services and hooks each
 * new connection. The Relay wrapped around the app's callback forwards every call, and it turns
 * command and notification-setting writes into changes to the shared status, connection and
 * notifying fields.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in for the purifier device: the air purifier at the far end of the Bluetooth LE link,
 * played over Robolectric's Bluetooth shadows. It is no part of the app.
 *
 * <p>It advertises under its model name ("AG6", "HPA250B", "HPA8350B" or any other) and an
 * address, takes a GATT connection, serves the GAP device name (0x2A00, readable and writable),
 * the Device Information characteristics (0x2A29 manufacturer, 0x2A24 model number, 0x2A25 serial
 * number, 0x2A27 hardware, 0x2A26 firmware, 0x2A28 software version), a status characteristic
 * 0xFFE4 that notifies 20-byte status frames and a command characteristic 0xFFE9 that takes
 * 20-byte command frames. The device information reads "Stand-in Purifiers", the model name,
 * "SN" and the address digits (e.g. "SN001122334455"), "HW 1.0", "FW 2.1", "SW 3.2". A rename
 * changes the GAP name only: the advertised name (BluetoothDevice.getName()) stays the model name.
 *
 * <p>It keeps its own 20-byte status in the layout AirCleanerUtil.IncomingPacket reads: byte 0 is
 * 0xA5, byte 1 bit 0 is power (on at start), all else 0. It sends the status once when
 * notifications are turned on, and answers each command frame with the status, where a command
 * with the power bit (byte 1 bit 0) set toggles power. Replies are posted to the main looper, so
 * run {@code ShadowLooper.idleMainLooper()} after each step.
 *
 * <pre>
 * Purifier p = Purifier.advertise(context, "AG6", "00:11:22:33:44:55");
 * // the app scans, lists p.device(), connects to it ...
 * ShadowLooper.idleMainLooper();
 * p.isConnected();        // true while the app holds a connection
 * p.name();               // the GAP name, as the app last wrote it (starts as the model name)
 * p.status();             // a copy of the current 20-byte status
 * p.lastCommand();        // the last command frame the app wrote, or null
 * p.notifyStatus(frame);  // the purifier changes its state to frame and notifies it
 * </pre>
 *
 * Robolectric starts with the phone's Bluetooth off; advertise turns it on (and sends
 * BluetoothAdapter.ACTION_STATE_CHANGED) when it is off, so a BLEService already running starts
 * scanning. A test of the Bluetooth-off path turns it off after advertise.
 */
public class Purifier {

    private static final UUID GAP_SERVICE = uuid16(0x1800);
    private static final UUID DEVICE_INFO_SERVICE = uuid16(0x180A);
    private static final UUID STATUS_SERVICE = uuid16(0xFFE0);
    private static final UUID COMMAND_SERVICE = uuid16(0xFFE5);
    private static final UUID DEVICE_NAME = uuid16(0x2A00);
    private static final UUID STATUS = uuid16(0xFFE4);
    private static final UUID COMMAND = uuid16(0xFFE9);
    private static final UUID CLIENT_CONFIG = uuid16(0x2902);

    private final BluetoothDevice device;
    private final byte[] status = new byte[20];
    private byte[] lastCommand;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic nameCharacteristic;
    private final BluetoothGattCharacteristic statusCharacteristic;
    private final BluetoothGattCharacteristic commandCharacteristic;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;

    /**
     * Puts a purifier in range: it shows in the app's scans (also in a scan already running) and
     * accepts connections. Turns the phone's Bluetooth on if it is off.
     *
     * @param name the advertised model name, also the starting GAP name
     * @param address the Bluetooth address, e.g. "00:11:22:33:44:55"
     */
    public static Purifier advertise(Context context, String name, String address) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) {
            shadowOf(adapter).setEnabled(true);
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        }
        Purifier purifier = new Purifier(adapter.getRemoteDevice(address), name);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            // The result carries no scan record and a fixed RSSI of -50, so no advertisement data
            // reaches the app, whereas results from a real scan carry the advertised scan record.
            ScanResult result = new ScanResult(purifier.device, null, -50, System.nanoTime());
            shadowOf(scanner).addScanResult(result);
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return purifier;
    }

    private Purifier(BluetoothDevice device, String name) {
        this.device = device;
        shadowOf(device).setName(name);
        status[0] = (byte) 0xA5;
        status[1] = 1;

        BluetoothGattService gap = new BluetoothGattService(GAP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        nameCharacteristic = characteristic(gap, DEVICE_NAME,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                name.getBytes(StandardCharsets.UTF_8));

        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] values = {"Stand-in Purifiers", name, "SN" + device.getAddress().replace(":", ""), "HW 1.0", "FW 2.1", "SW 3.2"};
        int[] ids = {0x2A29, 0x2A24, 0x2A25, 0x2A27, 0x2A26, 0x2A28};
        for (int i = 0; i < ids.length; i++)
            characteristic(info, uuid16(ids[i]), BluetoothGattCharacteristic.PROPERTY_READ,
                    values[i].getBytes(StandardCharsets.UTF_8));

        BluetoothGattService statusService = new BluetoothGattService(STATUS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        statusCharacteristic = characteristic(statusService, STATUS,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, status.clone());
        BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        statusCharacteristic.addDescriptor(clientConfig);

        BluetoothGattService commandService = new BluetoothGattService(COMMAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        commandCharacteristic = characteristic(commandService, COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[20]);

        services.addAll(Arrays.asList(gap, info, statusService, commandService));
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** The GAP device name, as the app last wrote it. */
    public String name() {
        return new String(nameCharacteristic.getValue(), StandardCharsets.UTF_8);
    }

    /** A copy of the current 20-byte status. */
    public byte[] status() {
        return status.clone();
    }

    /** The last command frame the app wrote, or null. */
    public byte[] lastCommand() {
        return lastCommand == null ? null : lastCommand.clone();
    }

    /** True while the app holds a GATT connection to this purifier. */
    public boolean isConnected() {
        return gatt != null;
    }

    /**
     * Sets the purifier's status to frame and notifies it, if the app is connected and has
     * turned notifications on. Runs the app's callback on the calling thread, as a notification.
     */
    public void notifyStatus(byte[] frame) {
        System.arraycopy(frame, 0, status, 0, Math.min(frame.length, status.length));
        if (gatt == null || !notifying)
            return;
        byte[] value = status.clone();
        statusCharacteristic.setValue(value);
        app.onCharacteristicChanged(gatt, statusCharacteristic, value);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services)
            shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(statusCharacteristic);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(appCallback));
        // The connection completes after connectGatt has returned, as on a phone.
        handler.post(() -> {
            gatt = newGatt;
            app = appCallback;
            notifying = false;
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** Answers a command frame: the power bit toggles power; the rest of the status stays. */
    private void onCommand(byte[] frame) {
        lastCommand = frame.clone();
        if (frame.length > 1 && (frame[1] & 1) != 0)
            status[1] ^= 1;
        notifyStatus(status);
    }

    /**
     * Sits between the shadow and the app's callback: it passes every call on and lets the
     * purifier see what the app writes.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Relay(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                notifying = false;
            }
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            target.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicWrite(g, c, status);
            if (c == commandCharacteristic) {
                final byte[] frame = c.getValue().clone();
                handler.post(() -> onCommand(frame));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorWrite(g, d, status);
            if (d.getCharacteristic() == statusCharacteristic && d.getUuid().equals(CLIENT_CONFIG)) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (notifying)
                    handler.post(() -> notifyStatus(status()));
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            target.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorRead(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            target.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            target.onReadRemoteRssi(g, rssi, status);
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
