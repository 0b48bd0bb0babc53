/*
 * Lets the user expand a list of nearby BLE devices, pick one to connect through BLEService, and
 * see the connection status. onCreateView reads the stored device record and wires the views.
 * onResume binds the service, adds any connected device to the list and registers
 * connectionReceiver, which onPause unregisters. The receiver drives most of the rest: connection
 * extras update the status text and may run checkSavedDevice, and discovery extras rebuild the
 * list and may open pairing. The static BLEService.connecting flag gates scanning, status text and
 * pairing launches throughout.
 */
package kaz.aircleaner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.DeviceListAdapter;
import app.ui.PreferenceUtils;
import app.ui.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows connection status and a collapsible list of nearby BLE devices. Service broadcasts are
 * received between onResume and onPause. A banner appears when the stored device state differs from the state
 * read when the view was created, or from the one that last raised it.
 */
public class BleDeviceListFragment extends Fragment implements View.OnClickListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    ListView deviceList;
    TextView statusText;
    private View devicesListBackground;

    RelativeLayout scheduleChangedPanel;
    TextView scheduleChangedTitle;
    TextView scheduleChangedDesc;

    /**
     * Baseline record decoded from preferences in onCreateView. checkSavedDevice compares the
     * current stored record against it and replaces it whenever a difference is found, so each
     * change raises the banner once.
     */
    byte[] savedDeviceData;

    private enum ListState {
        Collapsed,
        Expanded
    }
    /**
     * Static, so every instance of this fragment shares it. onCreateView resets it to an empty
     * list and each discovery broadcast replaces it. onResume and the discovery path then append
     * the connected device if its address is missing.
     */
    private static ArrayList<BluetoothDevice> devices;

    ImageView expandButton;

    /**
     * Tracks whether the list is shown; toggleDeviceList flips it and starts or stops scanning to
     * match.
     */
    ListState expandState = ListState.Collapsed;

    boolean serviceBound;
    BLEService bleService;
    /**
     * Set true whenever a connection extra arrives and set false when a row is tapped.
     */
    boolean connectionReported;
    private BluetoothDevice selectedDevice;
    /**
     * Starts true and is reset on each disconnect, so checkSavedDevice runs only on the first
     * connected broadcast after creation or after a disconnect.
     */
    private boolean firstConnect = true;

    @Override
    public void onClick(View view) {
        // Only the expand button is handled. Without the BLE feature the click does nothing. With
        // Bluetooth off the system enable prompt opens, and request code 9999 lets
        // onActivityResult expand the list once the user accepts.
        if (view.getId() == R.id.btnShowBLEList) {

            if( hasBleFeature(getContext()))
            {
                if(!isBluetoothEnabled(getContext())){
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent,9999);
                    // Keeps the dim background hidden while the list stays collapsed during the
                    // enable prompt.
                    devicesListBackground.setVisibility(View.GONE);
                }else
                {
                    toggleDeviceList();
                }
            }
        }
    }

    /**
     * Branches on which extra the intent carries, tested in the order connection, discovery,
     * device name, so each intent takes one branch at most. Registered without a Handler, so it
     * runs on the main thread and can touch views directly.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Set Status text of the device
            if(intent.hasExtra("kaz.aircleaner.CONNECTION_EXTRA")){

                boolean connected = intent.getBooleanExtra("kaz.aircleaner.CONNECTION_EXTRA",false);
                connectionReported = true;

                if(connected) {
                    // Writes the status text only while BLEService.connecting is set.
                    updateConnectedStatus();
                    if(firstConnect)
                    {
                        checkSavedDevice();
                        firstConnect = false;
                    }

                    ((HomeActivity)getActivity()).showControls();

                    DeviceListAdapter adapter;

                    // Redraws the current adapter's rows in place. selectedDevice is then cleared
                    // so adapters built later carry no pending selection.
                    adapter = (DeviceListAdapter) deviceList.getAdapter();
                    adapter.notifyDataSetChanged();
                    selectedDevice = null;
                }
                else {
                    // A disconnect re-arms firstConnect and rebuilds the adapter from the current
                    // list and selection.
                    statusText.setText("Not Connected");
                    firstConnect = true;   
                    DeviceListAdapter adapter = new DeviceListAdapter(
                            getActivity(),
                            R.layout.list_item_device,
                            R.id.lblListItemTitle,
                            devices,
                            selectedDevice);
                    deviceList.setAdapter(adapter);

                    System.out.println("Purifier Disconnected - Broadcast recieved");
                }
            } else if (intent.hasExtra("kaz.aircleaner.DISCOVER_EXTRA")) {

                // Discovered new BLE device
                HashMap foundDevices = (HashMap) intent.getSerializableExtra(
                        "kaz.aircleaner.DISCOVER_EXTRA");
                // The map's values become the new list, dropping devices listed before; the keys
                // are not used.
                devices = new ArrayList<BluetoothDevice>(foundDevices.values());

                for(int i = 0; i < devices.size(); i++){
                    BluetoothDevice device = devices.get(i);
                    // Each device that is neither enabled by MAC nor ignored opens the pairing
                    // screen, but only while no connection is flagged. CLEAR_TOP plus SINGLE_TOP
                    // reuse a pairing screen already in the task instead of stacking another one.
                    if (!AirCleanerUtil.isMacAddressEnabled(getActivity(),device) && !AirCleanerUtil.isIgnored(getActivity(),device.getAddress()) && !BLEService.connecting) {
                        Intent pairingActivityIntent = new Intent(getActivity(), PairingActivity.class);
                        pairingActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        pairingActivityIntent.putExtra("kaz.aircleaner.PAIRINGDEVICEMESSAGE", device);
                        startActivity(pairingActivityIntent);
                    }

                }
                // The connected device may be missing from the discovery map, so it is appended
                // unless its address is already listed.
                BluetoothDevice bluetoothDevice = BLEService.getConnectedDevice();

                if(bluetoothDevice != null && !containsAddress(bluetoothDevice.getAddress()))
                {
                    devices.add(bluetoothDevice);
                }


                DeviceListAdapter adapter = new DeviceListAdapter(
                        getActivity(),
                        R.layout.list_item_device,
                        R.id.lblListItemTitle,
                        devices,
                        selectedDevice);
                deviceList.setAdapter(adapter);
            }
            else if (intent.hasExtra("kaz.aircleaner.DEVICE_NAME_EXTRA")) {
                // The name is shown only while connecting. Three model codes are matched ignoring
                // case and mapped to fixed display names; any other name is shown uppercased, e.g.
                // "abc" becomes "ABC".
                if (BLEService.connecting) {
                    if (intent.getStringExtra("kaz.aircleaner.DEVICE_NAME_EXTRA").equalsIgnoreCase("AG6")) {
                        statusText.setText("AirGenius 6");
                    }else if (intent.getStringExtra("kaz.aircleaner.DEVICE_NAME_EXTRA").equalsIgnoreCase("HPA250B")) {
                        statusText.setText("Acme HEPA 250");
                    }else if (intent.getStringExtra("kaz.aircleaner.DEVICE_NAME_EXTRA").equalsIgnoreCase("HPA8350B")) {
                        statusText.setText("Acme HEPA 8350");
                    }  else {
                        statusText.setText(intent.getStringExtra("kaz.aircleaner.DEVICE_NAME_EXTRA").toUpperCase());
                    }

                }
            }
        }
    };

    /**
     * Compares the current stored record with the baseline and shows the banner when they differ.
     * A baseline shorter than 19 bytes skips the check, because the byte loop reads baseline
     * indexes up to 18.
     */
    private void checkSavedDevice() {
        if(savedDeviceData.length < 19)
            return;

        // Check if stored state has changed
        Context context = getActivity();
        SharedPreferences prefs =
                context.getSharedPreferences(
                        getActivity().getPackageName(), Context.MODE_PRIVATE);
        byte[] newDeviceData = Base64.decode(prefs.getString(PrefsHelper.storedStateKey(getActivity()), "").getBytes(), Base64.DEFAULT);

        boolean isAG6 = false;

        // The last-connected marker picks the comparison. For "DeviceAg6" both records are parsed
        // and compared field by field; otherwise raw bytes 6 through 18 are compared. Either way a
        // change makes the new record the baseline.
        if(PreferenceUtils.getString(getContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")!= null && PreferenceUtils.getString(getContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6"))
            isAG6 = true;

        boolean changed = false;

        if(isAG6)
        {
            changed = isSettingsChanged(savedDeviceData, newDeviceData);
            if (changed)
                savedDeviceData = newDeviceData;
        }
        else {
            // Only bytes 6 to 18 are compared, so a difference in bytes 0 to 5 raises no banner.
            // Example: if the baseline holds 0x01 at byte 10 and the new record holds 0x02, the
            // loop stops at i = 10 with changed set true.
            for (int i = 6; i < 19; i++) {
                // The length test keeps a shorter new record from being read past its end; its
                // missing bytes count as unchanged.
                if (newDeviceData.length > i && newDeviceData[i] != savedDeviceData[i]) {
                    changed = true;
                    savedDeviceData = newDeviceData;
                    break;
                }
            }
        }
        if(changed) {
            showScheduleChangedBanner();
        }
    }

    /**
     * BluetoothManager.getAdapter returns null where Bluetooth is not supported, which
     * isBluetoothEnabled checks for.
     */
    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Any exception, such as malformed Base64, is swallowed and leaves savedDeviceData as it was.
     */
    private void loadSavedDeviceData(){
        try {
            SharedPreferences prefs =
                    getActivity().getSharedPreferences(
                            getActivity().getPackageName(), Context.MODE_PRIVATE);
            savedDeviceData = Base64.decode(prefs.getString(PrefsHelper.storedStateKey(getActivity()), "").getBytes(), Base64.DEFAULT);
        }
        catch (Exception ignored){

        }
    }
    /**
     * Linear scan that compares MAC address strings exactly, so separate BluetoothDevice objects
     * for the same hardware count as one entry.
     */
    private boolean containsAddress(String address)
    {
        for ( BluetoothDevice dev : devices ) {
            if (dev.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses both records with IncomingPacket and returns true if any listed field differs: the
     * lock, light and LED flags, the three seven-flag groups, timer and schedule times, some
     * per-day values and the prefilter life step. Fields not listed never count as a change.
     */
    private boolean isSettingsChanged(byte[] savedDeviceData, byte[] newDeviceData) {

        AirCleanerUtil.IncomingPacket saved = new AirCleanerUtil.IncomingPacket( savedDeviceData);
        AirCleanerUtil.IncomingPacket fresh = new AirCleanerUtil.IncomingPacket( newDeviceData);

        if( saved.inChildLockFlag != fresh.inChildLockFlag || saved.inLightFlag != fresh.inLightFlag || saved.inLedFlag != fresh.inLedFlag
                ||saved.inFlag1 != fresh.inFlag1
                ||saved.inFlag2 != fresh.inFlag2
                ||saved.inFlag3 != fresh.inFlag3
                ||saved.inFlag4 != fresh.inFlag4
                ||saved.inFlag5 != fresh.inFlag5
                ||saved.inFlag6 != fresh.inFlag6
                ||saved.inFlag7 != fresh.inFlag7

                ||saved.inWeekdayFlag1 != fresh.inWeekdayFlag1
                ||saved.inWeekdayFlag2 != fresh.inWeekdayFlag2
                ||saved.inWeekdayFlag3 != fresh.inWeekdayFlag3
                ||saved.inWeekdayFlag4 != fresh.inWeekdayFlag4
                ||saved.inWeekdayFlag5 != fresh.inWeekdayFlag5
                ||saved.inWeekdayFlag6 != fresh.inWeekdayFlag6
                ||saved.inWeekdayFlag7 != fresh.inWeekdayFlag7

                || saved.inLockFlag1 != fresh.inLockFlag1
                || saved.inLockFlag2 != fresh.inLockFlag2
                || saved.inLockFlag3 != fresh.inLockFlag3
                || saved.inLockFlag4 != fresh.inLockFlag4
                || saved.inLockFlag5 != fresh.inLockFlag5
                || saved.inLockFlag6 != fresh.inLockFlag6
                || saved.inLockFlag7 != fresh.inLockFlag7

                || saved.inTimerFlag != fresh.inTimerFlag
                ||saved.inScheduleEndHour != fresh.inScheduleEndHour
                ||saved.inScheduleStartHour != fresh.inScheduleStartHour
                ||saved.inScheduleEndMinute != fresh.inScheduleEndMinute
                ||saved.inDay1Start != fresh.inDay1Start
                ||saved.inDay2Start != fresh.inDay2Start
                ||saved.inDay3Start != fresh.inDay3Start
                ||saved.inDay4Start != fresh.inDay4Start
                ||saved.inDay4End != fresh.inDay4End
                ||saved.inDay5Start != fresh.inDay5Start
                ||saved.inDay5End != fresh.inDay5End
                ||saved.inDay6End != fresh.inDay6End
                ||saved.inTimerOnMinute != fresh.inTimerOnMinute
                ||saved.inScheduleStartMinute != fresh.inScheduleStartMinute
                ||saved.inDay1End != fresh.inDay1End
                ||saved.inDay3Enabled != fresh.inDay3Enabled
                ||saved.inDay4Enabled != fresh.inDay4Enabled
                ||saved.preFilterLifeStep != fresh.preFilterLifeStep
                ||saved.inTimerOffHour != fresh.inTimerOffHour
                ||saved.inTimerOffMinute != fresh.inTimerOffMinute
                ||saved.inDay2End != fresh.inDay2End


        ) {
            return true;
        }else{

            return false;
        }
    }

    public static boolean isBluetoothEnabled(Context context) {
        // Short-circuits on a null adapter, so isEnabled is never called on null.
        return getBluetoothAdapter(context) != null && getBluetoothAdapter(context).isEnabled();
    }

    /**
     * Reports only whether the platform declares the BLE feature; it does not check whether
     * Bluetooth is on.
     */
    public static boolean hasBleFeature(Context context) {

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    /**
     * Trims the list before it is shown. With no connected device the list empties; otherwise only
     * entries whose address matches the connected device remain, e.g. A, B, C with B connected
     * leaves B. Iterating a copy lets entries be removed from devices without a
     * ConcurrentModificationException.
     */
    private void refreshDeviceList() {
        ArrayList<BluetoothDevice> removes = new ArrayList<>();

        ArrayList<BluetoothDevice> devCopy = new ArrayList<>(devices);
        for(BluetoothDevice curDev : devCopy){
            if(BLEService.getConnectedDevice() == null || !(curDev.getAddress().equals(BLEService.getConnectedDevice().getAddress())))
                devices.remove(curDev);
        }

        DeviceListAdapter adapter = new DeviceListAdapter(
                getActivity(),
                R.layout.list_item_device,
                R.id.lblListItemTitle,
                devices,
                selectedDevice);
        deviceList.setAdapter(adapter);
    }

    /**
     * Acts only while BLEService.connecting is set and a device is connected. A stored GAP name
     * for the address takes precedence over the advertised name, and both go through the same
     * mapping: three codes get fixed display names and any other name is uppercased.
     */
    private void updateConnectedStatus() {
        if(BLEService.connecting) {
            if (BLEService.getConnectedDevice() != null) {
                if(AirCleanerUtil.hasGapName(getActivity(), BLEService.getConnectedDevice().getAddress())){
                    if (AirCleanerUtil.getGapName(getActivity(), BLEService.getConnectedDevice().getAddress()).equalsIgnoreCase("AG6")) {
                        statusText.setText("AirGenius 6");
                    }else if(AirCleanerUtil.getGapName(getActivity(), BLEService.getConnectedDevice().getAddress()).equalsIgnoreCase("HPA250B")) {
                        statusText.setText("Acme HEPA 250");
                    }else if(AirCleanerUtil.getGapName(getActivity(), BLEService.getConnectedDevice().getAddress()).equalsIgnoreCase("HPA8350B")) {
                        statusText.setText("Acme HEPA 8350");
                    } else {
                        statusText.setText(AirCleanerUtil.getGapName(getActivity(),BLEService.getConnectedDevice().getAddress()).toUpperCase());
                    }
                }
                else {
                    if (BLEService.getConnectedDevice().getName().equalsIgnoreCase("AG6")) {
                        statusText.setText("AirGenius 6");
                    }else if(BLEService.getConnectedDevice().getName().equalsIgnoreCase("HPA250B")) {
                        statusText.setText("Acme HEPA 250");
                    }else if(BLEService.getConnectedDevice().getName().equalsIgnoreCase("HPA8350B")) {
                        statusText.setText("Acme HEPA 8350");
                    }
                    else {
                        statusText.setText(BLEService.getConnectedDevice().getName().toUpperCase());
                    }
                }
            }
        }
    }

    /**
     * Pairs with the registration in onResume. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    public void onPause(){
        super.onPause();
        getActivity().unregisterReceiver(connectionReceiver);

    }

    @Override
    public void onResume()
    {
        // The service is bound here and unbound in onDestroy.
        super.onResume();
        bindDeviceService();
        // Adds the connected device so it appears before any discovery broadcast arrives.
        BluetoothDevice bluetoothDevice = BLEService.getConnectedDevice();
        if(bluetoothDevice != null && !containsAddress(bluetoothDevice.getAddress()))
        {
            devices.add(bluetoothDevice);
        }
        DeviceListAdapter adapter = new DeviceListAdapter(
                getActivity(),
                R.layout.list_item_device,
                R.id.lblListItemTitle,
                devices,
                selectedDevice);
        deviceList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction("kaz.aircleaner.BT_ADAPTER_BROADCAST");
        filter.addAction("kaz.aircleaner.CONNECTION_BROADCAST");
        filter.addAction("kaz.aircleaner.DISCOVER_BROADCAST");
        filter.addAction("kaz.aircleaner.DEVICE_NAME_BROADCAST");
        // From API 33 a runtime-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(connectionReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
        }else{
            getActivity().registerReceiver(connectionReceiver, filter);
        }

        // When returning with a connection already flagged, the status text and controls are
        // restored without waiting for a broadcast.
        if(BLEService.connecting) {
            updateConnectedStatus();
            ((HomeActivity)getActivity()).showControls();
        }
    }
    /**
     * serviceBound is set as soon as bindService is called, not in onServiceConnected, so
     * bleService can still be null right after this returns.
     */
    void bindDeviceService() {
        Intent bindIntent = new Intent(getActivity(), BLEService.class);
        getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * The guard ensures unbindService is only called when a binding was requested; unbinding a
     * connection that is not bound throws IllegalArgumentException.
     */
    void unbindDeviceService() {
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }
    /**
     * bleService is non-null only between onServiceConnected and onServiceDisconnected;
     * toggleDeviceList and row taps call it directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BLEService.LocalBinder binder = (BLEService.LocalBinder) service;
            bleService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            bleService = null;
            Log.w("DeviceActivity", "Service unexpectedly disconnected - unbound state");
        }
    };
    /**
     * Expanding starts a scan only while a connection is flagged, trims the list via
     * refreshDeviceList, then shows the list, the up arrow and the dim background. Collapsing
     * reverses each step and stops the scan under the same condition.
     */
    public void toggleDeviceList(){
        if(this.expandState == ListState.Collapsed){
            if (BLEService.connecting){
                bleService.startScan();
            }
            refreshDeviceList();
            deviceList.setVisibility(View.VISIBLE);
            expandButton.setBackground(getResources().getDrawable(R.drawable.devices_list_up_arrow));
            devicesListBackground.setVisibility(View.VISIBLE);

            expandState = ListState.Expanded;
        }
        else if(this.expandState == ListState.Expanded){
            if (BLEService.connecting){
                bleService.stopScan();
            }
            deviceList.setVisibility(View.GONE);
            expandButton.setBackground(getResources().getDrawable(R.drawable.devices_list_down_arrow));
            expandState = ListState.Collapsed;
            devicesListBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the banner 2000 px to the right over 1200 ms and marks it GONE; fillAfter holds the
     * end position of the animation.
     */
    private final Runnable hideScheduleRunnable = new Runnable() {
        @Override
        public void run() {
            TranslateAnimation mAnimation = new TranslateAnimation(0, 2000, 0, 0);
            mAnimation.setDuration(1200);
            mAnimation.setFillAfter(true);

            // Then apply the animations
            scheduleChangedPanel.startAnimation(mAnimation);
            scheduleChangedPanel.setVisibility(View.GONE);
        }
    };
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private Handler handler = new Handler();
    public void showScheduleChangedBanner(){


        // Cancelling any pending hide first means a second change within the 3000 ms window
        // restarts the timer, so the banner stays up 3 s after the latest change.
        handler.removeCallbacks(hideScheduleRunnable);

        TranslateAnimation animate;
        // Slides in from 1000 px to the left into its resting place over 1200 ms.
        animate = new TranslateAnimation(-1000, 0, 0, 0);
        animate.setDuration(1200);
        animate.setFillAfter(true);
        // Then apply the animations
        scheduleChangedPanel.startAnimation(animate);
        scheduleChangedPanel.setVisibility(View.VISIBLE);

        handler.postDelayed(hideScheduleRunnable, 3000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result is from BT request in OnClick of Toggle Device List button
        if( requestCode == 9999 && resultCode == Activity.RESULT_OK){
            // If the user declines the prompt, the list stays collapsed until the button is tapped
            // again.
            toggleDeviceList();
        }
    }

    /**
     * loadSavedDeviceData runs first so the baseline exists before any connected broadcast.
     * devices is reset here, and because the field is static this discards entries held by any
     * other instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        loadSavedDeviceData();
        View v = inflater.inflate(R.layout.fragment_ble, container, false);

        // The font is loaded from assets once and applied to the status, title and description
        // labels.
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/HoneywellSans-Medium.otf");
        statusText = v.findViewById(R.id.lblStatus);
        statusText.setTypeface(myTypeface);

        scheduleChangedTitle = v.findViewById(R.id.lblScheduleChangedTitle);
        scheduleChangedTitle.setTypeface(myTypeface);
        scheduleChangedDesc = v.findViewById(R.id.lblScheduleChangedDesc);
        scheduleChangedDesc.setTypeface(myTypeface);
        devices = new ArrayList<>();
        deviceList = v.findViewById(R.id.lvAvailableBLEDevices);
        statusText = v.findViewById(R.id.lblStatus);
        expandButton = v.findViewById(R.id.btnShowBLEList);
        deviceList.setVisibility(View.GONE);
        deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        scheduleChangedPanel = v.findViewById(R.id.pnlScheduleChanged);
        expandButton.setOnClickListener(this);
        devicesListBackground = v.findViewById(R.id.devices_list_transparent_bg);
        devicesListBackground.setVisibility(View.GONE);
        // Tapping the row of the device already connected only disconnects it and returns, so a
        // second tap on it acts as a disconnect. Otherwise any existing GATT link is disconnected
        // and the connecting flag is cleared. Enabled devices are then selected and connected
        // through bleService; any other device opens the pairing screen.
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connectionReported = false;
                BluetoothDevice device = devices.get(position);
                BluetoothGatt bluetoothGatt = BLEService.getGatt();

                // The last-paired record is overwritten on every tap, including the
                // disconnect-only path.
                AirCleanerUtil.setLastDevicePaired(getActivity(), "N/A");
                BluetoothDevice currentDevice = bluetoothGatt !=null ? bluetoothGatt.getDevice():null;
                if (currentDevice != null && BLEService.connecting) {
                    // compareTo returning 0 means the two address strings are identical.
                    if (currentDevice.getAddress().compareTo(device.getAddress()) == 0) {
                        BLEService.getGatt().disconnect();
                        return;
                    }
                }

                if(bluetoothGatt != null ) {
                    for (int i = 0; i < devices.size(); i++) {
                        BluetoothDevice device2 = devices.get(position);
                        if (bluetoothGatt.getDevice().getAddress().compareTo(device2.getAddress()) == 0 && BLEService.getGatt() != null) {
                            BLEService.getGatt().disconnect();
                            break;
                        }
                    }
                }

                if(BLEService.getGatt() != null)
                    BLEService.getGatt().disconnect();

                // Cleared before the new attempt, so status updates, scan toggling and pairing
                // launches stay off until the flag is set again.
                BLEService.connecting = false;

                if(AirCleanerUtil.isMacAddressEnabled(getActivity(),device)) {
                    selectedDevice = devices.get(position);

                    DeviceListAdapter adapter = new DeviceListAdapter(
                            getActivity(),
                            R.layout.list_item_device,
                            R.id.lblListItemTitle,
                            devices,
                            selectedDevice);
                    deviceList.setAdapter(adapter);

                    // Connect to the selected device
                    bleService.connectToDevice(devices.get(position));

                }else{
                    // Device not enabled yet, open the pairing screen
                    Intent pairingActivityIntent = new Intent(getActivity(), PairingActivity.class);
                    pairingActivityIntent.putExtra("kaz.aircleaner.PAIRINGDEVICEMESSAGE", device);
                    startActivity(pairingActivityIntent);

                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the binding requested in onResume, guarded by serviceBound.
        unbindDeviceService();
    }
}
