/*
 * Edits one of three air-cleaner schedules (weekdays, weekends or any day, chosen by an intent
 * extra) and returns it to the caller as an outgoing packet. onCreate decodes the last stored
 * device state from shared preferences. populateOptions and restoreSelections then copy its day
 * flags, times and levels into the day toggles, the selections map and the timeRange text. The
 * expandable list adapter and the toggle and list listeners change those same fields, and each
 * change calls updateSaveButton, which enables Save only when every required choice is present.
 * Save parses the time range, writes the choices into a new packet and back into scheduleData, and
 * finishes with the built packet. Devices recorded as DeviceAg6 get an oscillation group and free
 * day choices in every schedule; other devices get fixed days for weekday and weekend schedules.
 */
package kaz.aircleaner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.ui.PreferenceUtils;
import app.ui.PrefsHelper;
import util.BluetoothUtils;
import util.DayOptionSet;

/**
 * Serves as the click listener for both the back image and the Save button; onClick tells them
 * apart by view id.
 */
public class ScheduleSettingsV2Activity extends FragmentActivity implements View.OnClickListener {

    /**
     * Result code set by the back button so the caller can tell that nothing was saved. Save
     * returns RESULT_OK with the packet instead.
     */
    public static int RESULT_NO_CHANGE = 9992;
    /**
     * Each flag is raised when a value for its group becomes known, either from stored data with
     * non-zero times or from a child click. updateSaveButton needs all of them, oscillation only
     * on DeviceAg6. Nothing in this activity sets them back to false.
     */
    private boolean purificationSet, brightnessSet, oscillationSet;
    /**
     * Start and end times as two "h:mm a" strings joined by " - ", e.g. "7:05 PM - 9:30 AM". Stays
     * null until restoreSelections or the adapter callback sets it.
     */
    private String timeRange;
    private ImageView backImage;
    ScheduleTimeAdapter adapter;
    ExpandableListView listView;
    List<String> groupTitles;
    HashMap<String,List<String>> childItems;
    /**
     * Maps a list group position to the chosen child position: 0 is purification, 1 is brightness
     * and, on DeviceAg6, 2 is oscillation. The same map object is also handed to the adapter.
     */
    HashMap<Integer,Integer> selections;
    private ToggleButton sundayToggle, mondayToggle, tuesdayToggle, wednesdayToggle, thursdayToggle, fridayToggle, saturdayToggle;
    /**
     * Last stored device state, decoded in onCreate. Save also writes the edited schedule back
     * into it so populateOptions can rebuild the day sets.
     */
    private AirCleanerUtil.IncomingPacket scheduleData;
    private DayOptionSet anyDayOptions, weekdayOptions, weekendOptions;
    private Button saveButton;
    /**
     * Which schedule is edited, held as an enum ordinal taken from the intent. It is compared
     * against both DayType and ScheduleSettingsActivity.ScheduleDayType ordinals.
     */
    int dayMode;

    /**
     * Save needs at least one checked day. An empty week makes this false and keeps Save disabled.
     */
    private boolean hasAnyDaySelected() {
        return sundayToggle.isChecked() || mondayToggle.isChecked() || tuesdayToggle.isChecked() || wednesdayToggle.isChecked() || thursdayToggle.isChecked() || fridayToggle.isChecked() || saturdayToggle.isChecked();
    }

    /**
     * Checks that timeRange names two different times. Each half is cut at the colon and at the
     * following space, so "7:30 PM - 7:30 PM" gives 19:30 twice and returns false, while "12:00 AM
     * - 1:00 AM" gives 0:00 and 1:00 and returns true. Null or empty text returns false. Text not
     * shaped as "h:mm a - h:mm a" throws from the parsing calls.
     */
    private boolean isTimeRangeValid() {
        if(!TextUtils.isEmpty(timeRange)) {
            String[] times = timeRange.split(" - ");
            int timerOnHour = Integer.parseInt(times[0].substring(0, times[0].indexOf(":"))), timerOffHour = Integer.parseInt(times[1].substring(0, times[1].indexOf(":")));
            int timerOnMinute = Integer.parseInt(times[0].substring(times[0].indexOf(":") + 1, times[0].indexOf(" "))), timerOffMinute = Integer.parseInt(times[1].substring(times[1].indexOf(":") + 1, times[1].indexOf(" ")));

            // 12 becomes 0 before the PM check, so 12 AM ends as hour 0 and 12 PM as 0 + 12 = 12.
            // This is the usual 12-hour to 24-hour rule.
            if (timerOnHour == 12)
                timerOnHour = 0;

            // The PM marker comes from English resources because restoreSelections formats the
            // range with Locale.US, whatever language the device uses.
            if (times[0].contains(getEnglishResources().getString(R.string.PM)))
                timerOnHour = timerOnHour + 12;

            if (timerOffHour == 12)
                timerOffHour = 0;

            if (times[1].contains(getEnglishResources().getString(R.string.PM)))
                timerOffHour = timerOffHour + 12;

            // All four parts zero is 12:00 AM to 12:00 AM. That is the text restoreSelections
            // produces when no times are stored.
            if (timerOffHour == 0 && timerOnHour == 0 && timerOffMinute == 0 && timerOnMinute == 0)
                return false;

            // Any zero-length range is refused as well, e.g. "6:15 PM - 6:15 PM".
            if (timerOffHour == timerOnHour && timerOffMinute == timerOnMinute)
                return false;
        } else return false;

        return true;
    }

