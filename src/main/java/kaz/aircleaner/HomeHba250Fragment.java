/*
 * Drives the home control screen for one air cleaner model: each button tap becomes a command
 * packet with a single flag set, and the button icons mirror the last device state stored in
 * SharedPreferences. onClick builds an AirCleanerUtil.OutgoingPacket and hands it to
 * HomeActivity.sendCommand. updateIcons decodes the Base64 state into an
 * AirCleanerUtil.IncomingPacket, keeps it in status, and maps its power, fan, auto-mode, timer and
 * light fields to drawables, while resetIcons sets every control to its off look. onCreateView
 * must run initViews before updateIcons, because updateIcons writes to the views that initViews
 * looks up. A help dialog is built on each tap of the info button, and a set of info popups is
 * dismissed as a group on a content tap or in onStop.
 */
package kaz.aircleaner;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.PrefsHelper;

public class HomeHba250Fragment extends Fragment implements View.OnClickListener {
    /**
     * Popups for the info overlay; the infoContentView tap handler and onStop dismiss all seven
     * together, so each must be set whenever infoPopup is showing.
     */
    PopupWindow infoPopup;
    PopupWindow manualControlsPopup;
    PopupWindow vocInfoPopup;
    PopupWindow allergensPopup;
    PopupWindow timerPopup;
    TextView titleLabel;

    /**
     * Timer hour text and its unit, drawn gray while powered off and blue while powered on.
     */
    TextView timerValue;
    TextView timerUnit;
    ImageButton germButton;
    ImageButton generalCleanButton;
    ImageButton allergenButton;
    ImageButton turboButton;
    ImageButton vocSensorButton;
    ImageButton allergenAutoSetButton;
    ImageButton powerButton;
    ImageButton lightbulbButton;
    ImageButton infoButton;
    /**
     * Last state decoded by updateIcons; null until updateIcons runs with BLEService.connecting
     * set.
     */
    AirCleanerUtil.IncomingPacket status;
    View rootView;
    View infoContentView;

    public HomeHba250Fragment() {
        // Required empty public constructor
    }

