/*
 * Shows the app version, the connection state and the device details held in BLEService's static
 * deviceInfo map. onCreate wires the labels, adds the menu fragment, binds to BLEService and fills
 * the screen once from whatever static state exists. When the service connects, it asks for device
 * info if none has been read. Labels are refreshed again whenever the device-info broadcast
 * arrives, and that receiver is registered only between onResume and onPause. The binding is
 * released in onDestroy.
 */
package kaz.aircleaner;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.MenuFragment;

public class AboutActivity extends FragmentActivity {

    /**
     * Rows for the device details. setDeviceInfoVisible shows or hides all six together, so the
     * manufacturer row follows the same state as the others.
     */
    RelativeLayout modelNumberPanel;
    RelativeLayout serialNumberPanel;
    RelativeLayout hardwareVersionPanel;
    RelativeLayout firmwarePanel;
    RelativeLayout softwareVersionPanel;
    RelativeLayout manufacturerPanel;

    /**
     * Desc/Value label pairs that all share one typeface. updateDeviceInfo writes only the Value
     * labels; the Desc labels keep their layout text.
     */
    TextView appVersionValue;
    TextView appVersionDesc;
    TextView connectionValue;
    TextView connectionDesc;
    TextView manufacturerValue;
    TextView manufacturerDesc;
    TextView modelNumberValue;
    TextView modelNumberDesc;
    TextView serialNumberValue;
    TextView serialNumberDesc;
    TextView hardwareVersionValue;
    TextView hardwareVersionDesc;
    TextView firmwareVersionValue;
    TextView firmwareVersionDesc;
    TextView softwareVersionValue;
    TextView softwareVersionDesc;

    /**
     * bleService is set when the service connects and cleared when it disconnects. bound records
     * that bindService was called, so unbindService is called at most once.
     */
    BLEService bleService;
    boolean bound;