    /**
     * Builds the group titles and child option lists for the adapter. The title order fixes the
     * group positions used as keys in selections: purification 0, brightness 1, then oscillation 2
     * on DeviceAg6, and Time last. Child lists are keyed by title, and Time gets none here.
     */
    private void initGroups() {
        groupTitles = new ArrayList<>();
        childItems = new HashMap<>();

        groupTitles.add("Purification Level");
        groupTitles.add("Brightness");

        // The device type is the last connected device stored in preferences. The match is
        // case-insensitive, and a missing value counts as not DeviceAg6. Every device-specific
        // branch in this class repeats this same test.
        if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
            groupTitles.add("Oscillation");
        }

        groupTitles.add("Time");

        // A child's position in this list is the purification value sent on Save. Positions 0 to 7
        // on DeviceAg6 and 0 to 5 on other devices therefore stand for different names. The two
        // auto modes come last in both lists.
        List<String> purificationOptions = new ArrayList<>();
        if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
            purificationOptions.add("Sleep");
            purificationOptions.add("Quiet Clean");
            purificationOptions.add("General");
            purificationOptions.add("Pet");
            purificationOptions.add("Pollen");
            purificationOptions.add("Max");
        } else {
            purificationOptions.add("Quiet Clean");
            purificationOptions.add("General Clean");
            purificationOptions.add("Pollen");
            purificationOptions.add("Turbo");
        }
        purificationOptions.add("VOC Auto Mode");
        purificationOptions.add("Pollen Auto Mode");

        // Positions 0, 1 and 2 are Off, Low and High. restoreSelections and onClick convert
        // between these positions and the reversed device levels.
        List<String> brightnessOptions = new ArrayList<>();
        brightnessOptions.add("Off");
        brightnessOptions.add("Low");
        brightnessOptions.add("High");

        childItems.put(groupTitles.get(0), purificationOptions);
        childItems.put(groupTitles.get(1), brightnessOptions);

        if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
            List<String> oscillationOptions = new ArrayList<>();
            oscillationOptions.add("Off");
            oscillationOptions.add("On");

            childItems.put(groupTitles.get(2), oscillationOptions);
        }
    }

    /**
     * Rebuilds the three DayOptionSets from the packet. With null data they stay empty and
     * setDays is never called. In every flag group, index 1 is Monday and 7 is Sunday.
     */
    private void populateOptions(AirCleanerUtil.IncomingPacket modeData) {

        anyDayOptions = new DayOptionSet();
        weekdayOptions = new DayOptionSet();
        weekendOptions = new DayOptionSet();

        ArrayList<String> anyDayOptionsList = new ArrayList<>();
        ArrayList<String> weekdayOptionsList = new ArrayList<>();
        ArrayList<String> weekendOptionsList = new ArrayList<>();

        if (modeData != null) {

            // On DeviceAg6 each set follows one group of stored flags: weekdays from inFlag,
            // weekends from inWeekdayFlag and any day from inLockFlag. Each set lists only the
            // days whose flag is true.
            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                if (modeData.inFlag1)
                    weekdayOptionsList.add(DayOptionSet.MONDAY);

                if (modeData.inFlag2)
                    weekdayOptionsList.add(DayOptionSet.TUESDAY);

                if (modeData.inFlag3)
                    weekdayOptionsList.add(DayOptionSet.WEDNESDAY);

                if (modeData.inFlag4)
                    weekdayOptionsList.add(DayOptionSet.THURSDAY);

                if (modeData.inFlag5)
                    weekdayOptionsList.add(DayOptionSet.FRIDAY);

                if (modeData.inFlag6)
                    weekdayOptionsList.add(DayOptionSet.SATURDAY);

                if (modeData.inFlag7)
                    weekdayOptionsList.add(DayOptionSet.SUNDAY);
            } else {
                // Other devices always get Monday to Friday for the weekday set, whatever the
                // stored flags say.
                weekdayOptionsList.add(DayOptionSet.MONDAY);
                weekdayOptionsList.add(DayOptionSet.TUESDAY);
                weekdayOptionsList.add(DayOptionSet.WEDNESDAY);
                weekdayOptionsList.add(DayOptionSet.THURSDAY);
                weekdayOptionsList.add(DayOptionSet.FRIDAY);
            }

            if (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                if (modeData.inWeekdayFlag1)
                    weekendOptionsList.add(DayOptionSet.MONDAY);

                if (modeData.inWeekdayFlag2)
                    weekendOptionsList.add(DayOptionSet.TUESDAY);

                if (modeData.inWeekdayFlag3)
                    weekendOptionsList.add(DayOptionSet.WEDNESDAY);

                if (modeData.inWeekdayFlag4)
                    weekendOptionsList.add(DayOptionSet.THURSDAY);

                if (modeData.inWeekdayFlag5)
                    weekendOptionsList.add(DayOptionSet.FRIDAY);

                if (modeData.inWeekdayFlag6)
                    weekendOptionsList.add(DayOptionSet.SATURDAY);

                if (modeData.inWeekdayFlag7)
                    weekendOptionsList.add(DayOptionSet.SUNDAY);
            } else {
                // Likewise, other devices always get Saturday and Sunday for the weekend set.
                weekendOptionsList.add(DayOptionSet.SATURDAY);
                weekendOptionsList.add(DayOptionSet.SUNDAY);
            }

            if (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                if (modeData.inLockFlag1)
                    anyDayOptionsList.add(DayOptionSet.MONDAY);

                if (modeData.inLockFlag2)
                    anyDayOptionsList.add(DayOptionSet.TUESDAY);

                if (modeData.inLockFlag3)
                    anyDayOptionsList.add(DayOptionSet.WEDNESDAY);

                if (modeData.inLockFlag4)
                    anyDayOptionsList.add(DayOptionSet.THURSDAY);

                if (modeData.inLockFlag5)
                    anyDayOptionsList.add(DayOptionSet.FRIDAY);

                if (modeData.inLockFlag6)
                    anyDayOptionsList.add(DayOptionSet.SATURDAY);

                if (modeData.inLockFlag7)
                    anyDayOptionsList.add(DayOptionSet.SUNDAY);
            } else {
                // Any-day days come from the lock flags on both device types, so this branch
                // builds the same list as the DeviceAg6 branch.
                if (modeData.inLockFlag1)
                    anyDayOptionsList.add(DayOptionSet.MONDAY);

                if (modeData.inLockFlag2)
                    anyDayOptionsList.add(DayOptionSet.TUESDAY);

                if (modeData.inLockFlag3)
                    anyDayOptionsList.add(DayOptionSet.WEDNESDAY);

                if (modeData.inLockFlag4)
                    anyDayOptionsList.add(DayOptionSet.THURSDAY);

                if (modeData.inLockFlag5)
                    anyDayOptionsList.add(DayOptionSet.FRIDAY);

                if (modeData.inLockFlag6)
                    anyDayOptionsList.add(DayOptionSet.SATURDAY);

                if (modeData.inLockFlag7)
                    anyDayOptionsList.add(DayOptionSet.SUNDAY);
            }

            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                weekendOptions.setDays(weekendOptionsList);
                weekdayOptions.setDays(weekdayOptionsList);
                anyDayOptions.setDays(anyDayOptionsList);
            } else {
                weekendOptions.setDays(weekendOptionsList);
                anyDayOptions.setDays(anyDayOptionsList);
                weekdayOptions.setDays(weekdayOptionsList);
            }
        }
    }

    /**
     * Copies scheduleData into the toggles, selections and timeRange for the current dayMode, and
     * does nothing when no state was decoded. A setChecked call that changes a toggle fires that
     * toggle's listener and so updateSaveButton. This method therefore has to run after saveButton
     * is assigned in onCreate.
     */
    private void restoreSelections() {
        if(scheduleData != null) {
            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                // DeviceAg6 shows the stored days of the chosen schedule: inFlag for weekdays,
                // inWeekdayFlag for weekends and inLockFlag for any other mode.
                if (dayMode == ScheduleSettingsActivity.ScheduleDayType.Weekdays.ordinal()) {
                    mondayToggle.setChecked(scheduleData.inFlag1);
                    tuesdayToggle.setChecked(scheduleData.inFlag2);
                    wednesdayToggle.setChecked(scheduleData.inFlag3);
                    thursdayToggle.setChecked(scheduleData.inFlag4);
                    fridayToggle.setChecked(scheduleData.inFlag5);
                    saturdayToggle.setChecked(scheduleData.inFlag6);
                    sundayToggle.setChecked(scheduleData.inFlag7);
                } else if (dayMode == ScheduleSettingsActivity.ScheduleDayType.Weekends.ordinal()) {
                    mondayToggle.setChecked(scheduleData.inWeekdayFlag1);
                    tuesdayToggle.setChecked(scheduleData.inWeekdayFlag2);
                    wednesdayToggle.setChecked(scheduleData.inWeekdayFlag3);
                    thursdayToggle.setChecked(scheduleData.inWeekdayFlag4);
                    fridayToggle.setChecked(scheduleData.inWeekdayFlag5);
                    saturdayToggle.setChecked(scheduleData.inWeekdayFlag6);
                    sundayToggle.setChecked(scheduleData.inWeekdayFlag7);
                } else {
                    mondayToggle.setChecked(scheduleData.inLockFlag1);
                    tuesdayToggle.setChecked(scheduleData.inLockFlag2);
                    wednesdayToggle.setChecked(scheduleData.inLockFlag3);
                    thursdayToggle.setChecked(scheduleData.inLockFlag4);
                    fridayToggle.setChecked(scheduleData.inLockFlag5);
                    saturdayToggle.setChecked(scheduleData.inLockFlag6);
                    sundayToggle.setChecked(scheduleData.inLockFlag7);
                }
            } else if (dayMode == ScheduleSettingsActivity.ScheduleDayType.Weekdays.ordinal() || dayMode == ScheduleSettingsActivity.ScheduleDayType.Weekends.ordinal()) {
                // other devices use fixed days for weekday and weekend schedules
                if (dayMode == ScheduleSettingsActivity.ScheduleDayType.Weekdays.ordinal()) {
                    // The background colours are set here together with the checked state, the
                    // selected colour for checked days and the unselected colour for the rest.
                    mondayToggle.setChecked(true);
                    mondayToggle.setBackgroundColor(getResources().getColor(R.color.rename_font_color));
                    tuesdayToggle.setChecked(true);
                    tuesdayToggle.setBackgroundColor(getResources().getColor(R.color.rename_font_color));
                    wednesdayToggle.setChecked(true);
                    wednesdayToggle.setBackgroundColor(getResources().getColor(R.color.rename_font_color));
                    thursdayToggle.setChecked(true);
                    thursdayToggle.setBackgroundColor(getResources().getColor(R.color.rename_font_color));
                    fridayToggle.setChecked(true);
                    fridayToggle.setBackgroundColor(getResources().getColor(R.color.rename_font_color));
                    saturdayToggle.setChecked(false);
                    saturdayToggle.setBackgroundColor(getResources().getColor(R.color.days_unselect_bg));
                    sundayToggle.setChecked(false);
                    sundayToggle.setBackgroundColor(getResources().getColor(R.color.days_unselect_bg));
                } else {
                    mondayToggle.setChecked(false);
                    mondayToggle.setBackgroundColor(getResources().getColor(R.color.days_unselect_bg));
                    tuesdayToggle.setChecked(false);
                    tuesdayToggle.setBackgroundColor(getResources().getColor(R.color.days_unselect_bg));
                    wednesdayToggle.setChecked(false);
                    wednesdayToggle.setBackgroundColor(getResources().getColor(R.color.days_unselect_bg));
                    thursdayToggle.setChecked(false);
                    thursdayToggle.setBackgroundColor(getResources().getColor(R.color.days_unselect_bg));
                    fridayToggle.setChecked(false);
                    fridayToggle.setBackgroundColor(getResources().getColor(R.color.days_unselect_bg));
                    saturdayToggle.setChecked(true);
                    saturdayToggle.setBackgroundColor(getResources().getColor(R.color.rename_font_color));
                    sundayToggle.setChecked(true);
                    sundayToggle.setBackgroundColor(getResources().getColor(R.color.rename_font_color));
                }

                // With all seven disabled, the user cannot change the fixed days. The any-day
                // branch below leaves the toggles enabled.
                mondayToggle.setEnabled(false);
                tuesdayToggle.setEnabled(false);
                wednesdayToggle.setEnabled(false);
                thursdayToggle.setEnabled(false);
                fridayToggle.setEnabled(false);
                saturdayToggle.setEnabled(false);
                sundayToggle.setEnabled(false);
            } else {
                // Any-day schedules on other devices use the stored lock flags and stay editable.
                mondayToggle.setChecked(scheduleData.inLockFlag1);
                tuesdayToggle.setChecked(scheduleData.inLockFlag2);
                wednesdayToggle.setChecked(scheduleData.inLockFlag3);
                thursdayToggle.setChecked(scheduleData.inLockFlag4);
                fridayToggle.setChecked(scheduleData.inLockFlag5);
                saturdayToggle.setChecked(scheduleData.inLockFlag6);
                sundayToggle.setChecked(scheduleData.inLockFlag7);
            }

            // The zero defaults leave every value at 0 when dayMode matches none of the three
            // ordinals, and that later reads as an unset schedule.
            int onHour=0, onMinute=0, offHour=0, offMinute=0, purificationLevel=0, brightnessLevel=0;

            // brightness is stored reversed: level 2 is list position 0
            if (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                // Each schedule keeps its four time values and two levels in its own group of
                // packet fields. onClick writes the same fields on Save, so the two mappings must
                // change together. Both device branches here read identical fields.
                if (dayMode == DayType.Weekdays.ordinal()) {
                    onHour = scheduleData.inTimerOnHour;
                    onMinute = scheduleData.inTimerOffHour;
                    offHour = scheduleData.inDay3Start;
                    offMinute = scheduleData.inDay4Start;

                    // Example: a stored 0 gives 2 - 0 = 2, which is list position 2, High.
                    brightnessLevel = 2 - scheduleData.inTimerOffMinute;
                    purificationLevel = scheduleData.inTimerOnMinute;
                } else if (dayMode == DayType.Weekends.ordinal()) {
                    onHour = scheduleData.inScheduleStartHour;
                    onMinute = scheduleData.inScheduleEndHour;
                    offHour = scheduleData.inDay4End;
                    offMinute = scheduleData.inDay5Start;

                    brightnessLevel = 2 - scheduleData.inScheduleEndMinute;
                    purificationLevel = scheduleData.inScheduleStartMinute;
                } else if (dayMode == DayType.Any_Day.ordinal()) {
                    onHour = scheduleData.inDay1Start;
                    onMinute = scheduleData.inDay2Start;
                    offHour = scheduleData.inDay5End;
                    offMinute = scheduleData.inDay6End;

                    brightnessLevel = 2 - scheduleData.inDay2End;
                    purificationLevel = scheduleData.inDay1End;
                }
            } else {
                if (dayMode == DayType.Weekdays.ordinal()) {
                    onHour = scheduleData.inTimerOnHour;
                    onMinute = scheduleData.inTimerOffHour;
                    offHour = scheduleData.inDay3Start;
                    offMinute = scheduleData.inDay4Start;

                    brightnessLevel = 2 - scheduleData.inTimerOffMinute;
                    purificationLevel = scheduleData.inTimerOnMinute;
                } else if (dayMode == DayType.Weekends.ordinal()) {
                    onHour = scheduleData.inScheduleStartHour;
                    onMinute = scheduleData.inScheduleEndHour;
                    offHour = scheduleData.inDay4End;
                    offMinute = scheduleData.inDay5Start;

                    brightnessLevel = 2 - scheduleData.inScheduleEndMinute;
                    purificationLevel = scheduleData.inScheduleStartMinute;
                } else if (dayMode == DayType.Any_Day.ordinal()) {
                    onHour = scheduleData.inDay1Start;
                    onMinute = scheduleData.inDay2Start;
                    offHour = scheduleData.inDay5End;
                    offMinute = scheduleData.inDay6End;

                    brightnessLevel = 2 - scheduleData.inDay2End;
                    purificationLevel = scheduleData.inDay1End;
                }
            }

            // All-zero times count as no stored schedule. Purification then stays unselected and
            // must be chosen by hand before Save is enabled.
            if(onHour != 0 || onMinute != 0 || offHour != 0 || offMinute != 0) {
                selections.put(0, purificationLevel);
                purificationSet = true;
            }

            // Oscillation is restored from the schedule's enabled flag and marked set even when
            // all the times are zero. Disabled gives position 0 (Off) and enabled gives 1 (On).
            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                if(dayMode == DayType.Weekdays.ordinal()) {
                    if (!scheduleData.inDay3Enabled)
                        selections.put(2, 0);
                    else
                        selections.put(2, 1);

                    oscillationSet = true;
                } else if (dayMode == DayType.Weekends.ordinal()) {
                    if (!scheduleData.inDay4Enabled)
                        selections.put(2, 0);
                    else
                        selections.put(2, 1);

                    oscillationSet = true;
                } else if (dayMode == DayType.Any_Day.ordinal()) {
                    if (!scheduleData.inDay5Enabled)
                        selections.put(2, 0);
                    else
                        selections.put(2, 1);

                    oscillationSet = true;
                }
            }

            // Only results 0, 1 and 2 match a case. A stored value outside 0 to 2 leaves
            // brightness unselected, and so do all-zero times.
            switch(brightnessLevel) {
                case 0:
                    if(onHour != 0 || onMinute != 0 || offHour != 0 || offMinute != 0) {
                        selections.put(1, 0);
                        brightnessSet = true;
                    }
                    break;

                case 1:
                    if(onHour != 0 || onMinute != 0 || offHour != 0 || offMinute != 0) {
                        selections.put(1, 1);
                        brightnessSet = true;
                    }
                    break;

                case 2:
                    if(onHour != 0 || onMinute != 0 || offHour != 0 || offMinute != 0) {
                        selections.put(1, 2);
                        brightnessSet = true;
                    }
                    break;
            }

            // Formats with Locale.US and the default time zone, so the text carries the English
            // AM/PM marker that isTimeRangeValid and onClick look for.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
            sdf.setTimeZone(Calendar.getInstance().getTimeZone());
            // The deprecated Date(year, month, day, hour, minute) constructor builds a local time,
            // and only the hour and minute appear in "h:mm a". For example, 19 and 5 give "7:05
            // PM". All-zero times give "12:00 AM - 12:00 AM", which isTimeRangeValid rejects.
            timeRange = sdf.format(new Date(1970, 1, 1, onHour, onMinute)) + " - " + sdf.format(new Date(1970, 1, 1, offHour, offMinute));
        }
    }

    /**
     * Enables Save with the selected colours when every required choice is present, and otherwise
     * disables it with the inactive colours. It runs after each toggle change, child click and
     * time range change, and once more at the end of the restore in onCreate.
     */
    public void updateSaveButton() {
        boolean canSave;

        // DeviceAg6 also needs an oscillation choice. The time range text is parsed again on every
        // call.
        if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6"))
            canSave = brightnessSet && purificationSet && isTimeRangeValid() && hasAnyDaySelected() && oscillationSet;
        else canSave = brightnessSet && purificationSet && isTimeRangeValid() && hasAnyDaySelected();

        if(canSave) {
            saveButton.setEnabled(true);
            saveButton.setBackgroundColor(getResources().getColor(R.color.rename_font_color));
            saveButton.setTextColor(Color.WHITE);
        }
        else
        {
            saveButton.setEnabled(false);
            saveButton.setBackgroundColor(getResources().getColor(R.color.settings_save_btn_color));
            saveButton.setTextColor(getResources().getColor(R.color.settings_save_text_color));
        }

        if(dayMode == (ScheduleSettingsActivity.ScheduleDayType.Weekdays.ordinal())) {

        } else if (dayMode == (ScheduleSettingsActivity.ScheduleDayType.Weekends.ordinal())) {

        } else {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_schedule_settings);

        // When the extra is missing, the screen edits the any-day schedule.
        dayMode = getIntent().getIntExtra("kaz.aircleaner.SCHEDULEMESSAGE", DayType.Any_Day.ordinal());

        listView = findViewById(R.id.schedule_settings_ex_lv);
        // Titles and child lists must exist before the adapter is built further down.
        initGroups();

        // Created before restoreSelections, which fills it from the stored data.
        selections = new HashMap<>();

        sundayToggle = findViewById(R.id.sunday_tv);
        // Every day toggle checks Save again on each change. This includes changes made by
        // restoreSelections through setChecked.
        sundayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSaveButton();
            }
        });

        mondayToggle = findViewById(R.id.monday_tv);
        mondayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSaveButton();
            }
        });

        tuesdayToggle = findViewById(R.id.tuesday_tv);
        tuesdayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSaveButton();
            }
        });

        wednesdayToggle = findViewById(R.id.wednesday_tv);
        wednesdayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSaveButton();
            }
        });

        thursdayToggle = findViewById(R.id.thursday_tv);
        thursdayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSaveButton();
            }
        });

        fridayToggle = findViewById(R.id.friday_Tv);
        fridayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSaveButton();
            }
        });

        saturdayToggle = findViewById(R.id.saturday_tv);
        saturdayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSaveButton();
            }
        });

        saveButton = findViewById(R.id.settings_save_btn);
        // Starts disabled. The updateSaveButton call after the restore sets the real state.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this);

        // Reads the stored device state as Base64 text from the app's private preferences under a
        // key from PrefsHelper, then decodes and parses it into a packet. If reading, decoding or
        // parsing throws, scheduleData stays null. restoreSelections then does nothing, and Save
        // stays disabled until the user makes every choice.
        try {
            String encodedState;
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            encodedState = prefs.getString(PrefsHelper.storedStateKey(this), "");
            scheduleData = new AirCleanerUtil.IncomingPacket(Base64.decode(encodedState.getBytes(), Base64.DEFAULT));
            populateOptions(scheduleData);
        } catch (Exception e) {

        }

        // Runs after saveButton and selections exist, because it calls setChecked and fills the
        // map.
        restoreSelections();
        updateSaveButton();

        // The adapter gets the same titles, child lists and selections map. Its callback stores
        // the new range text and checks Save again.
        adapter = new ScheduleTimeAdapter(getBaseContext(), dayMode, scheduleData, groupTitles, childItems, selections, new OnTimeRangeListener() {
            @Override
            public void onTimeRangeChanged(String data) {
                timeRange = data;
                updateSaveButton();
            }
        });

        listView.setAdapter(adapter);

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int lastExpandedPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding a different group collapses the previously expanded one. While a group
                // is open, the list gets a 120 dp top margin and a 100 dp bottom margin.
                if (groupPosition != lastExpandedPosition) {
                    listView.collapseGroup(lastExpandedPosition);
                    lastExpandedPosition = groupPosition;
                }

                ((ViewGroup.MarginLayoutParams)listView.getLayoutParams()).setMargins(0, BluetoothUtils.dpToPx(getBaseContext(), 120), 0, BluetoothUtils.dpToPx(getBaseContext(), 100));
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Marks the clicked group as chosen, checks Save, records the child position under
                // the group position and redraws the list. updateSaveButton reads the flags and
                // not this map, so calling it before the put gives the same outcome. Returning
                // true consumes the click.
                if(groupPosition == 0)
                    purificationSet = true;
                else if (groupPosition == 1)
                    brightnessSet = true;
                else if (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6") && groupPosition == 2)
                    oscillationSet = true;

                updateSaveButton();

                selections.put(groupPosition, childPosition);
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        // Collapsing sets the bottom margin back to 0 and keeps the 120 dp top margin.
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                ((ViewGroup.MarginLayoutParams)listView.getLayoutParams()).setMargins(0, BluetoothUtils.dpToPx(getBaseContext(), 120), 0, 0);
            }
        });

        // Both back and Save are handled in onClick.
        backImage = findViewById(R.id.schedule_back_img);
        backImage.setOnClickListener(this);
    }

    /**
     * Schedule kinds whose ordinals are carried in dayMode. The intent default and the field
     * lookups in restoreSelections compare against these ordinals.
     */
    public enum DayType {
        Weekdays,
        Weekends,
        Any_Day
    }

    /**
     * The adapter reports a newly chosen time range through this callback. isTimeRangeValid and
     * onClick parse the text as two "h:mm a" times joined by " - ".
     */
    public interface OnTimeRangeListener {

        void onTimeRangeChanged(String selectedTimeRange);
    }

    /**
     * Sets the default locale back on the configuration read from getResources, the same
     * configuration whose locale getEnglishResources sets to English.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(Locale.getDefault());
    }

    // English resources, used to recognise the AM/PM marker in the formatted time range
    public Resources getEnglishResources() {
        // Each call creates a new Resources from the app assets, the current display metrics and a
        // configuration whose locale is English.
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale("en");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new Resources(getAssets(), dm, conf);
    }

    /**
     * Handles back and Save. Save relies on updateSaveButton having enabled it: timeRange must
     * parse, and selections must hold keys 0 and 1 (and 2 on DeviceAg6). The keys are there
     * because each set flag is raised together with a put into selections.
     */
    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.schedule_back_img:
                // Returns no intent, and closes without a transition animation.
                setResult(RESULT_NO_CHANGE);
                finish();
                overridePendingTransition(0, 0);
                break;

            case R.id.settings_save_btn:
                AirCleanerUtil.OutgoingPacket packetOut;
                packetOut = new AirCleanerUtil.OutgoingPacket(this);

                // Same parsing as isTimeRangeValid, giving 24-hour values. For example, "9:30 PM -
                // 6:00 AM" gives an on time of 21:30 and an off time of 6:00.
                String[] times = timeRange.split(" - ");
                int timerOnHour = Integer.parseInt(times[0].substring(0, times[0].indexOf(":"))), timerOffHour = Integer.parseInt(times[1].substring(0, times[1].indexOf(":")));
                int timerOnMinute = Integer.parseInt(times[0].substring(times[0].indexOf(":")+1, times[0].indexOf(" "))), timerOffMinute = Integer.parseInt(times[1].substring(times[1].indexOf(":")+1, times[1].indexOf(" ")));

                // Both 12 checks run before the PM checks, so 12 PM still ends as 12 and 12 AM as
                // 0.
                if(timerOnHour == 12)
                    timerOnHour = 0;

                if(timerOffHour == 12)
                    timerOffHour = 0;

                if(times[0].contains(getEnglishResources().getString(R.string.PM)))
                    timerOnHour = timerOnHour + 12;

                if(times[1].contains(getEnglishResources().getString(R.string.PM)))
                    timerOffHour = timerOffHour + 12;

                // Group 1 is brightness and group 0 is purification, following the title order
                // from initGroups.
                int brightnessSelection = selections.get(1);
                int purificationSelection = selections.get(0);

                // brightness is sent reversed: list position 0 is level 2
                int brightnessLevel;
                // Any position other than 0 or 1, such as High at 2, is sent as level 0.
                if (brightnessSelection == 0)
                    brightnessLevel = 2;
                else if (brightnessSelection == 1)
                    brightnessLevel = 1;
                else
                    brightnessLevel = 0;

                // Weekday schedule. On DeviceAg6 the seven toggles go, Monday first, into
                // scheduleDay7Enabled and then weekdayFlag1 to weekdayFlag6. The same choices are
                // copied into the inFlag group of scheduleData.
                if(dayMode == (ScheduleSettingsActivity.ScheduleDayType.Weekdays.ordinal())) {
                    if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                        packetOut.scheduleDay7Enabled = mondayToggle.isChecked();
                        packetOut.weekdayFlag1 = tuesdayToggle.isChecked();
                        packetOut.weekdayFlag2 = wednesdayToggle.isChecked();
                        packetOut.weekdayFlag3 = thursdayToggle.isChecked();
                        packetOut.weekdayFlag4 = fridayToggle.isChecked();
                        packetOut.weekdayFlag5 = saturdayToggle.isChecked();
                        packetOut.weekdayFlag6 = sundayToggle.isChecked();

                        scheduleData.inFlag1 = mondayToggle.isChecked();
                        scheduleData.inFlag2 = tuesdayToggle.isChecked();
                        scheduleData.inFlag3 = wednesdayToggle.isChecked();
                        scheduleData.inFlag4 = thursdayToggle.isChecked();
                        scheduleData.inFlag5 = fridayToggle.isChecked();
                        scheduleData.inFlag6 = saturdayToggle.isChecked();
                        scheduleData.inFlag7 = sundayToggle.isChecked();

                        // Oscillation position 0 (Off) clears the flag, and any other position
                        // sets it.
                        if (selections.get(2) == 0)
                            packetOut.extraFlag1 = false;
                        else
                            packetOut.extraFlag1 = true;
                    } else {
                        // Other devices store fixed days in scheduleData, Monday to Friday for
                        // weekdays and Saturday and Sunday for weekends, and send no day fields.
                        // If the stored powerFlag is false, the packet also asks the device to
                        // power on.
                        scheduleData.inWeekdayFlag1 = false;
                        scheduleData.inWeekdayFlag2 = false;
                        scheduleData.inWeekdayFlag3 = false;
                        scheduleData.inWeekdayFlag4 = false;
                        scheduleData.inWeekdayFlag5 = false;
                        scheduleData.inWeekdayFlag6 = true;
                        scheduleData.inWeekdayFlag7 = true;

                        scheduleData.inFlag1 = true;
                        scheduleData.inFlag2 = true;
                        scheduleData.inFlag3 = true;
                        scheduleData.inFlag4 = true;
                        scheduleData.inFlag5 = true;
                        scheduleData.inFlag6 = false;
                        scheduleData.inFlag7 = false;

                        if(!scheduleData.powerFlag)
                            packetOut.powerOn = true;
                    }

                    // Writes the times back into the weekday fields that restoreSelections reads,
                    // then rebuilds the day sets from the updated state.
                    scheduleData.inTimerOnHour = timerOnHour;
                    scheduleData.inTimerOffHour = timerOnMinute;
                    scheduleData.inDay3Start = timerOffHour;
                    scheduleData.inDay4Start = timerOffMinute;
                    populateOptions(scheduleData);

                    // The packet gets the purification position, the brightness level and the four
                    // times in weekday fields. For example, 21:30 to 6:00 puts 21, 30, 6 and 0
                    // into timerOnHour, timerOffHour, scheduleDay1End and scheduleDay2Start.
                    packetOut.scheduleDay4End = purificationSelection;
                    packetOut.timerOnMode = brightnessLevel;

                    packetOut.timerOnHour = timerOnHour;
                    packetOut.timerOffHour = timerOnMinute;
                    packetOut.scheduleDay1End = timerOffHour;
                    packetOut.scheduleDay2Start = timerOffMinute;

                    // Each schedule sets its own boolean: timerOnEnabled for weekdays,
                    // timerOffEnabled for weekends, scheduleEnabled for any day.
                    packetOut.timerOnEnabled = true;
                } else if (dayMode == (ScheduleSettingsActivity.ScheduleDayType.Weekends.ordinal())) {
                    // Weekend schedule on DeviceAg6. The toggles fill weekdayFlag7 and then
                    // lockFlag1 to lockFlag6, and the same choices are copied into the
                    // inWeekdayFlag group.
                    if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                        packetOut.weekdayFlag7 = mondayToggle.isChecked();
                        packetOut.lockFlag1 = tuesdayToggle.isChecked();
                        packetOut.lockFlag2 = wednesdayToggle.isChecked();
                        packetOut.lockFlag3 = thursdayToggle.isChecked();
                        packetOut.lockFlag4 = fridayToggle.isChecked();
                        packetOut.lockFlag5 = saturdayToggle.isChecked();
                        packetOut.lockFlag6 = sundayToggle.isChecked();

                        scheduleData.inWeekdayFlag1 = mondayToggle.isChecked();
                        scheduleData.inWeekdayFlag2 = tuesdayToggle.isChecked();
                        scheduleData.inWeekdayFlag3 = wednesdayToggle.isChecked();
                        scheduleData.inWeekdayFlag4 = thursdayToggle.isChecked();
                        scheduleData.inWeekdayFlag5 = fridayToggle.isChecked();
                        scheduleData.inWeekdayFlag6 = saturdayToggle.isChecked();
                        scheduleData.inWeekdayFlag7 = sundayToggle.isChecked();

                        if (selections.get(2) == 0)
                            packetOut.extraFlag2 = false;
                        else
                            packetOut.extraFlag2 = true;
                    } else {
                        // Other devices follow the same fixed-day and power-on rule as in the
                        // weekday branch.
                        scheduleData.inWeekdayFlag1 = false;
                        scheduleData.inWeekdayFlag2 = false;
                        scheduleData.inWeekdayFlag3 = false;
                        scheduleData.inWeekdayFlag4 = false;
                        scheduleData.inWeekdayFlag5 = false;
                        scheduleData.inWeekdayFlag6 = true;
                        scheduleData.inWeekdayFlag7 = true;

                        scheduleData.inFlag1 = true;
                        scheduleData.inFlag2 = true;
                        scheduleData.inFlag3 = true;
                        scheduleData.inFlag4 = true;
                        scheduleData.inFlag5 = true;
                        scheduleData.inFlag6 = false;
                        scheduleData.inFlag7 = false;

                        if(!scheduleData.powerFlag)
                            packetOut.powerOn = true;
                    }

                    // Uses the same weekend fields that restoreSelections reads. The packet gets
                    // the four values in timerOffMinute, scheduleStartHour, scheduleDay2End and
                    // scheduleDay3Start.
                    scheduleData.inScheduleStartHour = timerOnHour;
                    scheduleData.inScheduleEndHour = timerOnMinute;
                    scheduleData.inDay4End = timerOffHour;
                    scheduleData.inDay5Start = timerOffMinute;
                    populateOptions(scheduleData);

                    packetOut.scheduleDay5Start = purificationSelection;
                    packetOut.timerOffMode = brightnessLevel;

                    packetOut.timerOffMinute = timerOnHour;
                    packetOut.scheduleStartHour = timerOnMinute;
                    packetOut.scheduleDay2End = timerOffHour;
                    packetOut.scheduleDay3Start = timerOffMinute;

                    packetOut.timerOffEnabled = true;
                } else if(dayMode == (ScheduleSettingsActivity.ScheduleDayType.Any_Day.ordinal())) {
                    if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                        packetOut.lockFlag7 = mondayToggle.isChecked();
                        packetOut.modeFlag = tuesdayToggle.isChecked();
                        packetOut.modeFlag1 = wednesdayToggle.isChecked();
                        packetOut.modeFlag2 = thursdayToggle.isChecked();
                        packetOut.modeFlag3 = fridayToggle.isChecked();
                        packetOut.modeFlag4 = saturdayToggle.isChecked();
                        packetOut.modeFlag5 = sundayToggle.isChecked();

                        scheduleData.inLockFlag1 = mondayToggle.isChecked();
                        scheduleData.inLockFlag2 = tuesdayToggle.isChecked();
                        scheduleData.inLockFlag3 = wednesdayToggle.isChecked();
                        scheduleData.inLockFlag4 = thursdayToggle.isChecked();
                        scheduleData.inLockFlag5 = fridayToggle.isChecked();
                        scheduleData.inLockFlag6 = saturdayToggle.isChecked();
                        scheduleData.inLockFlag7 = sundayToggle.isChecked();
                    } else {
                        packetOut.modeFlag6 = mondayToggle.isChecked();
                        packetOut.modeFlag = tuesdayToggle.isChecked();
                        packetOut.modeFlag1 = wednesdayToggle.isChecked();
                        packetOut.modeFlag2 = thursdayToggle.isChecked();
                        packetOut.modeFlag3 = fridayToggle.isChecked();
                        packetOut.modeFlag4 = saturdayToggle.isChecked();
                        packetOut.modeFlag5 = sundayToggle.isChecked();

                        // Other devices also reset the fixed weekday and weekend days in
                        // scheduleData, and take the lock flags from the toggles.
                        scheduleData.inWeekdayFlag1 = false;
                        scheduleData.inWeekdayFlag2 = false;
                        scheduleData.inWeekdayFlag3 = false;
                        scheduleData.inWeekdayFlag4 = false;
                        scheduleData.inWeekdayFlag5 = false;
                        scheduleData.inWeekdayFlag6 = true;
                        scheduleData.inWeekdayFlag7 = true;

                        scheduleData.inFlag1 = true;
                        scheduleData.inFlag2 = true;
                        scheduleData.inFlag3 = true;
                        scheduleData.inFlag4 = true;
                        scheduleData.inFlag5 = true;
                        scheduleData.inFlag6 = false;
                        scheduleData.inFlag7 = false;

                        scheduleData.inLockFlag1 = mondayToggle.isChecked();
                        scheduleData.inLockFlag2 = tuesdayToggle.isChecked();
                        scheduleData.inLockFlag3 = wednesdayToggle.isChecked();
                        scheduleData.inLockFlag4 = thursdayToggle.isChecked();
                        scheduleData.inLockFlag5 = fridayToggle.isChecked();
                        scheduleData.inLockFlag6 = saturdayToggle.isChecked();
                        scheduleData.inLockFlag7 = sundayToggle.isChecked();

                        if(!scheduleData.powerFlag)
                            packetOut.powerOn = true;
                    }

                    // Any-day times go back into the fields that restoreSelections reads for
                    // Any_Day.
                    scheduleData.inDay1Start = timerOnHour;
                    scheduleData.inDay2Start = timerOnMinute;
                    scheduleData.inDay5End = timerOffHour;
                    scheduleData.inDay6End = timerOffMinute;
                    populateOptions(scheduleData);

                    // Only DeviceAg6 sends the oscillation choice for this schedule.
                    if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6"))
                        if (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6"))
                            if (selections.get(2) == 0)
                                packetOut.extraFlag3 = false;
                            else
                                packetOut.extraFlag3 = true;

                    // The any-day purification, brightness and times go into their own packet
                    // fields.
                    packetOut.scheduleDay6End = purificationSelection;
                    packetOut.scheduleMode = brightnessLevel;

                    packetOut.scheduleStartMinute = timerOnHour;
                    packetOut.scheduleDay1Start = timerOnMinute;
                    packetOut.scheduleDay3End = timerOffHour;
                    packetOut.scheduleDay4Start = timerOffMinute;

                    packetOut.scheduleEnabled = true;
                }

                // Set on every save, whichever schedule was edited.
                packetOut.sleepTimer = true;

                Intent intent = new Intent();
                // The caller receives the built packet under "OutgoingData" together with
                // RESULT_OK.
                intent.putExtra("OutgoingData", packetOut.buildPacket());
                setResult(RESULT_OK, intent);

                finish();
                overridePendingTransition(0, 0);
                break;
        }
    }
}
