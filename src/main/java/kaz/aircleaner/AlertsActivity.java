/*
 * Shows pollen and air-quality levels for one location as four animated graphs with category
 * labels, and lets the user pick that location either from GPS or from a typed postal code that is
 * saved in preferences. The screen reads its data from static getters on AlertsService and
 * repaints in two places: from the last stored values in onResume, and again whenever the service
 * sends an update broadcast to the receiver registered there. The activity binds AlertsService in
 * onCreate and passes it the saved location choice once the binding connects. The receiver is
 * registered in onResume and unregistered in onPause, so updates only reach the screen while it is
 * in the foreground. When BLEService.connecting is set, the activity also binds BLEService and
 * sends a configuration packet to it after each update.
 */
package kaz.aircleaner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kaz.aircleaner.AirCleanerUtil.IncomingPacket;
import kaz.aircleaner.AirCleanerUtil.OutgoingPacket;
import kaz.aircleaner.utils.CustomTypefaceSpan;

import app.ui.PrefsHelper;
import app.ui.MenuFragment;

/**
 * Registers itself as the AlertsService status listener once bound, so setAvailable is called back
 * to switch the location icon.
 */
public class AlertsActivity extends FragmentActivity implements AlertsService.StatusListener {
    
    ImageView locationImage;
    
    SwipeRefreshLayout swipeContainer;
    TextView locationInfoLabel;
    TextView lastUpdateLabel;
    
    NptAnimatibleGraph overallGraph;
    NptAnimatibleGraph treeGraph;
    NptAnimatibleGraph ragweedGraph;
    NptAnimatibleGraph grassGraph;
    
    TextView overallLevelLabel;
    TextView treeLevelLabel;
    TextView ragweedLevelLabel;
    TextView grassLevelLabel;
    EditText zipCodeField;
    Button locationButton;
    /**
     * Set to true as soon as bindService is requested, before the connection arrives, so
     * alertsService can still be null while this flag is true; callers therefore check both.
     */
    boolean serviceBound = false;
    AlertsService alertsService;
    /**
     * Lets unbindBleService skip unbinding when no bind was requested, because unbinding a
     * connection that is not bound throws.
     */
    boolean bleBound;
    BLEService bleService;
    private AlertDialog locationErrorDialog;
    /**
     * Passed to startActivityForResult for the system location settings screen, and matched in
     * onActivityResult to refresh the location once the user returns.
     */
    private int locationSettingsRequestCode = 2323;

    /**
     * Maps a level to the graph's fill color; levels 4 and 5 share one color, 0 has its own, and
     * any value outside 0 to 5 falls to the default. Callers pair this with a fill fraction of
     * level / 5, so level 3 fills 0.6 of the graph in rgb(241, 100, 30).
     */
    private int colorForLevel(int level) {

        switch (level) {
            case 1:
                return Color.rgb(115, 170, 49);
            case 2:
                return Color.rgb(255, 190, 35);
            case 3:
                return Color.rgb(241, 100, 30);
            case 4:
            case 5:
                return Color.rgb(235, 42, 33);
            case 0:
                return Color.rgb(85, 85, 85);
            default:
                return Color.rgb(208, 255, 87);
        }

    }

    /**
     * postInvalidate queues a redraw from any thread, and it is called before the new progress
     * values are set on the graphs.
     */
    private void invalidateGraphs() {

        this.overallGraph.postInvalidate();
        this.treeGraph.postInvalidate();
        this.ragweedGraph.postInvalidate();
        this.grassGraph.postInvalidate();

    }

    /**
     * The highlighted background needs both conditions: the GPS provider is on and the user has
     * chosen to use their location. If either is false, the other background is shown. Both the Go
     * button and the location-button listener call this after they change the saved preference.
     */
    private void updateLocationButton(){
        final LocationManager manager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );

