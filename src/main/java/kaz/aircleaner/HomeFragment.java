/*
 * Shows the air cleaner's state on a home screen and turns taps into command packets.
 * refreshDisplay reads a Base64 state string from shared preferences, decodes it into an
 * IncomingPacket kept in status, and redraws the power, fan speed, timer, oscillation, brightness
 * and air-quality views from it. updateAirQualityDisplay handles the auto-mode ring, label and
 * popup check marks, and runs both from refreshDisplay and when the auto popup opens. onClick
 * builds an OutgoingPacket for each tap and passes it to the host HomeActivity's sendCommand,
 * reading status to decide which toggles to set. onCreateView must bind every view field before
 * refreshDisplay or any click handler uses them.
 */
package kaz.aircleaner;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.PrefsHelper;

/**
 * One listener serves every control view registered in onCreateView; only the info icon has its
 * own anonymous listener. The host activity must be a HomeActivity, because the click paths cast
 * getActivity() to it.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * These view fields are assigned only in onCreateView, so any method here that touches them
     * before then throws a NullPointerException.
     */
    ImageView fanSpeedSticksImage, timerSetImage, timerUpArrowImage, timerDownArrowImage, timerImage,
            autoImage, purificationImage, oscillationImage, brightnessImage, ringVocImage;
    ImageView infoImage, powerImage, vocAutoModeCheckImage, allergenAutoModeCheckImage,
            vocAllergenAutoModeCheckImage, vocOffCheckImage;
    FrameLayout autoPopUpLayout;
    RelativeLayout vocAutoModeLayout, allergenAutoModeLayout, vocAllergenAutoModeLayout, offModeLayout;
    TextView fanSpeedTypeText, timerValueText;
    /**
     * The last packet decoded by refreshDisplay. It stays null until a refresh runs while
     * BLEService.connecting is true. updateAirQualityDisplay, sendPurificationCommand and the four
     * mode rows all test it for null before reading it.
     */
    AirCleanerUtil.IncomingPacket status;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment.
     * hideTimerTask is posted here, so the task touches views on that same thread.
     */
    Handler handler = new Handler();
    /**
     * True from the moment an hour change enlarges the timer digits until hideTimerTask runs.
     * While it is true, refreshDisplay keeps the timer-set icon hidden.
     */
    private boolean timerActive;

    /**
     * Puts every control into the look of a powered-off unit, the same views and drawables as the
     * power-off branch of refreshDisplay.
     */
    public void resetViews() {

        fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_off);
        timerValueText.setVisibility(View.GONE);
        fanSpeedTypeText.setVisibility(View.GONE);
        timerSetImage.setVisibility(View.GONE);
        timerUpArrowImage.setVisibility(View.INVISIBLE);
        timerUpArrowImage.setEnabled(false);
        timerDownArrowImage.setVisibility(View.INVISIBLE);
        timerDownArrowImage.setEnabled(false);
        timerImage.setImageResource(R.drawable.ag6_timer_black_off);
        timerImage.setEnabled(false);
        autoImage.setImageResource(R.drawable.ag6_auto_black_off);
        autoImage.setEnabled(false);
        purificationImage.setImageResource(R.drawable.ag6_purification_level_black_off);
        purificationImage.setEnabled(false);
        oscillationImage.setImageResource(R.drawable.ag6_oscillation_black_off);
        oscillationImage.setEnabled(false);
        brightnessImage.setImageResource(R.drawable.ag6_brightness_blackoff);
        brightnessImage.setEnabled(false);
        ringVocImage.setImageResource(R.drawable.ag6_ring_black);
        powerImage.setImageResource(R.drawable.ag6_power_black_off);
        // Cancelling the pending task and clearing the flag stops a delayed hideTimerTask from
        // restyling the timer text or showing the set icon after the reset.
        handler.removeCallbacks(hideTimerTask);
        timerActive = false;
    }

    /**
     * Does nothing unless BLEService.connecting is true; in that case status keeps whatever packet
     * it held before. It needs an attached fragment, since it calls getActivity() for the
     * preferences.
     */
    public void refreshDisplay() {

        if (BLEService.connecting) {
            // The preferences file is named after the package and the key comes from
            // PrefsHelper.storedStateKey. The default is an empty string when nothing has been
            // stored yet.
            String storedState = getActivity().getSharedPreferences(getActivity().getPackageName(),
                    Context.MODE_PRIVATE).getString(PrefsHelper.storedStateKey(getActivity()), "");
            // Every refresh replaces status with a new packet, so click handlers that read status
            // afterwards see this decoded state.
            status = new AirCleanerUtil.IncomingPacket(Base64.decode(storedState.getBytes(), Base64.DEFAULT));


            // The power icon is set to on first and is overwritten with the off drawable below
            // when powerFlag is false. The icon is therefore on only for a powered unit.
            powerImage.setImageResource(R.drawable.ag6_power_on);

            // Powered off: every control is greyed out and disabled, and any pending timer
            // enlargement is cancelled, just as resetViews does.
            if (!status.powerFlag) {
                fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_off);
                timerValueText.setVisibility(View.GONE);
                fanSpeedTypeText.setVisibility(View.GONE);
                timerSetImage.setVisibility(View.GONE);
                timerUpArrowImage.setVisibility(View.INVISIBLE);
                timerUpArrowImage.setEnabled(false);
                timerDownArrowImage.setVisibility(View.INVISIBLE);
                timerDownArrowImage.setEnabled(false);
                timerImage.setImageResource(R.drawable.ag6_timer_black_off);
                timerImage.setEnabled(false);
                autoImage.setImageResource(R.drawable.ag6_auto_black_off);
                autoImage.setEnabled(false);
                purificationImage.setImageResource(R.drawable.ag6_purification_level_black_off);
                purificationImage.setEnabled(false);
                oscillationImage.setImageResource(R.drawable.ag6_oscillation_black_off);
                oscillationImage.setEnabled(false);
                brightnessImage.setImageResource(R.drawable.ag6_brightness_blackoff);
                brightnessImage.setEnabled(false);
                ringVocImage.setImageResource(R.drawable.ag6_ring_black);
                powerImage.setImageResource(R.drawable.ag6_power_black_off);
                handler.removeCallbacks(hideTimerTask);
                timerActive = false;
            } else {
                // Powered on: the controls are first set to their neutral grey drawables and
                // enabled. The blocks that follow then replace icons according to oscillation, fan
                // speed, auto mode, timer and light level.
                timerUpArrowImage.setVisibility(View.INVISIBLE);
                timerDownArrowImage.setVisibility(View.INVISIBLE);
                timerImage.setImageResource(R.drawable.ag6_timer_grey_off);
                autoImage.setImageResource(R.drawable.ag6_auto_grey_off);
                autoImage.setEnabled(true);
                purificationImage.setImageResource(R.drawable.ag6_purification_level_black_off);
                brightnessImage.setImageResource(R.drawable.ag6_brightness_grey_off);
                brightnessImage.setEnabled(true);
                oscillationImage.setEnabled(true);
                timerImage.setEnabled(true);

                if (status.oscillationOn) {
                    oscillationImage.setImageResource(R.drawable.ag6_oscillation_on);
                } else {
                    oscillationImage.setImageResource(R.drawable.ag6_oscillation_grey_off);
                }


                // Each speed from 0 to 5 sets its own label, its stick drawable and an enabled
                // purification icon. A speed outside that range leaves the label, the sticks and
                // the purification enabled state as they were from the previous draw.
                switch (status.inFanSpeedAg6) {
                    case 0:
                        fanSpeedTypeText.setVisibility(View.VISIBLE);
                        fanSpeedTypeText.setText("SLEEP");
                        fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_sleep);
                        purificationImage.setImageResource(R.drawable.ag6_purification_level_on);
                        purificationImage.setEnabled(true);
                        break;
                    case 1:
                        fanSpeedTypeText.setVisibility(View.VISIBLE);
                        fanSpeedTypeText.setText(R.string.ag6_home_germ);
                        fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_germ);
                        purificationImage.setImageResource(R.drawable.ag6_purification_level_on);
                        purificationImage.setEnabled(true);
                        break;
                    case 2:
                        fanSpeedTypeText.setVisibility(View.VISIBLE);
                        fanSpeedTypeText.setText("GENERAL");
                        fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_general);
                        purificationImage.setImageResource(R.drawable.ag6_purification_level_on);
                        purificationImage.setEnabled(true);
                        break;
                    case 3:
                        fanSpeedTypeText.setVisibility(View.VISIBLE);
                        fanSpeedTypeText.setText("PET");
                        fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_pet);
                        purificationImage.setImageResource(R.drawable.ag6_purification_level_on);
                        purificationImage.setEnabled(true);
                        break;
                    case 4:
                        fanSpeedTypeText.setVisibility(View.VISIBLE);
                        fanSpeedTypeText.setText("POLLEN");
                        fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_allergen);
                        purificationImage.setImageResource(R.drawable.ag6_purification_level_on);
                        purificationImage.setEnabled(true);
                        break;
                    case 5:
                        fanSpeedTypeText.setVisibility(View.VISIBLE);
                        fanSpeedTypeText.setText("MAX");
                        fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_max);
                        purificationImage.setImageResource(R.drawable.ag6_purification_level_on);
                        purificationImage.setEnabled(true);
                        break;
                }

                // The raw pollen value is halved with integer division to give the same 0 to 2
                // scale as vocLevel. For example, a raw value of 3 gives 1 and a raw value of 4 or
                // 5 gives 2.
                int pollenLevel = status.pollenLevel / 2;


                // This call comes after the fan speed switch, so in any auto mode its quality
                // label and grey purification icon replace the fan speed label and icon just set.
                // With both auto modes off, only the purification icon and the check marks change.
                updateAirQualityDisplay();

                if (status.allergenAutoOn && status.vocAutoOn) {
                    // the higher of the two levels decides the fan sticks
                    int combinedSpeed = 0;
                    // For example, vocLevel 1 with pollenLevel 2 gives 2, which shows the
                    // max sticks. Levels outside 1 and 2 count as 0, which shows the sleep sticks.
                    if (status.vocLevel == 1 || pollenLevel == 1) {
                        combinedSpeed = 1;
                    }
                    if (status.vocLevel == 2 || pollenLevel == 2) {
                        combinedSpeed = 2;
                    }

                    switch (combinedSpeed) {
                        case 0:
                            fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_sleep);
                            break;
                        case 1:
                            fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_general);
                            break;
                        case 2:
                            fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_max);
                            break;
                    }

                } else if (status.vocAutoOn) {
                    switch (status.vocLevel) {
                        case 0:
                            fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_sleep);
                            break;
                        case 1:
                            fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_general);
                            break;
                        case 2:
                            fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_max);
                            break;
                    }
                } else if (status.allergenAutoOn) {
                    switch (pollenLevel) {
                        case 0:
                            fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_sleep);
                            break;
                        case 1:
                            fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_general);
                            break;
                        case 2:
                            fanSpeedSticksImage.setImageResource(R.drawable.ag6_matchsticks_max);
                            break;
                    }
                }
                // The timer flag shows the hour digits and both arrows. The timer-set icon is
                // first hidden and is shown again only on the path that is not animating.
                if (status.inTimerFlag) {
                    timerSetImage.setVisibility(View.GONE);
                    timerValueText.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(timerValueText.getText().toString()) &&
                            Integer.parseInt(timerValueText.getText().toString()) != status.inTimerHour) {
                        // A changed hour, for example shown "2" and new 3, enlarges the digits to
                        // 30. hideTimerTask is then rescheduled for 2500 ms, so repeated changes
                        // restart the delay instead of stacking tasks.
                        timerValueText.setTextSize(30);
                        handler.removeCallbacks(hideTimerTask);
                        handler.postDelayed(hideTimerTask, 2500);
                        timerActive = true;
                    } else {
                        System.out.println("Timerset is visible in else +++ ");
                        // The hour is unchanged, so the set icon appears unless an earlier
                        // enlargement is still counting down.
                        if (!timerActive)
                            timerSetImage.setVisibility(View.VISIBLE);
                        else
                            timerSetImage.setVisibility(View.GONE);
                    }
                    // The new hour is written after the comparison above, which needs the previous
                    // text.
                    timerValueText.setText(String.valueOf(status.inTimerHour));

                    // The arrows are enabled only here, so the timer button in onClick can read
                    // up-arrow visibility as whether the timer is shown.
                    timerImage.setImageResource(R.drawable.ag6_timer_on);
                    timerUpArrowImage.setVisibility(View.VISIBLE);
                    timerUpArrowImage.setEnabled(true);
                    timerDownArrowImage.setVisibility(View.VISIBLE);
                    timerDownArrowImage.setEnabled(true);

                } else {
                    // Timer off: the digits, the set icon and the arrows are hidden, and the
                    // arrows are disabled so taps on their space do nothing.
                    timerSetImage.setVisibility(View.GONE);
                    timerValueText.setVisibility(View.GONE);

                    timerImage.setImageResource(R.drawable.ag6_timer_grey_off);
                    timerUpArrowImage.setVisibility(View.INVISIBLE);
                    timerUpArrowImage.setEnabled(false);
                    timerDownArrowImage.setVisibility(View.INVISIBLE);
                    timerDownArrowImage.setEnabled(false);
                }

                // lightLevel 0 shows the bright icon, 1 the dim icon and 2 the off icon. Any other
                // value falls back to the black off icon.
                switch (status.lightLevel) {
                    case 0:
                        brightnessImage.setImageResource(R.drawable.ag6_brightness_white_on);
                        break;
                    case 1:
                        brightnessImage.setImageResource(R.drawable.ag6_brightness_grey_dim);
                        break;
                    case 2:
                        brightnessImage.setImageResource(R.drawable.ag6_brightness_grey_off);
                        break;
                    default:
                        brightnessImage.setImageResource(R.drawable.ag6_brightness_blackoff);
                }
            }
        }
    }

    /**
     * Sets the ring colour, the air quality label and the check mark in the auto popup from
     * vocAutoOn and allergenAutoOn. Returns quietly when status is null.
     */
    public void updateAirQualityDisplay() {
        // Returns without touching any view while status is null, which happens when the auto
        // popup opens before any refresh has decoded a packet.
        int pollenLevel;
        if (status != null) {
            // Uses the same halving as refreshDisplay. For example, raw pollen 2 gives level 1, so
            // the pollen label reads as moderate.
            pollenLevel = status.pollenLevel / 2;

            // With both flags set, vocLevel drives the VOC label and pollenLevel the pollen
            // label. If they are equal, both names are shown. If they differ, the higher one wins.
            if (status.vocAutoOn && status.allergenAutoOn) { //VOC ALLERGEN MODE
                // In every auto mode the purification icon turns grey and the auto icon lights.
                // Exactly one of the four popup check marks is made visible.
                purificationImage.setImageResource(R.drawable.ag6_purification_level_gray_off);
                autoImage.setImageResource(R.drawable.ag6_auto_on);
                fanSpeedTypeText.setVisibility(View.VISIBLE);

                vocAutoModeCheckImage.setVisibility(View.INVISIBLE);
                allergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocAllergenAutoModeCheckImage.setVisibility(View.VISIBLE);
                vocOffCheckImage.setVisibility(View.INVISIBLE);

                // Equal levels, for example VOC 1 and halved pollen 1, give the orange ring with
                // both names. Equal levels outside 0 to 2 fall through to the black ring at the
                // end.
                if (status.vocLevel == pollenLevel) {
                    if (status.vocLevel == 0) {
                        ringVocImage.setImageResource(R.drawable.ag6_ring_green);
                        fanSpeedTypeText.setText("GOOD\nVOCs/POLLEN");
                        return;
                    } else if (status.vocLevel == 1) {
                        ringVocImage.setImageResource(R.drawable.ag6_ring_orange);
                        fanSpeedTypeText.setText("MODERATE\nVOCs/POLLEN");
                        return;
                    } else if (status.vocLevel == 2) {
                        ringVocImage.setImageResource(R.drawable.ag6_ring_red);
                        fanSpeedTypeText.setText("HIGH\nVOCs/POLLEN");
                        return;
                    }

                } else if (status.vocLevel <= pollenLevel) {
                    if (pollenLevel == 0) {
                        ringVocImage.setImageResource(R.drawable.ag6_ring_green);
                        fanSpeedTypeText.setText("GOOD\nPOLLEN");
                        return;
                    } else if (pollenLevel == 1) {
                        ringVocImage.setImageResource(R.drawable.ag6_ring_orange);
                        fanSpeedTypeText.setText("MODERATE\nPOLLEN");
                        return;
                    } else if (pollenLevel == 2) {
                        ringVocImage.setImageResource(R.drawable.ag6_ring_red);
                        fanSpeedTypeText.setText("HIGH\nPollen");
                        return;
                    }

                } else {
                    if (status.vocLevel == 0) {
                        ringVocImage.setImageResource(R.drawable.ag6_ring_green);
                        fanSpeedTypeText.setText("GOOD\nVOCs");
                        return;
                    } else if (status.vocLevel == 1) {
                        ringVocImage.setImageResource(R.drawable.ag6_ring_orange);
                        fanSpeedTypeText.setText("MODERATE\nVOCs");
                        return;
                    } else if (status.vocLevel == 2) {
                        ringVocImage.setImageResource(R.drawable.ag6_ring_red);
                        fanSpeedTypeText.setText("HIGH\nVOCs");
                        return;
                    }
                }
            } else if (status.vocAutoOn && !status.allergenAutoOn) { //VOC MODE
                purificationImage.setImageResource(R.drawable.ag6_purification_level_gray_off);
                fanSpeedTypeText.setVisibility(View.VISIBLE);
                autoImage.setImageResource(R.drawable.ag6_auto_on);

                vocAutoModeCheckImage.setVisibility(View.VISIBLE);
                allergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocAllergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocOffCheckImage.setVisibility(View.INVISIBLE);
                if (status.vocLevel == 0) {
                    ringVocImage.setImageResource(R.drawable.ag6_ring_green);
                    fanSpeedTypeText.setText("GOOD\nVOCs");
                    return;
                } else if (status.vocLevel == 1) {
                    ringVocImage.setImageResource(R.drawable.ag6_ring_orange);
                    fanSpeedTypeText.setText("MODERATE\nVOCs");
                    return;
                } else if (status.vocLevel == 2) {
                    ringVocImage.setImageResource(R.drawable.ag6_ring_red);
                    fanSpeedTypeText.setText("HIGH\nVOCs");
                    return;
                }
            } else if (status.allergenAutoOn) { /*ALLERGEN MODE*/
                purificationImage.setImageResource(R.drawable.ag6_purification_level_gray_off);

                vocAutoModeCheckImage.setVisibility(View.INVISIBLE);
                allergenAutoModeCheckImage.setVisibility(View.VISIBLE);
                vocAllergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocOffCheckImage.setVisibility(View.INVISIBLE);

                fanSpeedTypeText.setVisibility(View.VISIBLE);
                autoImage.setImageResource(R.drawable.ag6_auto_on);
                if (pollenLevel == 0) {
                    ringVocImage.setImageResource(R.drawable.ag6_ring_green);
                    fanSpeedTypeText.setText("GOOD\nPOLLEN");
                    return;
                } else if (pollenLevel == 1) {
                    ringVocImage.setImageResource(R.drawable.ag6_ring_orange);
                    fanSpeedTypeText.setText("MODERATE\nPOLLEN");
                    return;
                } else if (pollenLevel == 2) {
                    ringVocImage.setImageResource(R.drawable.ag6_ring_red);
                    fanSpeedTypeText.setText("HIGH\nPOLLEN");
                    return;
                }
            } else { /*OFF MODE*/
                // Both auto modes off: the purification icon goes back to its on drawable and the
                // off row is checked. The label is not touched, so the fan speed label from
                // refreshDisplay stays.
                purificationImage.setImageResource(R.drawable.ag6_purification_level_on);

                vocAutoModeCheckImage.setVisibility(View.INVISIBLE);
                allergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocAllergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocOffCheckImage.setVisibility(View.VISIBLE);
            }

            // no known level: plain ring
            ringVocImage.setImageResource(R.drawable.ag6_ring_black);
        }
    }

    /**
     * Hides the auto popup only when it is showing. Control taps call it first so the popup closes
     * whenever another control is used.
     */
    private void hideAutoPopUp() {
        if (autoPopUpLayout.getVisibility() == View.VISIBLE) {
            autoPopUpLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each tap gets a new packet, and only the flags set below are changed here. Control buttons
     * send and return inside their case. The four mode rows break out to the shared send and popup
     * close at the end.
     */
    @Override
    public void onClick(View v) {

        AirCleanerUtil.OutgoingPacket out = new AirCleanerUtil.OutgoingPacket(getActivity());
        switch (v.getId()) {
            // The power tap sets powerOn and clears modeFlag6 in the same packet.
            case R.id.ag6_power_img:
                hideAutoPopUp();
                out.powerOn = true;
                out.modeFlag6 = false;
                ((HomeActivity) getActivity()).sendCommand(out);
                return;
            case R.id.ag6_timer_img:
                hideAutoPopUp();
                // The up arrow is visible only while refreshDisplay shows the timer. So a tap with
                // the timer hidden sends modeFlag6 true, and a tap with it shown sends modeFlag6
                // false.
                if (timerUpArrowImage.getVisibility() == View.INVISIBLE) {
                    out.modeFlag6 = true;
                    ((HomeActivity) getActivity()).sendCommand(out);
                }else {
                    out.modeFlag6 = false;
                    ((HomeActivity) getActivity()).sendCommand(out);
                }
                return;
            // The arrows only ask the device to step the hour. The new value appears, enlarged,
            // when a later refresh reads the changed hour.
            case R.id.ag6_timer_up_arrow_img:
                hideAutoPopUp();
                out.timerUp = true;
                ((HomeActivity) getActivity()).sendCommand(out);
                return;
            case R.id.ag6_timer_down_arrow_img:
                hideAutoPopUp();
                out.timerDown = true;
                ((HomeActivity) getActivity()).sendCommand(out);
                return;
            // The purification command depends on the current fan speed, so it is built in
            // sendPurificationCommand. That method sends nothing when status is null.
            case R.id.ag6_purification_img:
                hideAutoPopUp();
                sendPurificationCommand(out);
                return;
            case R.id.ag6_oscillation_img:
                hideAutoPopUp();
                out.oscillationToggle = true;
                ((HomeActivity) getActivity()).sendCommand(out);
                return;
            case R.id.ag6_brightness_img:
                hideAutoPopUp();
                out.lightStep = true;
                ((HomeActivity) getActivity()).sendCommand(out);
                return;
            case R.id.ag6_auto_img:
                // The auto icon toggles the popup and sends nothing. Opening it calls
                // updateAirQualityDisplay so the check marks match status before the user picks a
                // row.
                if (autoPopUpLayout.getVisibility() == View.VISIBLE) {
                    autoPopUpLayout.setVisibility(View.GONE);
                    return;
                } else {
                    autoPopUpLayout.setVisibility(View.VISIBLE);
                    updateAirQualityDisplay();
                    return;
                }

            // The four mode rows read status, which is set only by refreshDisplay; while it is
            // null they do nothing. The check marks change before the device answers; the next
            // refresh redraws them from the stored state.
            case R.id.voc_auto_mode_rl:
                if (status == null) return;
                hideAutoPopUp();
                vocAutoModeCheckImage.setVisibility(View.VISIBLE);
                allergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocAllergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocOffCheckImage.setVisibility(View.INVISIBLE);

                // The auto flags are toggles, so each one is set only when the current state
                // differs from the row's target. For example, with VOC on and allergen off,
                // tapping the allergen row sets both toggles. Tapping the row that is already
                // selected sends a packet with neither toggle set.
                if (status.allergenAutoOn) { /* If allergen selected, turn off allergen */
                    out.allergenAutoToggle = true;
                }

                if (!status.vocAutoOn) { /* If voc not selected, select voc auto mode. */
                    out.vocAutoToggle = true;
                }
                break;
            // Target: allergen on and VOC off.
            case R.id.allergen_auto_mode_rl:
                if (status == null) return;
                vocAutoModeCheckImage.setVisibility(View.INVISIBLE);
                allergenAutoModeCheckImage.setVisibility(View.VISIBLE);
                vocAllergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocOffCheckImage.setVisibility(View.INVISIBLE);

                if (status.vocAutoOn) { /* If voc selected, turn off voc */
                    out.vocAutoToggle = true;
                }

                if (!status.allergenAutoOn) { /* If allergen not selected, select allergen auto mode. */
                    out.allergenAutoToggle = true;
                }
                break;
            // Target: both on. Only the flags that are still off get toggled.
            case R.id.voc_allergen_auto_mode_rl:
                if (status == null) return;
                vocAutoModeCheckImage.setVisibility(View.INVISIBLE);
                allergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocAllergenAutoModeCheckImage.setVisibility(View.VISIBLE);
                vocOffCheckImage.setVisibility(View.INVISIBLE);

                if (!status.allergenAutoOn) { /* If allergen not selected, select allergen auto mode. */
                    out.allergenAutoToggle = true;
                }

                if (!status.vocAutoOn) { /* If voc not selected, select voc auto mode. */
                    out.vocAutoToggle = true;
                }
                break;
            // Target: both off. Only the flags that are still on get toggled.
            case R.id.off_mode_rl:
                if (status == null) return;
                vocAutoModeCheckImage.setVisibility(View.INVISIBLE);
                allergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocAllergenAutoModeCheckImage.setVisibility(View.INVISIBLE);
                vocOffCheckImage.setVisibility(View.VISIBLE);

                if (status.allergenAutoOn) { /* If allergen selected, turn off allergen */
                    out.allergenAutoToggle = true;
                }

                if (status.vocAutoOn) { /* If voc selected, turn off voc */
                    out.vocAutoToggle = true;
                }

                break;
            default:
                return;
        }

        ((HomeActivity) getActivity()).sendCommand(out);
        // After any mode row is sent, the popup closes, including for rows that did not call
        // hideAutoPopUp first.
        autoPopUpLayout.setVisibility(View.GONE);
    }

    /**
     * Binds every view field, wires the click listeners and fonts, and sets up the help dialog. It
     * calls refreshDisplay only after all of that, because refreshDisplay uses every bound field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        View rootView = inflater.inflate(R.layout.fragment_home_ag6, container, false);
        Typeface fonts = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HoneywellSans-Medium.otf");
        infoImage = (ImageView) rootView.findViewById(R.id.ag6_info_img);
        fanSpeedSticksImage = (ImageView) rootView.findViewById(R.id.fan_speed_sticks_circle_img);
        timerValueText = (TextView) rootView.findViewById(R.id.timer_value_tv);
        fanSpeedTypeText = (TextView) rootView.findViewById(R.id.fan_speed_type_tv);
        fanSpeedTypeText.setTypeface(fonts);
        timerSetImage = (ImageView) rootView.findViewById(R.id.timer_set_img);
        timerUpArrowImage = (ImageView) rootView.findViewById(R.id.ag6_timer_up_arrow_img);
        timerUpArrowImage.setOnClickListener(this);
        timerDownArrowImage = (ImageView) rootView.findViewById(R.id.ag6_timer_down_arrow_img);
        timerDownArrowImage.setOnClickListener(this);
        timerImage = (ImageView) rootView.findViewById(R.id.ag6_timer_img);
        timerImage.setOnClickListener(this);
        autoImage = (ImageView) rootView.findViewById(R.id.ag6_auto_img);
        autoImage.setOnClickListener(this);
        purificationImage = (ImageView) rootView.findViewById(R.id.ag6_purification_img);
        purificationImage.setOnClickListener(this);
        oscillationImage = (ImageView) rootView.findViewById(R.id.ag6_oscillation_img);
        oscillationImage.setOnClickListener(this);
        brightnessImage = (ImageView) rootView.findViewById(R.id.ag6_brightness_img);
        brightnessImage.setOnClickListener(this);
        // Starts the brightness icon in its off look until a refresh applies the stored light
        // level.
        brightnessImage.setImageResource(R.drawable.ag6_brightness_blackoff);
        ringVocImage = (ImageView) rootView.findViewById(R.id.ring_voc_img);
        ImageView autoPopUpImage = (ImageView) rootView.findViewById(R.id.auto_pop_up_img);
        autoPopUpLayout = (FrameLayout) rootView.findViewById(R.id.auto_pop_up_fl);
        LinearLayout controlsLl = (LinearLayout) rootView.findViewById(R.id.controls_ll);
        LinearLayout listItemLL = (LinearLayout) rootView.findViewById(R.id.list_items_ll);
        vocAutoModeLayout = (RelativeLayout) rootView.findViewById(R.id.voc_auto_mode_rl);
        vocAutoModeLayout.setOnClickListener(this);
        allergenAutoModeLayout = (RelativeLayout) rootView.findViewById(R.id.allergen_auto_mode_rl);
        allergenAutoModeLayout.setOnClickListener(this);
        vocAllergenAutoModeLayout = (RelativeLayout) rootView.findViewById(R.id.voc_allergen_auto_mode_rl);
        vocAllergenAutoModeLayout.setOnClickListener(this);
        offModeLayout = (RelativeLayout) rootView.findViewById(R.id.off_mode_rl);
        offModeLayout.setOnClickListener(this);
        autoImage.setOnClickListener(this);
        vocAutoModeCheckImage = (ImageView) rootView.findViewById(R.id.voc_auto_mode_check_img);
        allergenAutoModeCheckImage = (ImageView) rootView.findViewById(R.id.allergen_auto_mode_check_img);
        vocAllergenAutoModeCheckImage = (ImageView) rootView.findViewById(R.id.voc_allergen_auto_mode_check_img);
        vocOffCheckImage = (ImageView) rootView.findViewById(R.id.voc_off_check_img);
        powerImage = (ImageView) rootView.findViewById(R.id.ag6_power_img);
        powerImage.setOnClickListener(this);
        Typeface timerFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DS-DIGIB.TTF");
        timerValueText.setTypeface(timerFont);

        // Each info tap builds a new untitled dialog from the help layout. The close icon and the
        // dismiss button both just dismiss it.
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog headerDialog = new Dialog(getActivity());
                headerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                headerDialog.setContentView(R.layout.ag6_help_dialog);
                // A transparent window background lets only the dialog layout's own drawing show
                // around its content.
                headerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
                Button dismissBtn = (Button) headerDialog.findViewById(R.id.ag6_info_dismiss_btn);
                ImageView closeBtn = (ImageView) headerDialog.findViewById(R.id.ag6_info_x_close_img);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        headerDialog.dismiss();
                    }
                });
                dismissBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        headerDialog.dismiss();
                    }
                });
                headerDialog.show();
            }
        });

        // Draws the stored state right away, so a recreated view shows the last known device state
        // without waiting for a new packet.
        refreshDisplay();

        return rootView;
    }

    // Sets the flag matching the current purification mode and sends it
    private void sendPurificationCommand(AirCleanerUtil.OutgoingPacket out) {
        // Does nothing while status is null. So a purification tap before the first refresh sends
        // no packet.
        if (status != null) {
            // Speed n sets the flag numbered (n+1)%6+1. For example, speed 2 sets ag6Mode4 and
            // speed 5 wraps round to ag6Mode1.
            switch (status.inFanSpeedAg6) {
                case 0:
                    out.ag6Mode2 = true;
                    break;
                case 1:
                    out.ag6Mode3 = true;
                    break;
                case 2:
                    out.ag6Mode4 = true;
                    break;
                case 3:
                    out.ag6Mode5 = true;
                    break;
                case 4:
                    out.ag6Mode6 = true;
                    break;
                case 5:
                    out.ag6Mode1 = true;
                    break;
                // An unknown speed returns before sending, so no packet goes out with no mode flag
                // set.
                default:
                    return;
            }
            ((HomeActivity) getActivity()).sendCommand(out);
        }
    }

    /**
     * Ends the enlargement started in refreshDisplay. It shrinks the digits back to 16, clears
     * timerActive and brings back the set icon.
     */
    Runnable hideTimerTask = new Runnable() {
        @Override
        public void run() {
            timerValueText.setTextSize(16);
            System.out.println("Timerset is visible in handler +++ ");
            timerActive = false;
            // The set icon returns only if the digits are still visible. If the timer was switched
            // off during the 2500 ms delay, the digits are gone and the icon stays hidden.
            timerSetImage.setVisibility(timerValueText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    };
}
