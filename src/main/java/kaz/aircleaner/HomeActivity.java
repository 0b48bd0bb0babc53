/*
 * Hosts three fragment panels and ties them to the service: it binds BLEService for sendCommand,
 * listens for disconnect reports while resumed, and swaps the controls fragment by model when
 * showControls is called. The controls fragment is first picked in onCreate from the model
 * DeviceState knows, then replaced when a report arrives for a different model. The binding lasts
 * from onCreate to onDestroy and the receiver from onResume to onPause, so a disconnect while
 * paused does not reset the controls here.
 */
package kaz.aircleaner;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.MenuFragment;

/**
 * The home screen: the connection list (BleDeviceListFragment), the controls of the connected
 * model (HomeFragment for AG6, HomeHba250Fragment for the others) and the menu. It starts
 * BLEService, so the connection outlives the screens that only bind it.
 */
public class HomeActivity extends FragmentActivity {

    /**
     * Null until onServiceConnected and again after an unexpected disconnect; sendCommand checks
     * for that.
     */
    BLEService bleService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BLEService.LocalBinder binder = (BLEService.LocalBinder) service;
            bleService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
            Log.w("HomeActivity", "Service unexpectedly disconnected - unbound state");
        }
    };

    /**
     * BleDeviceListFragment handles the connected reports (and calls showControls); this one
     * only clears the controls on a disconnect, when their refresh methods no longer draw.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra reads as false and is treated as a disconnect too.
            if (!intent.getBooleanExtra("kaz.aircleaner.CONNECTION_EXTRA", false)) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.pnlControls);
                if (fragment instanceof HomeFragment)
                    ((HomeFragment) fragment).resetViews();
                else if (fragment instanceof HomeHba250Fragment)
                    ((HomeHba250Fragment) fragment).resetIcons();
            }
        }
    };

    /**
     * Packets are dropped while no purifier is connected.
     */
    public void sendCommand(AirCleanerUtil.OutgoingPacket packet) {
        // connecting says the link is ready and bleService says the binding is up; the packet is
        // built only when it will be sent.
        if (BLEService.connecting && bleService != null) {
            bleService.sendConfig(packet.buildPacket());
        }
    }

    /**
     * Called on every connected report: shows the controls for the current model, or redraws them
     * from the stored state when they are shown already. A new fragment draws itself when its
     * view is created.
     */
    public void showControls() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.pnlControls);
        // Example: AG6 with HomeFragment shown gives a refresh, and AG6 with HomeHba250Fragment
        // shown replaces it with HomeFragment; any other model, or none, uses HomeHba250Fragment.
        if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
            if (fragment instanceof HomeFragment)
                ((HomeFragment) fragment).refreshDisplay();
            else
                showHomeFragment(new HomeFragment());
        } else {
            if (fragment instanceof HomeHba250Fragment)
                ((HomeHba250Fragment) fragment).updateIcons();
            else
                showHomeFragment(new HomeHba250Fragment());
        }
    }

    private void showHomeFragment(Fragment fragment) {
        // commit() schedules the transaction, so the new fragment appears once the fragment
        // manager runs it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.pnlControls, fragment)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate and setContentView, because it
        // must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        FragmentManager fm = getSupportFragmentManager();
        // The menu panel serves as a marker: after a recreation the fragment manager restores all
        // three fragments, and adding them again would stack duplicates.
        if (fm.findFragmentById(R.id.pnlMenu) == null) {
            fm.beginTransaction()
                    .add(R.id.pnlDeviceList, new BleDeviceListFragment())
                    .add(R.id.pnlControls, DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6
                            ? new HomeFragment() : new HomeHba250Fragment())
                    .add(R.id.pnlMenu, new MenuFragment())
                    .commit();
        }

        // Scanning and the alerts service need location permission, which only this screen asks
        // for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        // Started as well as bound, so it keeps running while other screens are shown.
        startService(new Intent(this, BLEService.class));
        // BIND_AUTO_CREATE creates the service if the start has not yet done so.
        bindService(new Intent(this, BLEService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("kaz.aircleaner.CONNECTION_BROADCAST");
        // From API 33 the receiver is registered as not exported, matching the package-scoped
        // broadcasts; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectionReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding does not stop the service, since it was also started.
        unbindService(serviceConnection);
    }
}
