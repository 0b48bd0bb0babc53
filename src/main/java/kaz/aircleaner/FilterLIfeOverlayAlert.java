/*
 * Shows a full-screen filter-life alert whose colours, texts and buttons are chosen by an
 * alert-type string from the launching intent, then records the user's answer. onCreate reads that
 * string once into alertType. It styles the views through a switch, then through an if/else that
 * styles the four types containing 250, and wires three buttons. The buy-now and clean-filter
 * handlers open another screen and then write "false" under a per-alert key in
 * FilterAlertPrefName. That key is picked from both the alert type and the last connected device
 * stored in preferences. Remind-later only sets the shared DeviceState active. imageGetter
 * supplies the inline icon for the HTML messages.
 */
package kaz.aircleaner;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ui.PreferenceUtils;

public class FilterLIfeOverlayAlert extends FragmentActivity {

    /**
     * Holds the FilterTypeAlert extra. onCreate replaces the empty default before anything reads
     * it, and both click handlers read it later to pick a preference key. If the intent lacks the
     * extra, the value becomes null and the switch on it throws, so whatever launches this screen
     * must supply it.
     */
    String alertType = "";

    /**
     * Back closes the alert without writing any FilterAlertPrefName flag and without touching
     * DeviceState.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, which would otherwise make it
        // throw; here it even precedes super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_life_remaining_alert);
        alertType = getIntent().getStringExtra("FilterTypeAlert");
        LinearLayout alertLayout = (LinearLayout) findViewById(R.id.alert_layout_ll);
        TextView alertMessage2 = (TextView)findViewById(R.id.alert_message_2);
        TextView alertMessage1 = (TextView)findViewById(R.id.alert_message_1);
        // The bold font is loaded from assets on every creation and applied only to the three
        // buttons; the two message views keep the layout's font.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/HoneywellSans-Bold.otf");
        Button buyNowBtn = (Button)findViewById(R.id.buy_now_btn);
        Button remindLaterBtn = (Button)findViewById(R.id.remind_later_btn);
        Button cleanFilterBtn = (Button)findViewById(R.id.clean_filter_btn);
        buyNowBtn.setTypeface(typeFace);
        remindLaterBtn.setTypeface(typeFace);
        cleanFilterBtn.setTypeface(typeFace);
        // Each case sets the background colour and messages for one alert type; a type matching no
        // case leaves the layout defaults. The switch compares case-sensitively, so the exact
        // spellings (AG6 in the yellow type, Ag6 in the red one) must be sent. Only these two
        // cases set button colours here, while the four 250 types get theirs from the if/else
        // below, so a new 250 type must be added in both places.
        switch (alertType) {
            case "FilterAlertYellowAG6Pre":
                alertLayout.setBackgroundColor(getResources().getColor(R.color.filter_alert_yellow_alert));
                alertMessage2.setTextColor(getResources().getColor(R.color.black));
                alertMessage1.setTextColor(getResources().getColor(R.color.black));
                buyNowBtn.setTextColor(getResources().getColor(R.color.black));
                remindLaterBtn.setTextColor(getResources().getColor(R.color.black));
                remindLaterBtn.setBackground(getResources().getDrawable(R.drawable.filter_alert_black_bg));
                alertMessage2.setText("Would you like to purchase pre-filters now?");
                // The img src is built from the drawable's toString and is never read: imageGetter
                // ignores its source argument, so the tag only marks where the icon sits inside
                // the sentence.
                alertMessage1.setText(Html.fromHtml("AirGenius <img src='" + getResources().getDrawable(R.drawable.ag6_buy_filtersalert_k) + "'/> Pre-filter has 20% life remaining." , imageGetter, null));
                break;
            case "FilterAlertRedAg6Pre":
                alertLayout.setBackgroundColor(getResources().getColor(R.color.filter_alert_red_alert));
                alertMessage2.setText(getResources().getString(R.string.filter_life_alert_text1_red));
                alertMessage2.setTextColor(getResources().getColor(R.color.white));
                alertMessage1.setTextColor(getResources().getColor(R.color.white));
                buyNowBtn.setTextColor(getResources().getColor(R.color.filter_alert_red_alert));
                buyNowBtn.setText("BUY PRE-FILTERS");
                remindLaterBtn.setTextColor(getResources().getColor(R.color.white));
                remindLaterBtn.setBackground(getResources().getDrawable(R.drawable.do_not_connect_btn_bg));
                alertMessage2.setVisibility(View.GONE);
                alertMessage1.setText(Html.fromHtml("AirGenius <img src='" + getResources().getDrawable(R.drawable.ag6_buy_filtersalert_k) + "'/> Pre-filter needs to be replaced & Filter needs to be cleaned." , imageGetter, null));
                // The clean-filter button is made visible only in this case; for every other type
                // it keeps whatever visibility the layout gives it.
                cleanFilterBtn.setVisibility(View.VISIBLE);
                cleanFilterBtn.setTextColor(getResources().getColor(R.color.filter_alert_red_alert));
                cleanFilterBtn.setText("CLEAN FILTER");
                break;
            case "FilterAlertYellow250Pre":
                alertLayout.setBackgroundColor(getResources().getColor(R.color.filter_alert_yellow_alert));
                alertMessage1.setText("Pre-filters have 20% life remaining.");
                alertMessage2.setText("Would you like to purchase pre-filters now?");
                break;
            case "FilterAlertYellow250Main":
                alertLayout.setBackgroundColor(getResources().getColor(R.color.filter_alert_yellow_alert));
                alertMessage1.setText(getResources().getString(R.string.filter_life_alert_text1_yellow));
                break;
            case "FilterAlertRed250Pre":
                alertLayout.setBackgroundColor(getResources().getColor(R.color.filter_alert_red_alert));
                alertMessage1.setText("Pre-filters need to be replaced.");
                alertMessage2.setText("Would you like to purchase pre-filters now?");
                alertMessage2.setTextColor(getResources().getColor(R.color.white));
                alertMessage1.setTextColor(getResources().getColor(R.color.white));
                break;
            case "FilterAlertRed250Main":
                alertLayout.setBackgroundColor(getResources().getColor(R.color.filter_alert_red_alert));
                alertMessage1.setText(getResources().getString(R.string.filter_life_alert_text1_red));
                alertMessage2.setTextColor(getResources().getColor(R.color.white));
                alertMessage1.setTextColor(getResources().getColor(R.color.white));
                break;
        }

        // Red 250 types get red buy-now text and a white remind-later button on the
        // do_not_connect_btn_bg drawable. Yellow 250 types get black text throughout and the
        // filter_alert_black_bg drawable. Both branches skip the two AG6 types, which were fully
        // styled in the switch.
        if (alertType.equals("FilterAlertRed250Pre") || alertType.equals("FilterAlertRed250Main")) {
            buyNowBtn.setTextColor(getResources().getColor(R.color.filter_alert_red_alert));
            remindLaterBtn.setTextColor(getResources().getColor(R.color.white));
            remindLaterBtn.setBackground(getResources().getDrawable(R.drawable.do_not_connect_btn_bg));
        } else if (alertType.equals("FilterAlertYellow250Pre") || alertType.equals("FilterAlertYellow250Main")) {
            alertMessage2.setTextColor(getResources().getColor(R.color.black));
            alertMessage1.setTextColor(getResources().getColor(R.color.black));
            buyNowBtn.setTextColor(getResources().getColor(R.color.black));
            remindLaterBtn.setTextColor(getResources().getColor(R.color.black));
            remindLaterBtn.setBackground(getResources().getDrawable(R.drawable.filter_alert_black_bg));
        }


        // Remind-later writes no preference, so the alert flags stay as they were; it only marks
        // the shared DeviceState active before closing.
        remindLaterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceState.getInstance().setActive(true);
                finish();
            }
        });

        //Dont remind on close.
        buyNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase screen is started first, then the flag is written, then this
                // overlay finishes. The preference is looked up twice, and the null check stops
                // equalsIgnoreCase from running on a missing value.
                startActivity(new Intent(FilterLIfeOverlayAlert.this, FiltersActivity.class));
                if(PreferenceUtils.getString(FilterLIfeOverlayAlert.this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null &&
                        PreferenceUtils.getString(FilterLIfeOverlayAlert.this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                    // With "DeviceAg6" stored, only the two AG6 types write a flag; a 250 type
                    // shown while that device is stored writes nothing. An AG6 type with any other
                    // device falls to the switch and matches no case. Example:
                    // FilterAlertRed250Main with a different device stored takes the else branch
                    // and stores "false" under ShowFilterLIfeRed250MainRed.
                    if (alertType.equalsIgnoreCase("FilterAlertYellowAG6Pre"))
                        PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "FilterAlertKeyAG6Yellow", "false");
                    else if (alertType.equalsIgnoreCase("FilterAlertRedAg6Pre"))
                        PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "ShowFilterLIfeRedAG6Red", "false");
                } else {
                    // alertType is non-null here, because onCreate's switch already ran on it
                    // without throwing.
                    switch (alertType) {
                        case "FilterAlertYellow250Pre":
                            PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "FilterAlertKey250PreYellow", "false");
                            break;
                        case "FilterAlertRed250Pre":
                            PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "ShowFilterLIfeRed250PreRed", "false");
                            break;
                        case "FilterAlertYellow250Main":
                            PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "FilterAlertKey250MainYellow", "false");
                            break;
                        case "FilterAlertRed250Main":
                            PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "ShowFilterLIfeRed250MainRed", "false");
                            break;
                    }
                }
                // finish closes only this overlay; the screen started above stays on the back
                // stack beneath it.
                finish();
            }
        });

        cleanFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the buy-now handler step for step, opening the cleaning instructions
                // instead, so any change to the type-to-key mapping must be made in both handlers.
                startActivity(new Intent(getBaseContext(), CleanInstructionActivity.class));
                if(PreferenceUtils.getString(FilterLIfeOverlayAlert.this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null &&
                        PreferenceUtils.getString(FilterLIfeOverlayAlert.this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                    if (alertType.equalsIgnoreCase("FilterAlertYellowAG6Pre"))
                        PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "FilterAlertKeyAG6Yellow", "false");
                    else if (alertType.equalsIgnoreCase("FilterAlertRedAg6Pre"))
                        PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "ShowFilterLIfeRedAG6Red", "false");
                } else {
                    switch (alertType) {
                        case "FilterAlertYellow250Pre":
                            PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "FilterAlertKey250PreYellow", "false");
                            break;
                        case "FilterAlertRed250Pre":
                            PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "ShowFilterLIfeRed250PreRed", "false");
                            break;
                        case "FilterAlertYellow250Main":
                            PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "FilterAlertKey250MainYellow", "false");
                            break;
                        case "FilterAlertRed250Main":
                            PreferenceUtils.putString(FilterLIfeOverlayAlert.this.getBaseContext(), "FilterAlertPrefName", "ShowFilterLIfeRed250MainRed", "false");
                            break;
                    }
                }
                finish();
            }
        });
    }

    /**
     * Serves both Html.fromHtml calls and ignores the source string, so every img tag gets the
     * same icon. The field is initialised at construction, but getResources is only called inside
     * getDrawable, which runs during onCreate once the activity has its context.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = getResources().getDrawable(R.drawable.ag6_buy_filtersalert_k)  ;

            // Html draws an image span only within the drawable's bounds, so without setBounds the
            // icon would take no space. The 60 by 60 size is in pixels, not dp, so its on-screen
            // size changes with screen density.
            drawable.setBounds(0, 0,  60, 60);
            return drawable;
        }
    };
}