    /**
     * Re-reads every label whenever the device-info action arrives. Any other action that reaches
     * this receiver is ignored.
     */
    private BroadcastReceiver deviceInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("kaz.aircleaner.DEVICE_INFO_BROADCAST")) {
                updateDeviceInfo();
            }
        }
    };

    /**
     * Binding is asynchronous, so this callback runs some time after bindBleService returns.
     */
    private ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BLEService.LocalBinder binder = (BLEService.LocalBinder) service;
            bleService = binder.getService();

            // SoftwareVersion is used as the marker that device info has already been read; when
            // it is absent, a fresh request is made. The labels are not updated here, only by
            // updateDeviceInfo.
            if (BLEService.deviceInfo.get("SoftwareVersion") == null)
                bleService.requestDeviceInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
            Log.w("AboutActivity", "Service unexpectedly disconnected - unbound state");
        }
    };

    /**
     * Must run after setContentView. Before that, findViewById finds nothing and the later
     * setTypeface calls would fail.
     */
    private void bindViews() {
        appVersionDesc = (TextView) findViewById(R.id.lblAppVersionDesc);
        appVersionValue = (TextView) findViewById(R.id.lblAppVersionValue);
        connectionDesc = (TextView) findViewById(R.id.lblConnectionDesc);
        connectionValue = (TextView) findViewById(R.id.lblConnectionValue);
        manufacturerDesc = (TextView) findViewById(R.id.lblManufacturerDesc);
        manufacturerValue = (TextView) findViewById(R.id.lblManufacturerValue);
        modelNumberDesc = (TextView) findViewById(R.id.lblModelNumberDesc);
        modelNumberValue = (TextView) findViewById(R.id.lblModelNumberValue);
        serialNumberDesc = (TextView) findViewById(R.id.lblSerialNumberDesc);
        serialNumberValue = (TextView) findViewById(R.id.lblSerialNumberValue);
        hardwareVersionDesc = (TextView) findViewById(R.id.lblHardwareVersionDesc);
        hardwareVersionValue = (TextView) findViewById(R.id.lblHardwareVersionValue);
        firmwareVersionDesc = (TextView) findViewById(R.id.lblFirmwareVersionDesc);
        firmwareVersionValue = (TextView) findViewById(R.id.lblFirmwareVersionValue);
        softwareVersionDesc = (TextView) findViewById(R.id.lblSoftwareVersionDesc);
        softwareVersionValue = (TextView) findViewById(R.id.lblSoftwareVersionValue);

        RelativeLayout appVersionPanel = (RelativeLayout) findViewById(R.id.pnlAppVersion);
        RelativeLayout connectionPanel = (RelativeLayout) findViewById(R.id.pnlConnection);
        manufacturerPanel = (RelativeLayout) findViewById(R.id.pnlManufacturer);
        modelNumberPanel = (RelativeLayout) findViewById(R.id.pnlModelNumber);
        serialNumberPanel = (RelativeLayout) findViewById(R.id.pnlSerialNumber);
        hardwareVersionPanel = (RelativeLayout) findViewById(R.id.pnlHardwareVersion);
        firmwarePanel = (RelativeLayout) findViewById(R.id.pnlFirmwareVersion);
        softwareVersionPanel = (RelativeLayout) findViewById(R.id.pnlSoftwareVersion);

        // One Typeface is loaded from the assets folder and shared by all sixteen labels, so the
        // file is read only once per call.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/HoneywellSans-Medium.otf");
        appVersionDesc.setTypeface(tf);
        appVersionValue.setTypeface(tf);
        connectionDesc.setTypeface(tf);
        connectionValue.setTypeface(tf);
        manufacturerDesc.setTypeface(tf);
        manufacturerValue.setTypeface(tf);
        modelNumberDesc.setTypeface(tf);
        modelNumberValue.setTypeface(tf);
        serialNumberDesc.setTypeface(tf);
        serialNumberValue.setTypeface(tf);
        hardwareVersionDesc.setTypeface(tf);
        hardwareVersionValue.setTypeface(tf);
        firmwareVersionDesc.setTypeface(tf);
        firmwareVersionValue.setTypeface(tf);
        softwareVersionDesc.setTypeface(tf);
        softwareVersionValue.setTypeface(tf);
    }

    /**
     * Always sets the app version. It then chooses the connected or disconnected layout from the
     * static BLEService.connecting flag, so the result depends on service state rather than on
     * this activity's binding.
     */
    private void updateDeviceInfo() {
        try {
            appVersionValue.setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0)
                            .versionName
            );
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version label keeps its previous text and the
            // connection section is still updated.
            Log.e("PairingActivity", "Version code not defined in the Android Manifest.");
        }

        // When the flag is true, each key present in deviceInfo is trimmed and shown. For example,
        // a value of " 1.02 " is shown as "1.02". A missing key leaves its label unchanged, so it
        // shows the layout default or an older value.
        if(BLEService.connecting) {
            connectionValue.setTextColor(getResources().getColor(R.color.electric_blue));
            connectionValue.setText("Connected");
            setDeviceInfoVisible(true);

            if(BLEService.deviceInfo.get("ManufacturerName") != null)
                manufacturerValue.setText(BLEService.deviceInfo.get("ManufacturerName").trim());
            if(BLEService.deviceInfo.get("ModelNumber") != null)
                modelNumberValue.setText(BLEService.deviceInfo.get("ModelNumber").trim());
            if(BLEService.deviceInfo.get("SerialNumber") != null)
                serialNumberValue.setText(BLEService.deviceInfo.get("SerialNumber").trim());
            if(BLEService.deviceInfo.get("HardwareVersion") != null)
                hardwareVersionValue.setText(BLEService.deviceInfo.get("HardwareVersion").trim());
            if(BLEService.deviceInfo.get("FirmwareVersion") != null)
                firmwareVersionValue.setText(BLEService.deviceInfo.get("FirmwareVersion").trim());
            if(BLEService.deviceInfo.get("SoftwareVersion") != null)
                softwareVersionValue.setText(BLEService.deviceInfo.get("SoftwareVersion").trim());
        }
        else {
            // When not connected, the detail rows are hidden but their label text is left as it
            // is, so earlier values reappear if the rows are shown again.
            connectionValue.setTextColor(getResources().getColor(R.color.red));
            connectionValue.setText("Not Connected");
            setDeviceInfoVisible(false);
        }
    }

    private void setDeviceInfoVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden rows take no space and the remaining rows
        // close up.
        int visibility = visible ? View.VISIBLE : View.GONE;

        manufacturerPanel.setVisibility(visibility);
        modelNumberPanel.setVisibility(visibility);
        serialNumberPanel.setVisibility(visibility);
        hardwareVersionPanel.setVisibility(visibility);
        firmwarePanel.setVisibility(visibility);
        softwareVersionPanel.setVisibility(visibility);
    }

    /**
     * bound becomes true as soon as binding is requested, before onServiceConnected has run, so
     * bleService can still be null at this point.
     */
    void bindBleService() {
        bindService(new Intent(this, BLEService.class), bleServiceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * The guard keeps a second call, or a call made without binding, from reaching unbindService.
     */
    void unbindBleService() {
        if (bound) {
            unbindService(bleServiceConnection);
            bound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Window transitions exist only from API 21. Excluding the status and navigation bar
        // backgrounds keeps those bars from fading with the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition fade = new Fade();
            fade.excludeTarget(android.R.id.statusBarBackground, true);
            fade.excludeTarget(android.R.id.navigationBarBackground, true);

            getWindow().setExitTransition(fade);
            getWindow().setEnterTransition(fade);
        }

        bindViews();

        FragmentManager fm = getSupportFragmentManager();

        // After the activity is recreated, the fragment manager restores the earlier MenuFragment.
        // The check stops a second copy being added on top of it.
        if(fm.findFragmentById(R.id.pnlMenu) == null) {
            MenuFragment mf = new MenuFragment();
            fm.beginTransaction()
                    .add(R.id.pnlMenu, mf)
                    .commit();
        }

        // The labels are filled right after binding from the existing static state. Details
        // fetched because of the connection appear only through the broadcast receiver.
        bindBleService();
        updateDeviceInfo();

        ImageView ivBack = (ImageView)findViewById(R.id.about_back_img);

        ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Passing 0, 0 after finish turns off the closing animation.
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate. Because of the bound guard, this is a no-op if it
        // was already released.
        unbindBleService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item navigates up to the parent activity declared in the manifest. Every other
        // item goes to the default handling.
        switch(item.getItemId()) {
            case android.R.id.home:
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver never fires while the activity
        // is paused.
        unregisterReceiver(deviceInfoReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter();
        f.addAction("kaz.aircleaner.DEVICE_INFO_BROADCAST");

        // From Android 13, a runtime-registered receiver must declare an export flag.
        // RECEIVER_EXPORTED also lets broadcasts from other apps reach this receiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(deviceInfoReceiver, f, Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(deviceInfoReceiver, f);
        }
    }
}
