/*
 * Shows a Bluetooth device taken from the launching intent and lets the user accept or decline it.
 * BLEService is bound in onCreate and unbound in onDestroy, and its field is filled only when the
 * connection callback arrives. Both buttons act on the shared device field. That field is replaced
 * whenever a new intent reaches the open screen, so the buttons always use the device last shown.
 */
package kaz.aircleaner;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

import app.ui.MenuFragment;

/**
 * Asks whether to use a purifier that is not enabled yet, passed in
 * "kaz.aircleaner.PAIRINGDEVICEMESSAGE". Accept enables and connects it and opens RenameActivity;
 * decline puts it on the ignore list.
 */
public class PairingActivity extends FragmentActivity {

    /**
     * Set only by showDevice; both buttons read it.
     */
    BluetoothDevice device;
    TextView deviceLabel;

    /**
     * Null until onServiceConnected runs, and null again after an unexpected disconnect.
     */
    BLEService bleService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BLEService.LocalBinder binder = (BLEService.LocalBinder) service;
            // The cast assumes BLEService returns its LocalBinder from onBind.
            bleService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
            Log.w("PairingActivity", "Service unexpectedly disconnected - unbound state");
        }
    };

    public void btnAccept_Click(View view) {
        // isMacAddressEnabled expects "1" for an enabled address.
        HashMap<String, String> macList = new HashMap<String, String>();
        macList.put(device.getAddress(), "1");
        AirCleanerUtil.saveMacAddressList(this, macList);
        AirCleanerUtil.setLastDevicePaired(this, device.getAddress());
        // The connection goes through the bound service, after the address is stored as enabled
        // and as the last paired device.
        bleService.connectToDevice(device);

        // Without a requestor extra RenameActivity treats this screen as its caller.
        startActivity(new Intent(this, RenameActivity.class));
        // Finishing drops this screen from the back stack, so leaving RenameActivity does not come
        // back here.
        finish();
    }

    public void btnDecline_Click(View view) {
        AirCleanerUtil.addToIgnoreList(this, device.getAddress());
        finish();
    }

    /**
     * Shows the device of the intent; runs again for every new device while this screen is open.
     */
    private void showDevice(Intent intent) {
        device = intent.getParcelableExtra("kaz.aircleaner.PAIRINGDEVICEMESSAGE");
        // Two lines: the device name, then its address; a device with no name shows "null" on the
        // first line.
        deviceLabel.setText(device.getName() + "\n" + device.getAddress());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the FragmentManager restores the menu itself, so a new one is added
        // only when none exists.
        if (fm.findFragmentById(R.id.pnlMenu) == null) {
            fm.beginTransaction()
                    .add(R.id.pnlMenu, new MenuFragment())
                    .commit();
        }

        deviceLabel = (TextView) findViewById(R.id.lblPairingDevice);
        showDevice(getIntent());

        bindService(new Intent(this, BLEService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent returns this device's intent rather than the first one.
        setIntent(intent);
        showDevice(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService call in onCreate.
        unbindService(serviceConnection);
    }
}
