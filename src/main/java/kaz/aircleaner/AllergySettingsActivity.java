/*
 * Shows the allergen alert settings: a daily-alerts toggle, a master high-allergen toggle, and
 * per-allergen toggles for overall, tree, ragweed and grass, each mirrored to a boolean in the
 * "AppAllergenPrefName" preferences. Every user change writes its key and then sends the local
 * "sendRegistrationMessage" broadcast, the same action AlertsService sends after a location
 * lookup. Switches are set from the stored values before their listeners are attached, so opening
 * the screen writes and broadcasts nothing. The per-allergen panel is visible only while high
 * alerts are on.
 */
package kaz.aircleaner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.MenuFragment;
import app.ui.PreferenceUtils;

public class AllergySettingsActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pref_allergens);

        final Intent broadcastIntent = new Intent("sendRegistrationMessage");
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Requires the launching intent to carry extras, or getExtras() yields null and this line
        // throws. The "AlllergenKey" int is passed unchanged into the MenuFragment's arguments.
        int allergy = getIntent().getExtras().getInt("AlllergenKey");
        // After recreation the fragment manager restores the existing menu, so a new one is added
        // only when pnlMenu holds none.
        if (fragmentManager.findFragmentById(R.id.pnlMenu) == null) {
            Fragment fragmentMenu = new MenuFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("AlllergenKey", allergy);
            fragmentMenu.setArguments(bundle);
            fragmentManager.beginTransaction().add(R.id.pnlMenu,
                    fragmentMenu).commit();
        }


        // Set up value for daily alerts switch
        final ToggleButton dailyAlertsSwitch = findViewById(R.id.daily_alerts_switch);
        boolean dailyAlertsValue = PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "daily_alerts");
        dailyAlertsSwitch.setChecked(dailyAlertsValue);
        dailyAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The preference is written before the broadcast, so a receiver that reads
                // preferences sees the new value.
                PreferenceUtils.setBoolean(getBaseContext(),
                        "AppAllergenPrefName", "daily_alerts", isChecked);
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broadcastIntent);
            }
        });

        // Fill high allergen switches, and build listeners
        final ToggleButton highAllergensSwitch = findViewById(R.id.high_allergens_alerts_switch);
        final ToggleButton overallAllergenSwitch = findViewById(R.id.overal_allergen_switch);
        final ToggleButton treeAllergenSwitch = findViewById(R.id.tree_allergen_switch);
        final ToggleButton ragweedAllergenSwitch = findViewById(R.id.ragweed_allergen_switch);
        final ToggleButton grassAllergenSwitch = findViewById(R.id.grass_allergen_switch);
        final LinearLayout allergensLayout = findViewById(R.id.allergs_parent_ll);

        boolean overallValue = PreferenceUtils.getBoolean(
                getBaseContext(),
                "AppAllergenPrefName",
                "alerts_overall");

        boolean treeValue = PreferenceUtils.getBoolean(
                getBaseContext(),
                "AppAllergenPrefName",
                "alerts_tree");

        boolean ragweedValue = PreferenceUtils.getBoolean(
                getBaseContext(),
                "AppAllergenPrefName",
                "alerts_ragweed");

        boolean grassValue = PreferenceUtils.getBoolean(
                getBaseContext(),
                "AppAllergenPrefName",
                "alerts_grass");

        boolean moldValue = PreferenceUtils.getBoolean(
                getBaseContext(),
                "AppAllergenPrefName",
                "alerts_mold");


        boolean highAllergensValue = PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "high_alerts");
        // The state is set before setOnCheckedChangeListener; the reverse order would fire the
        // listener on every opening, rewriting the preference and broadcasting.
        highAllergensSwitch.setChecked(highAllergensValue);
        highAllergensSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                PreferenceUtils.setBoolean(getBaseContext(), "AppAllergenPrefName", "high_alerts", isChecked);
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broadcastIntent);
                // Preferences are re-read here rather than reused from onCreate, because the
                // per-allergen switches may have changed since then.
                if (isChecked)
                {
                    allergensLayout.setVisibility(View.VISIBLE);
                    boolean overallValue = PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "alerts_overall");
                    boolean treeValue = PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "alerts_tree");
                    boolean ragweedValue = PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "alerts_ragweed");
                    boolean grassValue = PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "alerts_grass");
                    boolean moldValue = PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "alerts_mold");

                    // Example: turning high alerts on with all five flags false checks four
                    // switches. Each setChecked fires that switch's listener, so four more writes
                    // and four more broadcasts follow. Mold takes part only in this all-off test
                    // and has no switch here.
                    if (!overallValue && !treeValue && !ragweedValue && !grassValue && !moldValue)
                    {
                        overallAllergenSwitch.setChecked(true);
                        treeAllergenSwitch.setChecked(true);
                        ragweedAllergenSwitch.setChecked(true);
                        grassAllergenSwitch.setChecked(true);
                    }
                }
                else
                    allergensLayout.setVisibility(View.GONE);

            }
        });

        // Follows the same ordering as the high-alerts switch: the state first, the listener
        // second.
        overallAllergenSwitch.setChecked(overallValue);
        overallAllergenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                PreferenceUtils.setBoolean(getBaseContext(),
                        "AppAllergenPrefName",
                        "alerts_overall",
                        isChecked);
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broadcastIntent);
            }
        });

        treeAllergenSwitch.setChecked(treeValue);
        treeAllergenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PreferenceUtils.setBoolean(getBaseContext(),
                        "AppAllergenPrefName",
                        "alerts_tree",
                        isChecked);
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broadcastIntent);
            }
        });

        ragweedAllergenSwitch.setChecked(ragweedValue);
        ragweedAllergenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PreferenceUtils.setBoolean(getBaseContext(),
                        "AppAllergenPrefName",
                        "alerts_ragweed",
                        isChecked);
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broadcastIntent);
            }
        });

        grassAllergenSwitch.setChecked(grassValue);
        grassAllergenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PreferenceUtils.setBoolean(getBaseContext(),
                        "AppAllergenPrefName",
                        "alerts_grass",
                        isChecked);
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broadcastIntent);
            }
        });

        final ImageView allergenPrefBackImg = (ImageView) findViewById(R.id.allergen_pref_back_img);

        allergenPrefBackImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // Passing 0 for both animations closes the screen with no transition.
                AllergySettingsActivity.this.overridePendingTransition(0, 0);
            }
        });

        // Hides the panel on opening when high alerts are off; the listener only handles later
        // changes, because the switch was set before the listener was attached.
        if (!PreferenceUtils.getBoolean(getBaseContext(), "AppAllergenPrefName", "high_alerts"))
            allergensLayout.setVisibility(View.GONE);
    }

}
