/*
 * Lets the user rename the connected air cleaner through a bound BLE service, then returns to the
 * home screen. onResume binds the service and registers a receiver for connection and device-name
 * broadcasts; onPause unregisters it and onDestroy unbinds. Submit sends the trimmed name, shows a
 * progress dialog and sets renamePending. The rename is then settled either by a device-name
 * broadcast or by a 9000 ms fallback that restarts home and reconnects. originalName holds the
 * name currently shown and is shared by the prefill, the receiver and Submit, so an unchanged name
 * is not sent again.
 */
package kaz.aircleaner;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ui.PreferenceUtils;

/**
 * The same layout serves two callers, told apart by the requestor extra read in onCreate.
 */
public class RenameActivity extends FragmentActivity {

    /**
     * Only the ordinal travels, as the int extra read in onCreate, and PairingActivity is the
     * default when the extra is absent, so reordering these constants changes which caller gets
     * which layout.
     */
    public enum RenameRequestor
    {
        PairingActivity,
        DevicesActivity
    }

    TextView titleLabel;
    TextView instructionsLabel;
    /**
     * Holds a RenameRequestor ordinal; DevicesActivity gets the back arrow and the RENAME title,
     * and any other value shows the instructions instead.
     */
    int requestor;
    EditText deviceNameField;
    ProgressDialog renameDialog;
    /**
     * True from Submit until the name broadcast or the 9000 ms fallback handles the result; while
     * it is true, a disconnect broadcast does not send the user home.
     */
    boolean renamePending = false;
    /**
     * Submit treats text equal to this as no change; it starts empty, so any non-blank text counts
     * as a change until a name has been filled in.
     */
    String originalName = "";
    /**
     * Created on the main thread, so the delayed fallback runs on the UI thread; onDestroy clears
     * its queue.
     */
    Handler handler = new Handler();
    private ImageView filterImage;

    //region Bluetooth Service Connection

    BLEService bleService;
    /**
     * Guards unbindService, which throws IllegalArgumentException for a connection that is not
     * bound.
     */
    boolean serviceBound;

