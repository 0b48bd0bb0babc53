/*
 * Scanning, connecting and all GATT traffic run on the main thread: stack callbacks are posted
 * there through handler, and every GATT request passes through one FIFO queue that starts a single
 * operation at a time. After a connect, the queue discovers services, reads the name and the
 * Device Information values, then turns on status notifications, in that order. Connection state
 * lives in static fields so activities can read it without binding, and instance lets the static
 * scan setters reach the running service. Any disconnect resets that state, drops queued
 * operations and resumes scanning.
 */
package kaz.aircleaner;

import android.app.Service;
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import app.ui.DescriptorUuids;
import app.ui.GattUuids;
import app.ui.PreferenceUtils;
import app.ui.PrefsHelper;

/**
 * The app's link to the purifier. It scans while no purifier is connected, connects over GATT,
 * stores every status frame the purifier notifies and sends command frames. Screens learn of it
 * through broadcasts to this package: DISCOVER (the devices found), CONNECTION (true after each
 * stored status frame, false on a disconnect), DEVICE_NAME and DEVICE_INFO.
 */
public class BLEService extends Service {
    /**
     * True while a purifier is connected and its name, and so its model, has been read.
     */
    public static volatile boolean connecting;
    /**
     * Set once the Bluetooth-enable prompt has been shown in this process.
     */
    public static boolean notifyEnabled;
    /**
     * Filled from Device Information reads under the key names of deviceInfoCharacteristics, and
     * cleared on disconnect and in onDestroy; this class writes it only from main-thread code.
     */
    public static Map<String, String> deviceInfo = new HashMap<String, String>();
    /**
     * Set when the link reports connected, before the name is read, so nameReceived can take the
     * device's advertised name and address from it.
     */
    private static BluetoothDevice connectedDevice;
    /**
     * The one current connection; every callback compares its BluetoothGatt with this field and
     * drops the callback when they differ.
     */
    private static BluetoothGatt gatt;
    /**
     * Scanning runs only while both enabled and scanEnabled are true; the two are set by different
     * callers and checked together.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean scanEnabled = true;
    /**
     * Set in onCreate and cleared in onDestroy; while it is null, updateScan returns at once, so
     * the setters only record their flag.
     */
    private static BLEService instance;

