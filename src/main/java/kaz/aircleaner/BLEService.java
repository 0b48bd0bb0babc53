package kaz.aircleaner;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * SKELETON, being written: the app's link to the purifier.
 */
public class BLEService extends Service {
    public static volatile boolean connecting;
    public static boolean notifyEnabled;
    public static Map<String, String> deviceInfo = new HashMap<String, String>();
    private static BluetoothDevice connectedDevice;
    private static BluetoothGatt gatt;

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

    public static BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public static BluetoothGatt getGatt() {
        return gatt;
    }

    public static void setEnabled(boolean enabled) {
    }

    public static void setScanEnabled(boolean enabled) {
    }

    public void startScan() {
    }

    public void stopScan() {
    }

    public void connectToDevice(BluetoothDevice device) {
    }

    public void sendConfig(byte[] frame) {
    }

    public void setDeviceName(String name) {
    }

    public void requestStatus() {
    }

    public int getConnectedModel() {
        return 0;
    }
}
