/*
 * Builds the five-tab bottom bar. onCreateView inflates the menu layout, finds the tab panels,
 * colours the hosting activity's tab blue and the others black, and makes this fragment the click
 * listener for each panel. Fragment arguments let the allergy settings screen choose the alerts or
 * more tab, and let a web page choose the filters tab. onClick opens the tapped tab's activity,
 * and every tab but schedule also closes the current activity without animation. A broadcast
 * receiver is registered in onResume and unregistered in onPause, so those two must stay paired.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import kaz.aircleaner.AboutActivity;
import kaz.aircleaner.AlertsActivity;
import kaz.aircleaner.AllergySettingsActivity;
import kaz.aircleaner.DevicesActivity;
import kaz.aircleaner.FiltersActivity;
import kaz.aircleaner.HomeActivity;
import kaz.aircleaner.MoreActivity;
import kaz.aircleaner.PairingActivity;
import kaz.aircleaner.ProximitySensorSettingsActivity;
import kaz.aircleaner.PurchaseActivity;
import kaz.aircleaner.R;
import kaz.aircleaner.RenameActivity;
import kaz.aircleaner.ScheduleActivity;
import kaz.aircleaner.ScheduleSettingsActivity;
import kaz.aircleaner.WebActivity;

/**
 * This is the bottom menu. It highlights the tab that matches the class of getActivity() and switches
 * activities on tap.
 */
public class MenuFragment extends Fragment implements View.OnClickListener{

    /**
     * The panels are kept in fields because onCreateView colours them and makes each a click
     * target. They are reassigned each time the view is created.
     */
    RelativeLayout homeLayout;
    RelativeLayout buyFiltersLayout;
    RelativeLayout allergenAlertsLayout;
    RelativeLayout scheduleLayout;
    RelativeLayout moreLayout;
    /**
     * This starts empty but can be set to null from getArguments() below. The TextUtils.isEmpty check
     * tolerates that.
     */
    String webDescription = "";
    @Override
    public void onCreate(Bundle params) {
        super.onCreate(params);
    }