        if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && PrefsHelper.loadUseLocation(AlertsActivity.this)) {
            locationButton.setBackground(getResources().getDrawable(R.drawable.blue_bg_white_border));
        }
        else{
            locationButton.setBackground(getResources().getDrawable(R.drawable.do_not_connect_btn_bg));
        }
    }

    /**
     * Handles two actions from AlertsService. An update refills every field from the service's
     * static values, and a bad-location broadcast shows the error dialog. In both cases it stops
     * the swipe-refresh spinner.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals( "kaz.aircleaner.ACCUWEATHER_UPDATE_BROADCAST" )) {
                zipCodeField.setText( AlertsService.getPostalCode() );

                locationInfoLabel.setText(
                        "POLLEN CONDITIONS: " + AlertsService.getLocalizedName() + ", " +
                                AlertsService.getAdministrativeAreaId() + "\n"
                );

                // Dashes in the last-updated text are shown as slashes, for example "a-b" becomes
                // "a/b".
                if (AlertsService.getLastUpdated() != null) {
                    String date = AlertsService.getLastUpdated().replace( "-", "/" );
                    if (date != null) {
                        lastUpdateLabel.setText( "Updated " + date );
                    }
                }

                invalidateGraphs();

                // Each graph's fill is its level over 5, so with the maximum level of 5 the graph
                // is full.
                overallGraph.setProgressColor(
                        (float) AlertsService.getAirQualityValue() / 5.0f,
                        colorForLevel( AlertsService.getAirQualityValue() ), true
                );
                treeGraph.setProgressColor( (float) AlertsService.getTreeValue() / 5.0f,
                        colorForLevel( AlertsService.getTreeValue() ), true
                );
                ragweedGraph.setProgressColor(
                        (float) AlertsService.getRagweedValue() / 5.0f,
                        colorForLevel( AlertsService.getRagweedValue() ), true
                );
                grassGraph.setProgressColor(
                        (float) AlertsService.getGrassValue() / 5.0f,
                        colorForLevel( AlertsService.getGrassValue() ), true
                );

                updateLevelLabels();

                if (swipeContainer.isRefreshing()) {
                    swipeContainer.setRefreshing( false );
                }
                
                // While a BLE connection is in progress, it builds a fresh outgoing config packet
                // and decodes the stored device state, which is kept Base64-encoded in the
                // package's private preferences under a per-context key. The packet is sent only
                // if the BLE binding has already delivered a service.
                if(BLEService.connecting){
                    OutgoingPacket outgoingPacket = new OutgoingPacket( getBaseContext() );
                    SharedPreferences prefs =
                            getSharedPreferences( getPackageName(), Context.MODE_PRIVATE );
                    String encodedbytes = prefs.getString( PrefsHelper.storedStateKey( getBaseContext() ), "" );
                    new IncomingPacket( Base64.decode( encodedbytes.getBytes(), Base64.DEFAULT ) );
                    if(bleService != null)
                        bleService.sendConfig( outgoingPacket.buildPacket() );
                }
            } else if (intent.getAction()
                    .equals( "kaz.aircleaner.BAD_LOCATION_BROADCAST" )) {

                showLocationError();

                if (swipeContainer.isRefreshing()) {
                    swipeContainer.setRefreshing( false );
                }

            }
        }
    };

    /**
     * bleService stays null until the binding completes, and it is cleared again on an unexpected
     * disconnect, so every use of it is guarded.
     */
    private ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            BLEService.LocalBinder localBinder = (BLEService.LocalBinder) iBinder;

            bleService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;

            Log.w("HomeActivity", "Service unexpectedly disconnected - unbound state");

        }
    };
    /**
     * On connect, the activity registers itself as the status listener before asking for data. If
     * the user chose GPS, or no postal code has been saved yet, it asks the service to refresh
     * from the device location; otherwise it sends the saved code. For example, with GPS off in
     * preferences and an empty saved code, it still takes the refreshLocation path.
     */
    private ServiceConnection alertsConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            AlertsService.LocalBinder localBinder = (AlertsService.LocalBinder) iBinder;

            alertsService = localBinder.getService();

            alertsService.setStatusListener(AlertsActivity.this);
            if (PrefsHelper.loadUseLocation(AlertsActivity.this) || PrefsHelper.loadZipcode(AlertsActivity.this).length() == 0) {
                alertsService.refreshLocation();
            } else {
                alertsService.setPostalCode(PrefsHelper.loadZipcode(AlertsActivity.this));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            alertsService = null;

            Log.w("DeviceActivity", "Service unexpectedly disconnected - unbound state");

        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The matching unbind happens in
     * onDestroy, so the binding lasts for the whole activity lifetime.
     */
    void bindAlertsService() {
        Intent AlertsIntent = new Intent( this, AlertsService.class );

        bindService( AlertsIntent, alertsConnection, Context.BIND_AUTO_CREATE );

        serviceBound = true;
    }

    void bindBleService() {
        Intent bleServiceIntent = new Intent( this, BLEService.class );

        bindService( bleServiceIntent, bleConnection, Context.BIND_AUTO_CREATE );

        bleBound = true;
    }

    /**
     * The flag guards against a second unbind, which would throw IllegalArgumentException.
     */
    void unbindAlertsService() {
        if (serviceBound) {
            unbindService( alertsConnection );
            serviceBound = false;
        }
    }

    void unbindBleService() {
        if (bleBound) {
            unbindService( bleConnection );
            bleBound = false;
        }
    }

    /**
     * The category text comes straight from the service's static getters, so it shows whatever was
     * last stored even before any update arrives.
     */
    private void updateLevelLabels() {
        overallLevelLabel.setText( AlertsService.getAirQualityCategory() );
        treeLevelLabel.setText( AlertsService.getTreeCategory() );
        ragweedLevelLabel.setText( AlertsService.getRagweedCategory() );
        grassLevelLabel.setText( AlertsService.getGrassCategory() );
    }

    /**
     * At most one error dialog is shown. The field is cleared by OK or a cancel, so repeated
     * bad-location broadcasts do not stack dialogs.
     */
    private void showLocationError() {
        if (this.locationErrorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder( AlertsActivity.this );
            builder.setTitle( "Location Error" );
            builder.setMessage( "The location you've entered is not valid. Please try a " +
                    "different zip." );

            builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    locationErrorDialog = null;
                }
            } );
            builder.setOnCancelListener( new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    locationErrorDialog = null;
                }
            } );

            this.locationErrorDialog = builder.create();
            this.locationErrorDialog.show();
        }
    }

    public void btnUseLocation_Click(View view) {

    }

    /**
     * Does nothing until the bind has been requested. A non-empty code turns off GPS mode and is
     * saved before it is sent, so the service's connect callback and later refreshes reuse it. An
     * empty field leaves the preferences unchanged and only tidies the keyboard and focus.
     */
    public void btnGo_Click(View view) {
        if (!serviceBound) {
            Log.e( "AlertsActivity", "Alerts Activity not bound" );
            return;
        }
        if (!TextUtils.isEmpty( zipCodeField.getText().toString() )) {
            PrefsHelper.saveUseLocation( this, false );
            PrefsHelper.saveZipcode( this, zipCodeField.getText().toString() );
            // Can be null when the bind has been requested but has not connected yet; the saved
            // code is then applied by the connection callback instead.
            if (alertsService != null)
                alertsService.setPostalCode( zipCodeField.getText().toString() );
        }
        updateLocationButton();
        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( zipCodeField.getWindowToken(), 0 );
        zipCodeField.clearFocus();
    }

    /**
     * The no-animation flag opens the settings screen without a transition.
     */
    public void btnAllergenAlertPreferences_Click(View view) {

        Intent intent = new Intent( AlertsActivity.this, AllergySettingsActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        intent.putExtra( "AlllergenKey", 4323 );
        startActivity( intent );
    }

    /**
     * Status callback from AlertsService. It picks the active or the disabled location icon, and
     * it also re-evaluates the location button, since the GPS state may have changed.
     */
    @Override
    public void setAvailable(boolean available) {

        updateLocationButton();
            
        this.locationImage.setImageResource( available ? R.drawable.current_location : R.drawable.allergen_location_disabled_gray_icon );
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        if(requestCode == locationSettingsRequestCode){
            updateLocationButton();
            if (alertsService != null)
                alertsService.refreshLocation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_alerts );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition( null );
        }
        locationImage = (ImageView) findViewById( R.id.location_img );
        swipeContainer =(SwipeRefreshLayout) findViewById( R.id.pnlSwipeContainer );
        locationInfoLabel = (TextView) findViewById( R.id.lblLocationInfo );
        lastUpdateLabel = (TextView) findViewById( R.id.lblLastUpdate );
        overallLevelLabel = (TextView) findViewById( R.id.lblOverallLevel );
        treeLevelLabel = (TextView) findViewById( R.id.lblTreeLevel );
        ragweedLevelLabel = (TextView) findViewById( R.id.lblRagweedLevel );
        grassLevelLabel = (TextView) findViewById( R.id.lblGrassLevel );
        zipCodeField = (EditText) findViewById( R.id.txtZipCode );
        // Only the hint text changes for a Canadian locale; the entered value is handled the same
        // way in every case.
        if (this.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase(
                java.util.Locale.CANADA.getCountry() )) {
            zipCodeField.setHint( "Enter Postal Code" );
        }
        overallGraph = (NptAnimatibleGraph) findViewById( R.id.OverallGraph );
        treeGraph = (NptAnimatibleGraph) findViewById( R.id.TreeGraph );
        ragweedGraph = (NptAnimatibleGraph) findViewById( R.id.RagweedGraph );
        grassGraph = (NptAnimatibleGraph) findViewById( R.id.GrassGraph );
        
        overallGraph.setBackgroundColor( Color.DKGRAY );
        treeGraph.setBackgroundColor( Color.DKGRAY );
        ragweedGraph.setBackgroundColor( Color.DKGRAY );
        grassGraph.setBackgroundColor( Color.DKGRAY );

        Typeface medFont = Typeface.createFromAsset( getAssets(), "fonts/HoneywellSans-Medium.otf" );
        TextView lblTitle = (TextView) findViewById( R.id.lblTitle );
        final LocationManager manager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );
        Button btnGo = (Button) findViewById( R.id.btnGo );
        locationButton = (Button) findViewById( R.id.btnUseLocation );

        // Turning GPS mode on is only possible while the GPS provider is enabled.
        locationButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing happens while GPS is off. The setting is saved first, so the check below
                // depends only on the service having connected.
                if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER )){
                    PrefsHelper.saveUseLocation( getBaseContext(), true);
                    updateLocationButton();
                    if (alertsService != null && PrefsHelper.loadUseLocation( getBaseContext() )) {
                        alertsService.refreshLocation();
                    }
            }
            }
        } );

        TextView lblAccuweather = (TextView) findViewById( R.id.lblAccuweather );

        zipCodeField.setTypeface( medFont );
        btnGo.setTypeface( medFont );
        Button btnAllergenAlertPreferences = (Button) findViewById( R.id.btnAllergenAlertPreferences );
        btnAllergenAlertPreferences.setTypeface( medFont );

        // Switches the field's background between the focused and unfocused styles. Clearing
        // focus, whether from the Enter key or the Go button, restores the white one.
        zipCodeField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    zipCodeField.setBackground( getResources().getDrawable( R.drawable.name_device_et_blue_bg ) );
                } else {
                    zipCodeField.setBackground( getResources().getDrawable( R.drawable.name_device_et_white_bg ) );
                }
            }
        } );

        // Enter only hides the keyboard and drops focus; it does not submit the code. Returning
        // false lets the event continue to the default handling.
        zipCodeField.setOnKeyListener( new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( zipCodeField.getWindowToken(), 0 );
                    zipCodeField.clearFocus();
                    return false;
                }
                return false;
            }
        } );

        String poweredBy = getResources().getString( R.string.accuweather_powered_by );
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/HoneywellSans-Medium.otf" );
        Typeface font2 = Typeface.createFromAsset( getAssets(), "fonts/HoneywellSans-Extrabold.otf" );
        CustomTypefaceSpan fontSpan = new CustomTypefaceSpan( "", font );
        CustomTypefaceSpan fontSpan2 = new CustomTypefaceSpan( "", font2 );
        SpannableStringBuilder poweredBySpans =
                new SpannableStringBuilder( getResources().getString( R.string.accuweather_powered_by ) );
        // The first span covers indices 0 to 23 and the second starts at index 25, so index 24
        // gets neither font. setSpan throws if the string resource is shorter than 25 characters.
        poweredBySpans.setSpan( fontSpan, 0, 24, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
        poweredBySpans.setSpan( fontSpan2, 25, poweredBy.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE );
        lblAccuweather.setText( poweredBySpans );

        TextView lblOverall = (TextView) findViewById( R.id.lblOverall );
        TextView lblTree = (TextView) findViewById( R.id.lblTree );
        TextView lblRagweed = (TextView) findViewById( R.id.lblRagweed );
        TextView lblGrass = (TextView) findViewById( R.id.lblGrass );
        
        // The menu fragment is added only when none exists in the container, so after a
        // configuration change the restored fragment is reused and not duplicated.
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment pnlFragment = fm.findFragmentById( R.id.pnlMenu );
        
        if(pnlFragment == null) {
            pnlFragment = new MenuFragment();
            fm.beginTransaction().add( R.id.pnlMenu, pnlFragment ).commit();
        }
        // When GPS is off, it asks once whether to open the location settings. The flag defaults
        // to true, Cancel stores false, and after that the prompt no longer appears; choosing
        // "Change setting" leaves the flag set.
        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
            this.locationImage.setImageResource( R.drawable.allergen_location_disabled_gray_icon );
            SharedPreferences prefs = this.getSharedPreferences(
                    getPackageName(), Context.MODE_PRIVATE );
            if (prefs.getBoolean( PrefsHelper.locationMessageKey( this ),true )) {
                final AlertDialog.Builder builder = new AlertDialog.Builder( this );

                builder.setMessage( "Location services are disabled. Would you like to enable?" );
                builder.setPositiveButton( "Change setting", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        startActivityForResult(intent, locationSettingsRequestCode);
                    }
                });
                builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = getSharedPreferences( getPackageName(), MODE_PRIVATE );
                        prefs.edit().putBoolean( PrefsHelper.locationMessageKey(
                                AlertsActivity.this), false ).commit() ;
                    }
                } );
                builder.show();
            }     
        }else{
            this.locationButton.setBackground( getResources().getDrawable(R.drawable.do_not_connect_btn_bg) );
            this.locationImage.setImageResource( R.drawable.current_location ) ;
        } 
        // Runs after both branches, so the button background always ends up matching the current
        // GPS state and the saved preference.
        updateLocationButton();

        bindAlertsService();

        // Fills the labels from whatever the service last stored, before the binding completes.
        this.updateLevelLabels();
        
        // A pull either refreshes from GPS or resends the code currently in the field, which may
        // differ from the saved one. Both are skipped while the service is unbound. The timer
        // stops the spinner after 5 seconds; its one-second ticks do nothing, and the receiver may
        // stop the spinner earlier.
        this.swipeContainer.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if(PrefsHelper.loadUseLocation( AlertsActivity.this)) {
                    if(alertsService != null) {
                        alertsService.refreshLocation();
                    }
                } else {
                    if(alertsService != null) {
                        alertsService.setPostalCode( zipCodeField.getText().toString() );
                    }
                }
                
                // Stops the refresh indicator after a while if no update arrives
                new CountDownTimer(5000, 1000) {
                    public void onTick(long millisUntilFinished) { }
                    public void onFinish() {
                        if(swipeContainer != null && swipeContainer.isRefreshing()) {
                            swipeContainer.setRefreshing(false);
                        }
                    }
                }.start();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate( R.menu.alerts, menu );
        return true;
    }

    /**
     * Unbinding here pairs with the bind in onCreate; the flags make both calls safe even when a
     * service was never bound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.unbindAlertsService();
        this.unbindBleService();
    }

    /**
     * Pairs with the registration in onResume; unregistering a receiver that is not registered
     * throws.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver( updateReceiver );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the saved code, so any unsaved text typed in the field is replaced when the
        // screen returns.
        this.zipCodeField.setText( PrefsHelper.loadZipcode( this ));

        String loc = AlertsService.getLocalizedName();
        String areaId = AlertsService.getAdministrativeAreaId();

        // The location line is set only once both parts are known; otherwise the existing text
        // stays.
        if (loc != null && areaId != null) {
            locationInfoLabel.setText( "POLLEN CONDITIONS: " + loc + ", " + areaId + "\n" );
        }

        if (AlertsService.getLastUpdated() != null) {
            String date = AlertsService.getLastUpdated().replace( "-", "/" );
            if (date != null) {
                lastUpdateLabel.setText( "Updated " + date );
            }
        }

        // Repeats the receiver's refresh from stored values, so the graphs are current even if an
        // update arrived while the receiver was unregistered.
        invalidateGraphs();

        this.overallGraph.setProgressColor( (float) AlertsService.getAirQualityValue() / 5.0f,
                colorForLevel( AlertsService.getAirQualityValue() ), true
        );
        this.treeGraph.setProgressColor( (float) AlertsService.getTreeValue() / 5.0f,
                colorForLevel( AlertsService.getTreeValue() ), true
        );
        this.ragweedGraph.setProgressColor(
                (float) AlertsService.getRagweedValue() / 5.0f,
                colorForLevel( AlertsService.getRagweedValue() ), true
        );
        this.grassGraph.setProgressColor( (float) AlertsService.getGrassValue() / 5.0f,
                colorForLevel( AlertsService.getGrassValue() ), true
        );
        
        updateLevelLabels();

        IntentFilter filter = new IntentFilter();
        filter.addAction( "kaz.aircleaner.ACCUWEATHER_UPDATE_BROADCAST" );
        filter.addAction( "kaz.aircleaner.BAD_LOCATION_BROADCAST" );

        // Android 13 adds the overload that takes receiver flags, here keeping out other apps'
        // broadcasts. Older versions use the plain one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver( updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver( updateReceiver, filter );
        }
        // The BLE service is bound only while a connection is in progress, so the update receiver
        // has a target for sendConfig.
        if(BLEService.connecting) {
            bindBleService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the exit transition when the screen stops, on versions that support window
        // transitions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               getWindow().setExitTransition( null );
        }
        
    }
}