    private void initViews(View v) {

        // Both fonts are loaded from the app's assets on every call, and createFromAsset throws if
        // a file is missing.
        Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HoneywellSans-Medium.otf");
        titleLabel = (TextView) v.findViewById(R.id.lblTitle);
        titleLabel.setTypeface(titleFont);
        Typeface timerFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DS-DIGIB.TTF");
        timerValue = (TextView) v.findViewById(R.id.lblTimerValue);
        timerValue.setTypeface(timerFont);

        timerUnit = (TextView) v.findViewById(R.id.lblTimerUnit);
        germButton = (ImageButton) v.findViewById(R.id.btnGerm);
        generalCleanButton = (ImageButton) v.findViewById(R.id.btnGeneralClean);
        allergenButton = (ImageButton) v.findViewById(R.id.btnAllergen);
        turboButton = (ImageButton) v.findViewById(R.id.btnTurbo);
        vocSensorButton = (ImageButton) v.findViewById(R.id.btnVOCSensor);
        allergenAutoSetButton = (ImageButton) v.findViewById(R.id.btnAllergenAutoSet);
        powerButton = (ImageButton) v.findViewById(R.id.btnPower);
        lightbulbButton = (ImageButton) v.findViewById(R.id.btnLightbulb250);
        // The mode, sensor, power and light buttons all share this fragment's onClick, which tells
        // them apart by view id.
        germButton.setOnClickListener(this);
        generalCleanButton.setOnClickListener(this);
        allergenButton.setOnClickListener(this);
        turboButton.setOnClickListener(this);
        vocSensorButton.setOnClickListener(this);
        allergenAutoSetButton.setOnClickListener(this);
        powerButton.setOnClickListener(this);
        lightbulbButton.setOnClickListener(this);

        infoButton = (ImageButton) v.findViewById(R.id.btnInfo);




        // A fresh Dialog is built on every tap and no reference to it is kept; closing it is left
        // to its own two controls.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.hpa250_help_dialog_1);
                // A transparent window background leaves only the layout's own drawing visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Button dismissButton = (Button) dialog.findViewById(R.id.hpa250_info_dismiss_btn);
                ImageView closeImg = (ImageView) dialog.findViewById(R.id.hpa250_info_x_close);
                // The close image and the dismiss button both just dismiss the dialog.
                closeImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dismissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });


                dialog.show();

            }
        });



        // The timer button is an ImageView, not an ImageButton, but it goes through the same
        // onClick via its btnTimerUp id.
        final ImageView timerUpButton = (ImageView) v.findViewById(R.id.btnTimerUp);
        timerUpButton.setOnClickListener(this);

        // These fields are declared further down beside the popups; the overlay and close image
        // are hidden again whenever the info popups are dismissed.
        transparentOverlay = v.findViewById(R.id.info_transparent_overlay);
        homeInfoCloseImage = (ImageView) v.findViewById(R.id.ag6_home_info_x_img);
        homeInfoCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The timer starts gray; updateIcons switches it to blue only while power is on.
        int grayLevel = Color.rgb(84, 84, 84);
        timerValue.setTextColor(grayLevel);
        timerUnit.setTextColor(grayLevel);

    }


    /**
     * Each control sends the flag HomeFragment sends for the same function; the four modes, in
     * the order of fanFlag3 to fanFlag6, are fanSpeed1 to fanSpeed4.
     */
    @Override
    public void onClick(View v) {
        // A new packet is built for each tap, so only the flag of this tap is sent.
        AirCleanerUtil.OutgoingPacket out = new AirCleanerUtil.OutgoingPacket(getActivity());
        // Each case sets exactly one flag, and ids not listed return at default before anything is
        // sent.
        switch (v.getId()) {
            case R.id.btnGerm:
                out.fanSpeed1 = true;
                break;
            case R.id.btnGeneralClean:
                out.fanSpeed2 = true;
                break;
            case R.id.btnAllergen:
                out.fanSpeed3 = true;
                break;
            case R.id.btnTurbo:
                out.fanSpeed4 = true;
                break;
            case R.id.btnVOCSensor:
                out.vocAutoToggle = true;
                break;
            case R.id.btnAllergenAutoSet:
                out.allergenAutoToggle = true;
                break;
            case R.id.btnPower:
                out.powerOn = true;
                break;
            case R.id.btnLightbulb250:
                out.lightStep = true;
                break;
            case R.id.btnTimerUp:
                out.timerUp = true;
                break;
            default:
                return;
        }
        ((HomeActivity) getActivity()).sendCommand(out);
    }

    /**
     * Returns the packet kept by the last updateIcons call, or null if none has been decoded yet.
     */
    public AirCleanerUtil.IncomingPacket getStatus() {
        return status;
    }

    /**
     * Sets every control to its off drawable and the timer to 0 in gray, without reading the
     * stored state or changing status.
     */
    public void resetIcons() {
        germButton.setBackgroundResource(R.drawable.germ_off);
        generalCleanButton.setBackgroundResource(R.drawable.general_clean_off);
        allergenButton.setBackgroundResource(R.drawable.allergen_off);
        turboButton.setBackgroundResource(R.drawable.turbo_off);
        vocSensorButton.setBackgroundResource(R.drawable.voc_sensor_off);
        allergenAutoSetButton.setBackgroundResource(R.drawable.allergen_auto_set_off);
        timerValue.setText("0");

        int grayLevel = Color.rgb(84, 84, 84);
        timerUnit.setTextColor(grayLevel);
        timerValue.setTextColor(grayLevel);
        powerButton.setBackgroundResource(R.drawable.power_off);
        lightbulbButton.setBackgroundResource(R.drawable.lightbulb_off);
    }

    public void updateIcons() {


        // When BLEService.connecting is not set, nothing is read and every icon keeps what it
        // showed before.
        if (BLEService.connecting) {

            // Reads the same package-named preferences file and key as
            // FilterLifeFragment.refreshFilterState.
            SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            String state = prefs.getString(PrefsHelper.storedStateKey(getActivity()), "");

            // Overwrites status on each call, so getStatus returns the most recent decode.
            status = new AirCleanerUtil.IncomingPacket(Base64.decode(state.getBytes(), Base64.DEFAULT));


            // The power icon follows powerFlag in both cases; everything else depends on it below.
            if (status.powerFlag)
                powerButton.setBackgroundResource(R.drawable.power_on);
            else
                powerButton.setBackgroundResource(R.drawable.power_off);

            // While powered off, every mode and sensor icon is forced off whatever the other
            // fields say, but the timer still shows inTimerHour.
            if (!status.powerFlag) {
                germButton.setBackgroundResource(R.drawable.germ_off);
                generalCleanButton.setBackgroundResource(R.drawable.general_clean_off);
                allergenButton.setBackgroundResource(R.drawable.allergen_off);
                turboButton.setBackgroundResource(R.drawable.turbo_off);
                vocSensorButton.setBackgroundResource(R.drawable.voc_sensor_off);
                allergenAutoSetButton.setBackgroundResource(R.drawable.allergen_auto_set_off);
                lightbulbButton.setBackgroundResource(R.drawable.lightbulb_off);


                timerValue.setText(Integer.toString(status.inTimerHour));
                int grayLevel = Color.rgb(84, 84, 84);
                timerValue.setTextColor(grayLevel);
                timerUnit.setTextColor(grayLevel);
            } else {
                // Powered on: show the state of each mode
                if (status.fanFlag3)
                    germButton.setBackgroundResource(R.drawable.germ_on);
                else
                    germButton.setBackgroundResource(R.drawable.germ_off);

                generalCleanButton.postInvalidate();
                if (status.fanFlag4)
                    generalCleanButton.setBackgroundResource(R.drawable.general_clean_on);
                else
                    generalCleanButton.setBackgroundResource(R.drawable.general_clean_off);

                if (status.fanFlag5)
                    allergenButton.setBackgroundResource(R.drawable.allergen_on);
                else
                    allergenButton.setBackgroundResource(R.drawable.allergen_off);

                if (status.fanFlag6)
                    turboButton.setBackgroundResource(R.drawable.turbo_on);
                else
                    turboButton.setBackgroundResource(R.drawable.turbo_off);

                // vocLevel 0 to 2 picks one of three lit VOC icons; any other value shows it as
                // off even though vocAutoOn is set.
                if (status.vocAutoOn) {
                    switch (status.vocLevel) {
                        case 0:
                            vocSensorButton.setBackgroundResource(R.drawable.voc_sensor_on_one);
                            break;
                        case 1:
                            vocSensorButton.setBackgroundResource(R.drawable.voc_sensor_on_two);
                            break;
                        case 2:
                            vocSensorButton.setBackgroundResource(R.drawable.voc_sensor_on_three);
                            break;
                        default:
                            vocSensorButton.setBackgroundResource(R.drawable.voc_sensor_off);

                    }
                } else
                    vocSensorButton.setBackgroundResource(R.drawable.voc_sensor_off);


                if (status.allergenAutoOn) {

                    // pollenLevel maps to the auto-set icon level the same way as vocLevel
                    // does for the VOC icon.
                    switch (status.pollenLevel) {
                        case 0:
                            allergenAutoSetButton.setBackgroundResource(R.drawable.allergen_auto_set_on_one);
                            break;
                        case 1:
                            allergenAutoSetButton.setBackgroundResource(R.drawable.allergen_auto_set_on_two);
                            break;
                        case 2:
                            allergenAutoSetButton.setBackgroundResource(R.drawable.allergen_auto_set_on_three);
                            break;
                        default:
                            allergenAutoSetButton.setBackgroundResource(R.drawable.allergen_auto_set_off);

                    }
                } else
                    allergenAutoSetButton.setBackgroundResource(R.drawable.allergen_auto_set_off);



                //Highlight the corresponding fan button

                if (status.allergenAutoOn && status.vocAutoOn) {

                    // With both flags set, the higher of the two levels wins: vocLevel 0 and
                    // pollenLevel 2 give 2, lighting the allergen icon; levels outside 1 and 2
                    // leave 0, the germ icon.
                    int maxFanSpeed = 0;

                    // The test for 2 runs after the test for 1 and overrides it: vocLevel 2 with
                    // pollenLevel 1 still gives 2.
                    if (status.vocLevel == 1 || status.pollenLevel == 1)
                        maxFanSpeed = 1;

                    if (status.vocLevel == 2 || status.pollenLevel == 2)
                        maxFanSpeed = 2;

                    // The auto-level branches only switch an icon on over what the fan flags
                    // already set, so two mode icons can be lit at once, and turbo is never picked
                    // here.
                    switch (maxFanSpeed) {
                        case 0:
                            germButton.setBackgroundResource(R.drawable.germ_on);
                            break;
                        case 1:
                            generalCleanButton.setBackgroundResource(R.drawable.general_clean_on);
                            break;
                        case 2:
                            allergenButton.setBackgroundResource(R.drawable.allergen_on);
                            break;
                    }


                } else if (status.vocAutoOn) {
                    // With only VOC auto on, vocLevel picks the icon directly; values outside 0 to
                    // 2 light nothing extra.
                    switch (status.vocLevel) {
                        case 0:
                            germButton.setBackgroundResource(R.drawable.germ_on);
                            break;
                        case 1:
                            generalCleanButton.setBackgroundResource(R.drawable.general_clean_on);
                            break;
                        case 2:
                            allergenButton.setBackgroundResource(R.drawable.allergen_on);
                            break;
                    }

                } else if (status.allergenAutoOn) {
                    // Same mapping for pollenLevel when only allergen auto is on.
                    switch (status.pollenLevel) {
                        case 0:
                            germButton.setBackgroundResource(R.drawable.germ_on);
                            break;
                        case 1:
                            generalCleanButton.setBackgroundResource(R.drawable.general_clean_on);
                            break;
                        case 2:
                            allergenButton.setBackgroundResource(R.drawable.allergen_on);
                            break;
                    }
                }


                // While powered on, the timer shows inTimerHour in blue, the counterpart of the
                // gray used when off.
                timerValue.setText(Integer.toString(status.inTimerHour));
                int blueColor = Color.rgb(38, 196, 244);
                timerValue.setTextColor(blueColor);
                timerUnit.setTextColor(blueColor);

                // lightLevel 0 shows the bulb on, 1 dims it, and every other value shows it off.
                switch (status.lightLevel) {
                    case 0:
                        lightbulbButton.setBackgroundResource(R.drawable.lightbulb_on);
                        break;
                    case 1:
                        lightbulbButton.setBackgroundResource(R.drawable.lightbulb_dim);
                        break;
                    default:
                        lightbulbButton.setBackgroundResource(R.drawable.lightbulb_off);
                }
            }


        }

    }

    PopupWindow brightnessPopup1, filterStatusPopup1;
    View transparentOverlay;
    ImageView homeInfoCloseImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home_hba250, container, false);

        // Kept so the same view is returned; the other methods use the fields set by initViews,
        // not rootView.
        rootView = v;

        // initViews must come first, because updateIcons writes to the buttons and timer labels it
        // looks up.
        initViews(v);

        updateIcons();

        // Runs after initViews, so transparentOverlay and homeInfoCloseImage are already set when
        // the content tap handler uses them.
        initInfoWindows(inflater);

        return rootView;

    }

    private void initInfoWindows(LayoutInflater inflater) {

        // Each layout is inflated with a null parent, and only the hpa250_info_info result is
        // kept, as infoContentView.
        inflater.inflate(R.layout.manual_contorols_help_view, null);
        inflater.inflate(R.layout.voc_info_view, null);
        inflater.inflate(R.layout.hpa250_info_allergens, null);
        inflater.inflate(R.layout.hpa250_info_timer, null);
        infoContentView = inflater.inflate(R.layout.hpa250_info_info, null);
        inflater.inflate(R.layout.hpa250_info_brightness, null);
        inflater.inflate(R.layout.hpa250_info_filter_status, null);

        // A tap on the info content closes the set only while infoPopup is showing: the overlay
        // and close image are hidden first, then all seven popups are dismissed.
        infoContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoPopup.isShowing()) {
                    transparentOverlay.setVisibility(View.GONE);
                    homeInfoCloseImage.setVisibility(View.GONE);
                    infoPopup.dismiss();
                    manualControlsPopup.dismiss();
                    vocInfoPopup.dismiss();
                    allergensPopup.dismiss();
                    brightnessPopup1.dismiss();
                    timerPopup.dismiss();
                    filterStatusPopup1.dismiss();
                }
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Only infoPopup is checked for null before isShowing; the other six popups are dismissed
        // without a check, so they must be set whenever infoPopup is showing.
        if (infoPopup != null) {
            if (infoPopup.isShowing()) {
                // Same teardown as the info content tap, so no popup or overlay stays shown after
                // the fragment stops.
                transparentOverlay.setVisibility(View.GONE);
                homeInfoCloseImage.setVisibility(View.GONE);
                infoPopup.dismiss();
                manualControlsPopup.dismiss();
                vocInfoPopup.dismiss();
                allergensPopup.dismiss();
                brightnessPopup1.dismiss();
                timerPopup.dismiss();
                filterStatusPopup1.dismiss();
            }
        }


    }
}