    /**
     * Each matching branch sets all five panels, so the result does not depend on the layout's
     * colours. The exceptions are activities that match no branch and the allergy settings screen
     * with a zero choice, which keep the layout colours.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This stays 0 when getArguments() is null. For AllergySettingsActivity, 0 leaves every tab at its
        // layout colour.
        int allergenChoice = 0;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_menu, container, false);

        homeLayout = v.findViewById(R.id.pnlHome);
        buyFiltersLayout = v.findViewById(R.id.pnlBuyFilters);
        allergenAlertsLayout = v.findViewById(R.id.pnlAllergenAlerts);
        scheduleLayout = v.findViewById(R.id.pnlSchedule);
        moreLayout = v.findViewById(R.id.pnlMore);

        if(getArguments() != null){
            // getInt yields 0 when the key is absent, the same result as having no arguments.
            allergenChoice = getArguments().getInt("AlllergenKey");
            webDescription = getArguments().getString("WebActivityDescription");
        }

        // The branches are tried in order and the first match wins, so an activity type that
        // appears in two branches takes the earlier one.
        if(getActivity() instanceof HomeActivity || getActivity() instanceof PairingActivity || getActivity() instanceof RenameActivity){
            homeLayout.setBackgroundColor(getResources().getColor(R.color.new_blue_background));
            buyFiltersLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            allergenAlertsLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            scheduleLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            moreLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
        }else if(getActivity() instanceof AlertsActivity ||  getActivity() instanceof AllergySettingsActivity){
            if(getActivity() instanceof AllergySettingsActivity){
                if(allergenChoice != 0){
                    // 4323 highlights the alerts tab, any other choice the more tab
                    if(allergenChoice == 4323){
                        allergenAlertsLayout.setBackgroundColor(getResources().getColor(R.color.new_blue_background));
                        buyFiltersLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                        scheduleLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                        moreLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                        homeLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                    }else{
                        moreLayout.setBackgroundColor(getResources().getColor(R.color.new_blue_background));
                        homeLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                        buyFiltersLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                        allergenAlertsLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                        scheduleLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                    }
                }
            }else{
                allergenAlertsLayout.setBackgroundColor(getResources().getColor(R.color.new_blue_background));
                buyFiltersLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                scheduleLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                moreLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
                homeLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            }
        }else if(getActivity() instanceof FiltersActivity || (getActivity() instanceof PurchaseActivity || (getActivity() instanceof WebActivity && (!TextUtils.isEmpty(webDescription) && webDescription.equalsIgnoreCase("Purchase Filters"))))){
            buyFiltersLayout.setBackgroundColor(getResources().getColor(R.color.new_blue_background));
            homeLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            allergenAlertsLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            scheduleLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            homeLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            moreLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
        }else if(getActivity() instanceof ScheduleActivity || getActivity() instanceof ScheduleSettingsActivity){
            scheduleLayout.setBackgroundColor(getResources().getColor(R.color.new_blue_background));
            homeLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            buyFiltersLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            allergenAlertsLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            homeLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            moreLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
        }else if(getActivity() instanceof MoreActivity || getActivity() instanceof ProximitySensorSettingsActivity || getActivity() instanceof AboutActivity || getActivity() instanceof WebActivity || getActivity() instanceof DevicesActivity){
            moreLayout.setBackgroundColor(getResources().getColor(R.color.new_blue_background));
            homeLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            buyFiltersLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            allergenAlertsLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));
            scheduleLayout.setBackgroundColor(getResources().getColor(R.color.header_black_color));

        }

        ImageView homeImageView = v.findViewById(R.id.btnHome);
        ImageView buyFiltersImageView = v.findViewById(R.id.btnBuyFilters);
        ImageView allergenAlertsImageView = v.findViewById(R.id.btnAllergenAlerts);
        ImageView scheduleImageView = v.findViewById(R.id.btnSchedule);
        ImageView moreImageView = v.findViewById(R.id.btnMore);

        // All five panels share this fragment as their listener, and onClick tells them apart by
        // view id.
        homeLayout.setOnClickListener(this);

        buyFiltersLayout.setOnClickListener(this);

        allergenAlertsLayout.setOnClickListener(this);

        scheduleLayout.setOnClickListener(this);

        moreLayout.setOnClickListener(this);

        return v;
    }

    /**
     * The receiver is kept in a field so that onPause unregisters the same object that onResume
     * registered.
     */
    private BroadcastReceiver badBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("kaz.aircleaner.BAD_BLUETOOTH_EXTRA")){
                intent.getIntExtra("kaz.aircleaner.BAD_BLUETOOTH_EXTRA", 0);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();


        // This must follow a matching registration in onResume, or unregisterReceiver throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(badBluetoothReceiver);
    }

    /**
     * Registering on each resume pairs with the unregister in onPause, so the receiver is active
     * only between those two calls.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();

        filter.addAction("kaz.aircleaner.BAD_BLUETOOTH_BROADCAST");

        // The flags argument with RECEIVER_EXPORTED is passed only from API 33, where that
        // constant exists. Older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(badBluetoothReceiver, filter, Context.RECEIVER_EXPORTED);
        }else{
            getActivity().registerReceiver(badBluetoothReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.pnlHome:
                intent = new Intent(getActivity(), HomeActivity.class);
                break;
            case R.id.pnlBuyFilters:
                intent = new Intent(getActivity(), FiltersActivity.class);
                break;
            case R.id.pnlAllergenAlerts:
                intent = new Intent(getActivity(), AlertsActivity.class);
                break;
            // The schedule tab starts its activity with SINGLE_TOP and returns early, so the
            // current activity is not finished and no transition override is applied. If
            // ScheduleActivity is already on top, that instance is reused.
            case R.id.pnlSchedule:
                intent = new Intent(getActivity(), ScheduleActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return;
            case R.id.pnlMore:
                intent = new Intent(getActivity(), MoreActivity.class);
                break;
            // A view id other than the five panels starts nothing.
            default:
                return;
        }

        // Every other tab replaces the current screen: it starts the new activity without
        // animation, finishes this one, and then suppresses the closing transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        getActivity().finish();
        // overridePendingTransition must come right after startActivity or finish to affect that
        // transition, and 0 and 0 mean no animation.
        getActivity().overridePendingTransition(0, 0);
    }
}