    /**
     * BIND_AUTO_CREATE starts the service if needed; bleService stays null until
     * onServiceConnected runs later, asynchronously.
     */
    void bindBleService()
    {
        Intent bleServiceIntent = new Intent(this, BLEService.class);
        bindService(bleServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    void unbindBleService()
    {
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * The binder is cast to BLEService.LocalBinder to reach the service object directly;
     * onServiceDisconnected clears bleService but leaves serviceBound set, since the binding
     * itself remains.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            BLEService.LocalBinder binder = (BLEService.LocalBinder) service;
            bleService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            bleService = null;
            Log.w("HomeActivity", "Service unexpectedly disconnected - unbound state");
        }
    };

    //endregion

    public void btnSubmit_Click(View view)
    {
        // The rename proceeds only for text that is non-empty once trimmed and differs from
        // originalName. The comparison uses the untrimmed text, but the value sent is trimmed.
        if (deviceNameField.getText().toString().trim().length() > 0
         && ! deviceNameField.getText().toString().equals(originalName)) {
            // The dialog is indeterminate and stays up until the receiver or the fallback below
            // dismisses it.
            this.renameDialog = ProgressDialog.show(this, "Renaming Device", "Your device is being renamed. Please wait");
            this.renameDialog.setIndeterminate(true);
            this.renameDialog.show();
            // Set before the request goes out, so a name broadcast that answers it is taken as the
            // end of the rename.
            renamePending = true;
            this.bleService.setDeviceName(this.deviceNameField.getText().toString().trim());
            // Fallback for when no name broadcast clears renamePending within 9000 ms: it
            // dismisses the dialog, starts HomeActivity in a fresh task that clears the old one,
            // and asks the service to reconnect to the device it reports as connected.
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    if (RenameActivity.this.renamePending ) {
                        RenameActivity.this.renameDialog.dismiss();
                        Intent intent = new Intent(RenameActivity.this, HomeActivity.class);
                        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        RenameActivity.this.startActivity(intent);
                        RenameActivity.this.bleService.connectToDevice(BLEService.getConnectedDevice());
                    }
                }
            }, 9000);
        }
        else
        {
            // Simply return to HomeActivity if no device name change or name removal.
            Intent returnHomeIntent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP reuses a HomeActivity already in the stack and closes the screens above
            // it; finish removes this screen as well.
            returnHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(returnHomeIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Defaults to PairingActivity's ordinal, so a launch without the extra shows the pairing
        // layout.
        requestor = getIntent().getIntExtra("kaz.aircleaner.RENAMEREQUESTOR", RenameRequestor.PairingActivity.ordinal());

        if (requestor != RenameRequestor.DevicesActivity.ordinal())
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_rename);

        ImageView backImage = (ImageView)findViewById(R.id.rename_back_img);

        // One asset font is shared by the title, instructions, field and button.
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/HoneywellSans-Medium.otf");
        titleLabel          = (TextView)findViewById(R.id.lblTitle);
        titleLabel.setTypeface(font);
        instructionsLabel    = (TextView)findViewById(R.id.lblRenamingInstructions);
        instructionsLabel.setTypeface(font);
        deviceNameField     = (EditText)findViewById(R.id.txtDeviceName);
        deviceNameField.setTypeface(font);


        RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.lblTitleLl);

        final Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
        btnSubmit.setTypeface(font);

        // INVISIBLE keeps the instructions' space in the layout for the RENAME variant, while GONE
        // removes the back arrow's space in the pairing variant.
        if (requestor == RenameRequestor.DevicesActivity.ordinal() ) {
            backImage.setVisibility(View.VISIBLE);
            titleLabel.setText("RENAME");
            instructionsLabel.setVisibility(View.INVISIBLE);
        }
        else {
            instructionsLabel.setVisibility(View.VISIBLE);
            backImage.setVisibility(View.GONE);
        }

        // This prefills the field only while a connection is in progress, after a 1000 ms delay.
        // originalName keeps the text the field is prefilled with (a known model shows its display
        // name), so Submit without an edit renames nothing.
        if (BLEService.connecting) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // hasGapName is checked first, so getGapName is only read for a device that
                    // has a stored name.
                    if (AirCleanerUtil.hasGapName(RenameActivity.this, BLEService.getConnectedDevice().getAddress())) {
                        if (AirCleanerUtil.getGapName(RenameActivity.this, BLEService.getConnectedDevice().getAddress()).equalsIgnoreCase("AG6"))
                            RenameActivity.this.deviceNameField.setText("AirGenius 6");
                        else if (AirCleanerUtil.getGapName(RenameActivity.this, BLEService.getConnectedDevice().getAddress()).equalsIgnoreCase("HPA250B"))
                            RenameActivity.this.deviceNameField.setText("HEPA 250");
                        else if (AirCleanerUtil.getGapName(RenameActivity.this, BLEService.getConnectedDevice().getAddress()).equalsIgnoreCase("HPA8350B"))
                            RenameActivity.this.deviceNameField.setText("HEPA 8350");
                        else
                            RenameActivity.this.deviceNameField.setText(AirCleanerUtil.getGapName(RenameActivity.this, BLEService.getConnectedDevice().getAddress()));
                        originalName = RenameActivity.this.deviceNameField.getText().toString();
                    }
                }
            }, 1000);
        }


        // When there is text entered on the device name edit text, activate the button.
        deviceNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Only emptiness is tested, so a name of spaces enables the button; Submit then
                // trims it to nothing and just returns home.
                if (charSequence.length() > 0) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setAlpha(1.0f);
                    deviceNameField.setBackground(getResources().getDrawable(R.drawable.name_device_et_blue_bg));
                }
                else {
                    btnSubmit.setEnabled(false);
                    btnSubmit.setAlpha(0.5f);
                    deviceNameField.setBackground(getResources().getDrawable(R.drawable.name_device_et_white_bg));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Back image closes the screen.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        filterImage = (ImageView) findViewById(R.id.rename_filter_image);
        // A missing or unrecognised value falls back to the second image; the receiver below
        // writes this preference when a known model code arrives.
        if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6"))
            filterImage.setImageResource(R.drawable.new_device_ag6);
        else
            filterImage.setImageResource(R.drawable.new_device_hpa_250);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rename, menu);
        return true;
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The 9000 ms rename fallback must not run on a closed screen.
        handler.removeCallbacksAndMessages(null);
        // Does nothing if the service was never bound.
        unbindBleService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home item opens DevicesActivity rather than finishing this screen.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, DevicesActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so the receiver only runs while the screen is
        // in the foreground.
        unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding on resume means bleService can still be null for a moment after the screen
        // appears.
        bindBleService();

        IntentFilter filter = new IntentFilter();
        filter.addAction("kaz.aircleaner.CONNECTION_BROADCAST");
        filter.addAction("kaz.aircleaner.DEVICE_NAME_BROADCAST");
        // Android 13 (TIRAMISU) added the flag argument; RECEIVER_NOT_EXPORTED limits the receiver
        // to broadcasts sent from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(connectionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
            registerReceiver(connectionReceiver, filter);
    }

    //region BroadcastReceiver

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The two broadcast kinds are told apart by which extra they carry, with the
            // connection extra checked first.
            if (intent.hasExtra("kaz.aircleaner.CONNECTION_EXTRA"))
            {
                boolean isConnected = intent.getBooleanExtra("kaz.aircleaner.CONNECTION_EXTRA", false);
                // A connect event is ignored; a disconnect returns home only when no rename is
                // pending, since the rename fallback reconnects by itself.
                if (isConnected)
                    return;
                if  (! renamePending) {
                    Intent homeIntent = new Intent(RenameActivity.this, HomeActivity.class);
                    RenameActivity.this.startActivity(homeIntent);
                }
            }
            else if (intent.hasExtra("kaz.aircleaner.DEVICE_NAME_EXTRA"))
            {
                // Known model codes are shown under display names and recorded as the last device
                // type, which onCreate reads to choose the image. Any other name is shown as
                // received. originalName follows the text shown.
                if (intent.getStringExtra("kaz.aircleaner.DEVICE_NAME_EXTRA").equalsIgnoreCase("AG6"))
                {
                    deviceNameField.setText("AirGenius 6");
                    PreferenceUtils.putString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey", "DeviceAg6");
                }
                else if (intent.getStringExtra("kaz.aircleaner.DEVICE_NAME_EXTRA").equalsIgnoreCase("HPA250B"))
                {
                    deviceNameField.setText("HEPA 250");
                    PreferenceUtils.putString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey", "DeviceHBA250New");
                }
                else if (intent.getStringExtra("kaz.aircleaner.DEVICE_NAME_EXTRA").equalsIgnoreCase("HPA8350B"))
                {
                    deviceNameField.setText("HEPA 8350");
                    PreferenceUtils.putString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey", "DeviceHBA350");
                } else
                    deviceNameField.setText(intent.getStringExtra("kaz.aircleaner.DEVICE_NAME_EXTRA"));
                originalName = deviceNameField.getText().toString();
                // With no rename pending, a name broadcast only refreshes the field and
                // originalName.
                if (!renamePending)
                    return;
                // Clearing the flag first stops the 9000 ms fallback from dismissing and
                // navigating a second time.
                renamePending = false;
                RenameActivity.this.renameDialog.dismiss();
                Intent homeIntent = new Intent(RenameActivity.this, HomeActivity.class);
                RenameActivity.this.startActivity(homeIntent);
            }
        }
    };

    //endregion
}