    /**
     * Device Information characteristics and the deviceInfo keys they are stored under.
     */
    private static final Map<UUID, String> deviceInfoCharacteristics = new LinkedHashMap<UUID, String>();
    static {
        // A LinkedHashMap keeps this insertion order, so requestDeviceInfo queues the six reads in
        // this order.
        deviceInfoCharacteristics.put(UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb"), "ManufacturerName");
        deviceInfoCharacteristics.put(UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"), "ModelNumber");
        deviceInfoCharacteristics.put(UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb"), "SerialNumber");
        deviceInfoCharacteristics.put(UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb"), "HardwareVersion");
        deviceInfoCharacteristics.put(UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"), "FirmwareVersion");
        deviceInfoCharacteristics.put(UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb"), "SoftwareVersion");
    }

    /**
     * Bound to the main looper, so the operation queue, scanning and foundDevices are changed from
     * that thread by the callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by address, so repeat results for one device replace its entry; nothing here clears
     * it, so devices seen earlier stay in every DISCOVER list.
     */
    private final HashMap<String, BluetoothDevice> foundDevices = new HashMap<String, BluetoothDevice>();
    /**
     * True while scanCallback is registered with the scanner; startScan and stopScan check it so
     * neither runs twice in a row.
     */
    private boolean scanning;

    public class LocalBinder extends Binder {
        BLEService getService() {
            return BLEService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // startScan returns quietly when Bluetooth is off, and adapterReceiver starts it once the
        // adapter turns on.
        startScan();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeat start only resumes scanning while no purifier is ready; START_STICKY asks the
        // system to recreate the service after it is killed.
        if (!connecting)
            startScan();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered before the connection is torn down, so no adapter change can start a scan
        // on a service being destroyed.
        unregisterReceiver(adapterReceiver);
        stopScan();
        if (gatt != null)
            gatt.close();
        gatt = null;
        connectedDevice = null;
        connecting = false;
        deviceInfo.clear();
        instance = null;
    }

    public static BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public static BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * false pauses scanning (for a network fetch); may be called from any thread.
     */
    public static void setEnabled(boolean enabled) {
        BLEService.enabled = enabled;
        updateScan();
    }

    /**
     * false pauses scanning while a web page is shown.
     */
    public static void setScanEnabled(boolean enabled) {
        scanEnabled = enabled;
        updateScan();
    }

    /**
     * Posts to the main thread, so scan state changes there whatever thread called the setter.
     * Example: setEnabled(false) during a fetch stops the scan; setEnabled(true) later restarts it
     * unless connecting is true; with both flags true and a purifier ready, nothing changes.
     */
    private static void updateScan() {
        final BLEService service = instance;
        if (service == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (enabled && scanEnabled && !connecting)
                    service.startScan();
                else if (!enabled || !scanEnabled)
                    service.stopScan();
            }
        });
    }

    //region Scan

    private BluetoothAdapter getAdapter() {
        return ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void startScan() {
        BluetoothAdapter adapter = getAdapter();
        // Each condition alone blocks a start: an active scan, either flag false, or an adapter
        // that is missing or off.
        if (scanning || !enabled || !scanEnabled || adapter == null || !adapter.isEnabled())
            return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null)
            return;
        // The flag is set before the scanner call; the scan has no filters, so every advertising
        // device is reported.
        scanning = true;
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (!scanning)
            return;
        // Cleared first, so results that were already posted are dropped by the check in
        // scanCallback.
        scanning = false;
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null)
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * Every result sends all devices found so far, keyed by address.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!scanning)
                        return;
                    foundDevices.put(result.getDevice().getAddress(), result.getDevice());
                    Intent intent = new Intent("kaz.aircleaner.DISCOVER_BROADCAST");
                    // Each broadcast carries a snapshot with every device found so far, not just
                    // the new one.
                    intent.putExtra("kaz.aircleaner.DISCOVER_EXTRA", new HashMap<String, BluetoothDevice>(foundDevices));
                    broadcast(intent);
                }
            });
        }
    };

    /**
     * Scanning stops with the adapter and starts again when it is turned on.
     */
    private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // On STATE_OFF only the flag is cleared, so the next STATE_ON can start a fresh scan;
            // other states change nothing.
            if (state == BluetoothAdapter.STATE_ON && !connecting)
                startScan();
            else if (state == BluetoothAdapter.STATE_OFF)
                scanning = false;
        }
    };

    //endregion

    //region Connection

    /**
     * Drops any current connection and connects to device; null is ignored.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (device == null)
            return;
        // The old connection is closed before gatt is replaced, so late callbacks from it fail the
        // g != gatt check.
        stopScan();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // connecting stays false until the new purifier's name arrives, and operations queued for
        // the old link are dropped with it.
        connecting = false;
        connectedDevice = null;
        operations.clear();
        operationPending = false;
        // autoConnect false makes a direct connection attempt; the callback below continues the
        // setup.
        gatt = device.connectGatt(this, false, gattCallback);
    }

    /**
     * Clears the connection state after a disconnect, the app's or the purifier's, and scans
     * again.
     */
    private void disconnected() {
        // Called only after a callback matched g with gatt, so gatt is non-null here.
        gatt.close();
        gatt = null;
        connectedDevice = null;
        connecting = false;
        deviceInfo.clear();
        operations.clear();
        operationPending = false;
        Intent intent = new Intent("kaz.aircleaner.CONNECTION_BROADCAST");
        intent.putExtra("kaz.aircleaner.CONNECTION_EXTRA", false);
        broadcast(intent);
        // startScan checks its own conditions, so scanning resumes only if both flags allow it.
        startScan();
    }

    /**
     * Callbacks come on a binder thread; they are handled on the main thread, and only for the
     * current gatt.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A connection that has since been replaced is closed and its event ignored.
                    if (g != gatt) {
                        g.close();
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        connectedDevice = g.getDevice();
                        // Discovery is the first operation; everything queued afterwards waits for
                        // its callback.
                        queue(new GattOperation(GattOperation.DISCOVER, null, null));
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        disconnected();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt)
                        return;
                    // The name comes first: it sets the model the status frames are read with.
                    queueRead(GattUuids.deviceNameCharacteristic);
                    // These reads and the notify are queued while discovery is still the pending
                    // operation, so none starts until operationDone below frees the queue; they
                    // then run in the order queued, and characteristics the purifier lacks are
                    // skipped.
                    requestDeviceInfo();
                    BluetoothGattCharacteristic statusCharacteristic = findCharacteristic(GattUuids.statusCharacteristic);
                    if (statusCharacteristic != null)
                        queue(new GattOperation(GattOperation.NOTIFY, statusCharacteristic, null));
                    operationDone();
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            // The value is taken here, before the post, so the posted code works on the bytes of
            // this callback.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt)
                        return;
                    // A failed read stores nothing but still calls operationDone, so the queue
                    // moves on.
                    if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                        UUID uuid = characteristic.getUuid();
                        if (uuid.equals(GattUuids.deviceNameCharacteristic)) {
                            // The bytes are decoded with the platform's default charset.
                            nameReceived(new String(value));
                        } else if (deviceInfoCharacteristics.containsKey(uuid)) {
                            deviceInfo.put(deviceInfoCharacteristics.get(uuid), new String(value));
                            broadcast(new Intent("kaz.aircleaner.DEVICE_INFO_BROADCAST"));
                        }
                    }
                    operationDone();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt)
                        return;
                    // A successful name write reports the written value as the new name, through
                    // the same path as a read.
                    if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(GattUuids.deviceNameCharacteristic))
                        nameReceived(new String(value));
                    operationDone();
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt)
                        return;
                    operationDone();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Only status frames are handled; the value is cloned so the posted frame keeps the
            // bytes of this notification.
            if (!characteristic.getUuid().equals(GattUuids.statusCharacteristic))
                return;
            final byte[] frame = characteristic.getValue().clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt)
                        return;
                    // Notifications are not queued operations, so they never call operationDone.
                    statusReceived(frame);
                }
            });
        }
    };

    /**
     * Stores the frame, then tells the screens to redraw from it.
     */
    private void statusReceived(byte[] frame) {
        // commit() writes the frame before the broadcast goes out, so a receiver that reads the
        // stored state gets this frame.
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                .putString(PrefsHelper.storedStateKey(this), Base64.encodeToString(frame, Base64.DEFAULT))
                .commit();
        Intent intent = new Intent("kaz.aircleaner.CONNECTION_BROADCAST");
        intent.putExtra("kaz.aircleaner.CONNECTION_EXTRA", true);
        broadcast(intent);
    }

    /**
     * The model follows the advertised model name ("AG6", "HPA250B", "HPA8350B"), which a rename
     * leaves as it is; the GAP name is the one shown and reported.
     */
    private void nameReceived(String name) {
        // The advertised name is used whenever getName returns one, and matching ignores case.
        // Example: advertised "hpa250b" with GAP name "Bedroom" gives NEW_HBA_250; no advertised
        // name and GAP name "Bedroom" gives OLD_HBA_250.
        String modelName = connectedDevice.getName() != null ? connectedDevice.getName() : name;
        DeviceState.DeviceModel model;
        if (modelName.equalsIgnoreCase("AG6"))
            model = DeviceState.DeviceModel.AG6;
        else if (modelName.equalsIgnoreCase("HPA250B"))
            model = DeviceState.DeviceModel.NEW_HBA_250;
        else if (modelName.equalsIgnoreCase("HPA8350B"))
            model = DeviceState.DeviceModel.HBA_350;
        else
            model = DeviceState.DeviceModel.OLD_HBA_250;
        DeviceState.getInstance().setModel(model);

        AirCleanerUtil.putGapName(this, connectedDevice.getAddress(), name);
        // connecting becomes true only here, so commands are sent once the model is set.
        connecting = true;

        // The last model is kept for later launches; the fallback model removes the entry rather
        // than storing a value.
        if (model == DeviceState.DeviceModel.AG6)
            PreferenceUtils.putString(this, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey", "DeviceAg6");
        else if (model == DeviceState.DeviceModel.NEW_HBA_250)
            PreferenceUtils.putString(this, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey", "DeviceHBA250New");
        else if (model == DeviceState.DeviceModel.HBA_350)
            PreferenceUtils.putString(this, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey", "DeviceHBA350");
        else
            PreferenceUtils.remove(this, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey");

        Intent intent = new Intent("kaz.aircleaner.DEVICE_NAME_BROADCAST");
        intent.putExtra("kaz.aircleaner.DEVICE_NAME_EXTRA", name);
        broadcast(intent);
    }

    //endregion

    //region Commands

    /**
     * Writes one command frame; dropped while no purifier is connected.
     */
    public void sendConfig(byte[] frame) {
        // findCharacteristic gives null while gatt is null or before discovery; a queued write
        // waits behind any pending reads.
        BluetoothGattCharacteristic command = findCharacteristic(GattUuids.commandCharacteristic);
        if (command != null)
            queue(new GattOperation(GattOperation.WRITE, command, frame));
    }

    /**
     * Writes the GAP name; once written it is reported as DEVICE_NAME.
     */
    public void setDeviceName(String name) {
        BluetoothGattCharacteristic nameCharacteristic = findCharacteristic(GattUuids.deviceNameCharacteristic);
        if (nameCharacteristic != null)
            queue(new GattOperation(GattOperation.WRITE, nameCharacteristic, name.getBytes()));
    }

    /**
     * Reads the Device Information again; each value read sends DEVICE_INFO.
     */
    public void requestDeviceInfo() {
        for (UUID uuid : deviceInfoCharacteristics.keySet())
            queueRead(uuid);
    }

    /**
     * The connected model's code: 2 for the AG6, whose main filter is cleaned, not replaced; 3 for
     * the HPA8350B, the DeviceState ordinal for the others; -1 while no model is known.
     */
    public int getConnectedModel() {
        DeviceState.DeviceModel model = DeviceState.getInstance().getModel();
        if (model == null)
            return -1;
        // Example: a DeviceModel listed first but not AG6 or HBA_350 returns 0.
        return model == DeviceState.DeviceModel.AG6 ? 2 : model == DeviceState.DeviceModel.HBA_350 ? 3 : model.ordinal();
    }

    //endregion

    //region GATT operation queue

    /**
     * Android runs one GATT operation at a time: each waits for the callback of the one before.
     */
    private static class GattOperation {
        /**
         * The operation kinds that start switches on.
         */
        static final int DISCOVER = 0;
        static final int READ = 1;
        static final int WRITE = 2;
        static final int NOTIFY = 3;

        final int type;
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;

        GattOperation(int type, BluetoothGattCharacteristic characteristic, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /**
     * Polled from the head, so operations run in the order they were queued.
     */
    private final LinkedList<GattOperation> operations = new LinkedList<GattOperation>();
    /**
     * True from a start the stack accepted until that operation's callback calls operationDone.
     */
    private boolean operationPending;

    private void queue(GattOperation operation) {
        operations.add(operation);
        nextOperation();
    }

    private void queueRead(UUID uuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (characteristic != null)
            queue(new GattOperation(GattOperation.READ, characteristic, null));
    }

    private void operationDone() {
        operationPending = false;
        nextOperation();
    }

    /**
     * An operation the stack refuses gets no callback, so the next one starts at once.
     */
    private void nextOperation() {
        // Each refused start leaves operationPending false, so the loop takes the next one.
        // Example: with [read A, notify B] queued and A refused, A is dropped and B starts at
        // once. The loop stops when gatt is null and leaves the queue for disconnected or
        // connectToDevice to clear.
        while (!operationPending && !operations.isEmpty() && gatt != null) {
            operationPending = start(operations.poll());
        }
    }

    private boolean start(GattOperation operation) {
        switch (operation.type) {
            case GattOperation.DISCOVER:
                return gatt.discoverServices();
            case GattOperation.READ:
                return gatt.readCharacteristic(operation.characteristic);
            case GattOperation.WRITE:
                // The value is set on the characteristic just before its write, so queued writes
                // to the same characteristic each send their own bytes.
                operation.characteristic.setValue(operation.value);
                return gatt.writeCharacteristic(operation.characteristic);
            case GattOperation.NOTIFY:
                // Notifications are turned on locally first; the descriptor write makes the
                // purifier send them, and onDescriptorWrite frees the queue.
                gatt.setCharacteristicNotification(operation.characteristic, true);
                BluetoothGattDescriptor descriptor = operation.characteristic.getDescriptor(DescriptorUuids.clientConfigDescriptor);
                // Without the client configuration descriptor there is nothing to write, and the
                // operation counts as refused.
                if (descriptor == null)
                    return false;
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
        }
        // An unknown type counts as refused and is dropped.
        return false;
    }

    /**
     * Looks the characteristic up across all services, as the UUIDs come without service UUIDs.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        if (gatt == null)
            return null;
        // The first service holding the UUID wins; before discovery the service list is empty and
        // null is returned.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null)
                return characteristic;
        }
        return null;
    }

    //endregion

    /**
     * Receivers are registered on a Context, some not exported, so broadcasts go to this package.
     */
    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
