/*
 * Shows how much life the main filter and the pre-filter have left as two animated graphs, and
 * raises overlay alerts when either runs low. The readings come from a Base64 packet kept in the
 * app's SharedPreferences under the key from PrefsHelper.storedStateKey. refreshFilterState
 * decodes that packet into an AirCleanerUtil.IncomingPacket, turns it into percentages, draws them
 * and passes them to showFilterAlerts. The view is filled once in onCreateView when
 * BLEService.connecting is set, and again on each connection broadcast caught between onResume and
 * onPause. BLEService is bound in onResume and unbound in onPause, and the receiver reads the
 * bound service to choose the HEPA recommendation text.
 */
package kaz.aircleaner;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.PreferenceUtils;
import app.ui.PrefsHelper;

public class FilterLifeFragment extends Fragment {

    /**
     * Graphs for main and pre-filter life; set in onCreateView and given a fraction from 0 to 1 by
     * refreshFilterState.
     */
    NptAnimatibleGraph filterGraph;
    NptAnimatibleGraph preFilterGraph;
    /**
     * Recommendation labels, made visible only when the matching filter life falls below 10
     * percent.
     */
    private TextView hepaRecommendation, preRecommendation;
    /**
     * Label naming the main filter, whose text updateFilterLabel picks from the last connected
     * device.
     */
    private TextView hepaLabel;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the
     * asynchronous bind completes, so readers must check it.
     */
    BLEService bleService;
    /**
     * Records that bindBleService has run, so unbindBleService unbinds only once per bind.
     */
    boolean bound;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only reach this fragment between
     * those two calls.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the connection extra are ignored; with it, the filter view is
            // refreshed whether the device connected or disconnected.
            if (intent.hasExtra("kaz.aircleaner.CONNECTION_EXTRA")) {
                refreshFilterState();

                boolean connected = intent.getBooleanExtra("kaz.aircleaner.CONNECTION_EXTRA", false);
                if (connected) {

                    // The broadcast can arrive before onServiceConnected has set bleService, and
                    // in that case the recommendation text is left unchanged.
                    if (bleService == null) return;

                    // Model 2 gets the text CLEAN and every other model gets REPLACE; whether the
                    // label is visible is decided separately in refreshFilterState.
                    if(bleService.getConnectedModel() == 2)
                    {
                        hepaRecommendation.setText("CLEAN");
                    }
                    else
                    {
                        hepaRecommendation.setText("REPLACE");
                    }

                }
            }
        }
    };

    public FilterLifeFragment() {

        //Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_filter_life, container, false);

        // All four views must be found before updateFilterLabel and refreshFilterState run, since
        // both write to them.
        filterGraph = (NptAnimatibleGraph) v.findViewById(R.id.filterGraph);
        preFilterGraph = (NptAnimatibleGraph) v.findViewById(R.id.preFilterGraph);
        hepaRecommendation = (TextView) v.findViewById(R.id.lblHEPARecommendation);
        preRecommendation = (TextView) v.findViewById(R.id.lblPreRecommendation);

        hepaLabel = (TextView)v.findViewById(R.id.lblHEPALabel);

        updateFilterLabel();

        // Stored state is drawn here only when BLEService.connecting is set; otherwise the graphs
        // wait for the next connection broadcast.
        if (BLEService.connecting)
            refreshFilterState();

        return v;
    }


    /**
     * Undoes both registrations made in onResume; the two methods must stay paired, or the receiver and
     * binding outlive the visible fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(connectionReceiver);
        unbindBleService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding starts before the receiver is registered, but onServiceConnected arrives
        // asynchronously, so an early broadcast may still find bleService null.
        bindBleService();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("kaz.aircleaner.CONNECTION_BROADCAST");

        // Context.RECEIVER_EXPORTED needs API 33 (TIRAMISU) and lets the receiver also get
        // broadcasts from other apps; older versions use the two-argument call, which takes no
        // such flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(connectionReceiver, filter, Context.RECEIVER_EXPORTED);

        else
            getActivity().registerReceiver(connectionReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {


            // The cast only works for the LocalBinder that BLEService returns within this process;
            // the service itself is reached through the binder's getService.
            BLEService.LocalBinder binder = (BLEService.LocalBinder) service;
            bleService = binder.getService();




        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes the receiver skip its model check until the service
            // connects again.
            bleService = null;
            Log.w("FilterLifeFragment", "Service unexpectedly disconnected - unbound state");
        }
    };

    void bindBleService() {
        // BIND_AUTO_CREATE starts BLEService if it is not running; the connection result arrives
        // later in serviceConnection.
        getActivity().bindService(new Intent(getActivity(), BLEService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    void unbindBleService() {
        // Guards against unbinding twice, since unbindService throws IllegalArgumentException for
        // a connection that is no longer bound.
        if (bound) {
            getActivity().unbindService(serviceConnection);
            bound = false;
        }
    }

    private void refreshFilterState() {




        // The preferences file is named after the package, the same file and key
        // HomeHba250Fragment.updateIcons reads.
        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        String state = prefs.getString(PrefsHelper.storedStateKey(getActivity()), "");

        AirCleanerUtil.IncomingPacket status = null;
        // Any exception while decoding or parsing the stored state leaves status null, and the
        // method then returns without touching the views.
        try {
            status = new AirCleanerUtil.IncomingPacket(Base64.decode(state.getBytes(), Base64.DEFAULT));
        } catch (Exception e) {
        }

        if (status == null)
            return;

        // Remaining life in percent, reported in steps of ten
        int filterLife = 100-status.filterLifeStep*10;
        // The same conversion applies to the pre-filter: preFilterLifeStep 3 gives 100 - 30 = 70.
        int preFilterLife = 100-status.preFilterLifeStep*10;





        // For example, preFilterLifeStep 8 gives a pre-filter life of 20, the yellow band, and preFilterLifeStep 9
        // gives 10, the red band.
        showFilterAlerts(preFilterLife , filterLife );



        // Progress is the percent as a fraction, so 70 becomes 0.7, and the colour comes from
        // NptAnimatibleGraph.colorForLevel for that same percent.
        filterGraph.setProgressColor(filterLife / 100f, NptAnimatibleGraph.colorForLevel(filterLife), true);

        // Life moves in steps of ten, so the label appears only at 0 or lower: step 9 gives 10 and
        // keeps it hidden, step 10 gives 0 and shows it.
        if (filterLife < 10) {
            hepaRecommendation.setVisibility(View.VISIBLE);
        } else {
            hepaRecommendation.setVisibility(View.INVISIBLE);
        }

        preFilterGraph.setProgressColor(preFilterLife / 100f, NptAnimatibleGraph.colorForLevel(preFilterLife), true);

        // Same rule for the pre-filter recommendation label.
        if (preFilterLife < 10) {
            preRecommendation.setVisibility(View.VISIBLE);
        } else {
            preRecommendation.setVisibility(View.INVISIBLE);
        }
    }


    // Shows the red alert at 10% or below and the yellow one up to 20%;
    // above 20% the stored alert flags are cleared again.
    private void showFilterAlerts(int preFilterLife , int mainFilterLife ){

        // Nothing is shown or cleared while DeviceState reports active, so the stored alert flags
        // keep their values until a later call.
        if(DeviceState.getInstance().isActive())
            return;

        // The device type is the string under LastDeviceConnectedKey; only DeviceAg6, ignoring
        // case, takes the AG6 branch, and a missing value takes the other one.
        if(preFilterLife<=10)
        {
            if(PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey")!=null
                    && PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
                // An alert starts only when its flag is absent or equals true, ignoring case; any
                // other stored value suppresses it until the above-20 branch removes the flag.
                if(PreferenceUtils.getString(getContext(),"FilterAlertPrefName","ShowFilterLIfeRedAG6Red") == null || PreferenceUtils.getString(getContext(),"FilterAlertPrefName","ShowFilterLIfeRedAG6Red").equalsIgnoreCase("true")) {
                    Intent alertIntent = new Intent(getActivity(), FilterLIfeOverlayAlert.class);
                    alertIntent.putExtra("FilterTypeAlert", "FilterAlertRedAg6Pre");
                    // If FilterLIfeOverlayAlert is already in the task, these flags close the
                    // activities above it and hand this intent to that instance instead of
                    // creating a new one; the other alerts here start without them.
                    alertIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(alertIntent);
                }
            }
            else{
                if(PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","ShowFilterLIfeRed250PreRed") == null || PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","ShowFilterLIfeRed250PreRed").equalsIgnoreCase("true"))
                {
                    Intent alertIntent = new Intent(getActivity(), FilterLIfeOverlayAlert.class);
                    alertIntent.putExtra("FilterTypeAlert", "FilterAlertRed250Pre");

                    startActivity(alertIntent);
                }
            }

        }

        else if(preFilterLife>20)
        {
            if(PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey")!=null
                    && PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
                PreferenceUtils.remove(getContext(),"FilterAlertPrefName","FilterAlertKeyAG6Yellow");
                PreferenceUtils.remove(getContext(),"FilterAlertPrefName","ShowFilterLIfeRedAG6Red");

            }else{
                PreferenceUtils.remove(getContext(),"FilterAlertPrefName","FilterAlertKey250PreYellow");
                PreferenceUtils.remove(getContext(),"FilterAlertPrefName","ShowFilterLIfeRed250PreRed");
            }


        }
        else
        {

            // Between 11 and 20 percent inclusive, the yellow alert for the device type follows
            // the same flag rule as the red one; preFilterLife 20 lands here.
            if(PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey")!=null
                    && PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
                if(PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","FilterAlertKeyAG6Yellow") == null || PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","FilterAlertKeyAG6Yellow").equalsIgnoreCase("true")){

                    Intent alertIntent = new Intent(getActivity(), FilterLIfeOverlayAlert.class);
                    alertIntent.putExtra("FilterTypeAlert", "FilterAlertYellowAG6Pre");
                    startActivity(alertIntent);
                }
            }
            else{
                if(PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","FilterAlertKey250PreYellow") == null || PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","FilterAlertKey250PreYellow").equalsIgnoreCase("true")){
                    Intent alertIntent = new Intent(getActivity(), FilterLIfeOverlayAlert.class);
                    alertIntent.putExtra("FilterTypeAlert", "FilterAlertYellow250Pre");
                    startActivity(alertIntent);
                }

            }



        }



        // Main filter alerts apply only when a device is stored and it is not DeviceAg6; with no
        // stored device this block is skipped, while the pre-filter part above still ran its
        // non-AG6 branch.
        if(PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey")!=null
                && !PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6"))
        {

            // Same bands as the pre-filter: 10 or below is red, above 20 clears both main flags,
            // 11 to 20 is yellow; filterLifeStep 9 gives 10 and starts the red alert.
            if(mainFilterLife<=10)
            {
                if(PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","ShowFilterLIfeRed250MainRed") == null || PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","ShowFilterLIfeRed250MainRed").equalsIgnoreCase("true")) {
                    Intent alertIntent = new Intent(getActivity(), FilterLIfeOverlayAlert.class);
                    alertIntent.putExtra("FilterTypeAlert", "FilterAlertRed250Main");
                    startActivity(alertIntent);
                }

            }

            else if(mainFilterLife>20)
            {
                PreferenceUtils.remove(getContext(),"FilterAlertPrefName","FilterAlertKey250MainYellow");
                PreferenceUtils.remove(getContext(),"FilterAlertPrefName","ShowFilterLIfeRed250MainRed");
            }
            else
            {

                if(PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","FilterAlertKey250MainYellow") == null || PreferenceUtils.getString(getActivity(),"FilterAlertPrefName","FilterAlertKey250MainYellow").equalsIgnoreCase("true")) {

                    Intent alertIntent = new Intent(getActivity(), FilterLIfeOverlayAlert.class);
                    alertIntent.putExtra("FilterTypeAlert", "FilterAlertYellow250Main");
                    startActivity(alertIntent);
                }

            }



        }






    }

    /**
     * Needs hepaLabel, so it may only run after onCreateView has found that view; the null check
     * comes first so equalsIgnoreCase never runs on a missing value.
     */
    public  void updateFilterLabel(){
        if(PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey")!=null
                && PreferenceUtils.getString(getContext(),"LastDeviceConnectedPrefName","LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
            hepaLabel.setText(getResources().getString(R.string.filter_label_AG6));
        }else{
            hepaLabel.setText(getResources().getString(R.string.filter_label_HEPA));
        }


    }

}
