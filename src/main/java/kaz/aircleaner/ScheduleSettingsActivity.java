/*
 * Edits one of three schedule slots (weekdays, weekends or any day), chosen by an int extra, and
 * returns the result to the caller as an encoded packet. onCreate builds the widgets in
 * setupViews, decodes a Base64 stored state from shared preferences into an IncomingPacket, and
 * restoreSchedule copies that slot's fields into the toggles, level spinner and pickers,
 * converting 24-hour values to 12-hour ones. Saving reads the widgets back, converts to 24-hour
 * time, writes the slot's fields into an OutgoingPacket and returns the built packet through
 * setResult. Brightness is stored inverted on both sides: restore shows 2 minus the value, and
 * save writes off as 2, dim as 1 and high as 0.
 */
package kaz.aircleaner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import app.ui.MenuFragment;
import app.ui.PrefsHelper;

public class ScheduleSettingsActivity extends FragmentActivity {

    /**
     * Ordinals are what the launching intent carries and what mode holds; Any_Day is used when the
     * extra is absent.
     */
    public enum ScheduleDayType {
        Weekdays,
        Weekends,
        Any_Day
    }

    /**
     * Ordinals match the suffix pickers' values, where 0 shows AM and 1 shows PM.
     */
    public enum Meridiem {
        AM,
        PM
    }

    // Applicable days of the schedule, e.g. Weekdays, Weekends or Any Day.
    int mode;

    // Schedule data restored from the stored state.
    AirCleanerUtil.IncomingPacket schedule;

    // Day toggle buttons.
    ToggleButton sundayToggle;
    ToggleButton mondayToggle;
    ToggleButton tuesdayToggle;
    ToggleButton wednesdayToggle;
    ToggleButton thursdayToggle;
    ToggleButton fridayToggle;
    ToggleButton saturdayToggle;

    // Schedule level.
    Spinner levelSpinner;

    // Brightness radio button groups.
    ToggleButton brightnessOffToggle;
    ToggleButton brightnessDimToggle;
    ToggleButton brightnessHighToggle;

    /**
     * Hour pickers span 1 to 12, minute pickers 0 to 59 with two-digit labels, and suffix pickers
     * 0 to 1 labelled AM and PM.
     */
    NumberPicker startHourPicker;
    NumberPicker startMinutePicker;
    NumberPicker startSuffixPicker;

    NumberPicker endHourPicker;
    NumberPicker endMinutePicker;
    NumberPicker endSuffixPicker;


    // Handles the Brightness toggle changes.
    static final RadioGroup.OnCheckedChangeListener brightnessCheckListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Checks only the child whose id equals checkedId and unchecks the rest, so
                    // the ToggleButtons act as radio buttons; every child must be a ToggleButton
                    // or the cast fails.
                    for (int i = 0; i < group.getChildCount(); i++) {
                        final ToggleButton view = (ToggleButton) group.getChildAt(i);
                        view.setChecked(view.getId() == checkedId);
                    }
                }
            };

    // Builds a string[] of numeric labels between 0 and 59 inclusive, formatted to include a leading zero, e.g. 05, 06, 07, etc.
    private String[] buildMinuteLabels() {
        // Label i is shown for picker value i because the minute pickers' minimum is 0, and a
        // picker shows the label at value minus minimum; for example 7 becomes 07.
        ArrayList<String> labels = new ArrayList<String>(60);
        for (int i=0; i<60; i++)
        {
            String minute = Integer.toString(i);
            if (minute.length() == 1)
                minute = "0" + minute;
            labels.add(minute);
        }
        return labels.toArray(new String[labels.size()]);
    }

    /** Sets up the widget values, font, week day toggles, level spinner and hour/minute pickers. */
    private void setupViews() {
        // Sets the font for various labels.
        Typeface labelTypeface = Typeface.createFromAsset(getAssets(), "fonts/AauxProOTBlack.otf");
        ((TextView) findViewById(R.id.lblDays)).setTypeface(labelTypeface);
        ((TextView) findViewById(R.id.lblLevel)).setTypeface(labelTypeface);
        ((TextView) findViewById(R.id.lblBrightness)).setTypeface(labelTypeface);
        ((TextView) findViewById(R.id.lblStartTime)).setTypeface(labelTypeface);
        ((TextView) findViewById(R.id.lblEndTime)).setTypeface(labelTypeface);

        // Sets the Title.
        if (mode == ScheduleDayType.Weekdays.ordinal()) { setTitle(R.string.weekdays_title); }
        else if (mode == ScheduleDayType.Weekends.ordinal()) { setTitle(R.string.weekends_title); }
        else if (mode == ScheduleDayType.Any_Day.ordinal()) { setTitle(R.string.any_day_title); }

        // Sets up the level spinner.
        levelSpinner = (Spinner)findViewById(R.id.ddlLevel);
        // The spinner position is the level number that is saved and restored, so the order of
        // level_list_options fixes which position means which level.
        ArrayAdapter<CharSequence> levelSelectionAdapter = new ArrayAdapter<CharSequence>(this, R.layout.ddl_selected_item, R.id.lblSelectedItem, getResources().getStringArray(R.array.level_list_options));
        levelSelectionAdapter.setDropDownViewResource(R.layout.ddl_item);
        levelSpinner.setAdapter(levelSelectionAdapter);

        // Sets up the toggle buttons (days, light brightness, time pickers, etc).
        sundayToggle = (ToggleButton)findViewById(R.id.btnSunday);
        mondayToggle = (ToggleButton)findViewById(R.id.btnMonday);
        tuesdayToggle = (ToggleButton)findViewById(R.id.btnTuesday);
        wednesdayToggle = (ToggleButton)findViewById(R.id.btnWednesday);
        thursdayToggle = (ToggleButton)findViewById(R.id.btnThursday);
        fridayToggle = (ToggleButton)findViewById(R.id.btnFriday);
        saturdayToggle = (ToggleButton)findViewById(R.id.btnSaturday);

        brightnessOffToggle = (ToggleButton)findViewById(R.id.btnBrightnessOff);
        brightnessDimToggle = (ToggleButton)findViewById(R.id.btnBrightnessDim);
        brightnessHighToggle = (ToggleButton)findViewById(R.id.btnBrightnessHigh);
        RadioGroup brightnessRadioGroup = (RadioGroup)findViewById(R.id.toggleBrightness);

        startHourPicker = (NumberPicker)findViewById(R.id.npStartTimeHour);
        startHourPicker.setMinValue(1);
        startHourPicker.setMaxValue(12);

        startMinutePicker = (NumberPicker)findViewById(R.id.npStartTimeMinute);
        startMinutePicker.setMinValue(0);
        startMinutePicker.setMaxValue(59);
        // A picker's label array has to cover every value from min to max, here 60 entries.
        startMinutePicker.setDisplayedValues(buildMinuteLabels());

        startSuffixPicker = (NumberPicker)findViewById(R.id.npStartTimeSuffix);
        startSuffixPicker.setMinValue(0);
        startSuffixPicker.setMaxValue(1);
        startSuffixPicker.setDisplayedValues(new String[]{"AM","PM"} );

        endHourPicker = (NumberPicker)findViewById(R.id.npEndTimeHour);
        endHourPicker.setMinValue(1);
        endHourPicker.setMaxValue(12);

        endMinutePicker = (NumberPicker)findViewById(R.id.npEndTimeMinute);
        endMinutePicker.setMinValue(0);
        endMinutePicker.setMaxValue(59);
        endMinutePicker.setDisplayedValues(buildMinuteLabels());

        endSuffixPicker = (NumberPicker)findViewById(R.id.npEndTimeSuffix);
        endSuffixPicker.setMinValue(0);
        endSuffixPicker.setMaxValue(1);
        endSuffixPicker.setDisplayedValues(new String[]{"AM","PM"} );
    }

    /**
     * Needs setupViews to have found the views and schedule to be decoded; in weekday and weekend
     * modes the days are fixed and every day toggle is disabled, and only any-day mode reads them
     * from the packet.
     */
    private void restoreSchedule() {
        // Sets up the toggles (days, brightness, start time, end time).
        if (mode == ScheduleDayType.Weekdays.ordinal()) {
            mondayToggle.setChecked(true);
            tuesdayToggle.setChecked(true);
            wednesdayToggle.setChecked(true);
            thursdayToggle.setChecked(true);
            fridayToggle.setChecked(true);
            saturdayToggle.setChecked(false);
            sundayToggle.setChecked(false);
            mondayToggle.setEnabled(false);
            tuesdayToggle.setEnabled(false);
            wednesdayToggle.setEnabled(false);
            thursdayToggle.setEnabled(false);
            fridayToggle.setEnabled(false);
            saturdayToggle.setEnabled(false);
            sundayToggle.setEnabled(false);
        } else if (mode == ScheduleDayType.Weekends.ordinal()) {
            mondayToggle.setChecked(false);
            tuesdayToggle.setChecked(false);
            wednesdayToggle.setChecked(false);
            thursdayToggle.setChecked(false);
            fridayToggle.setChecked(false);
            saturdayToggle.setChecked(true);
            sundayToggle.setChecked(true);
            mondayToggle.setEnabled(false);
            tuesdayToggle.setEnabled(false);
            wednesdayToggle.setEnabled(false);
            thursdayToggle.setEnabled(false);
            fridayToggle.setEnabled(false);
            saturdayToggle.setEnabled(false);
            sundayToggle.setEnabled(false);
        } else {
            // On save these toggles go out in a different order of names: Monday to modeFlag6,
            // then Tuesday to Sunday to modeFlag through modeFlag5.
            mondayToggle.setChecked(schedule.inLockFlag1);
            tuesdayToggle.setChecked(schedule.inLockFlag2);
            wednesdayToggle.setChecked(schedule.inLockFlag3);
            thursdayToggle.setChecked(schedule.inLockFlag4);
            fridayToggle.setChecked(schedule.inLockFlag5);
            saturdayToggle.setChecked(schedule.inLockFlag6);
            sundayToggle.setChecked(schedule.inLockFlag7);
        }

        // These zeros stay in place if mode matches none of the three types.
        int level = 0;
        int brightness = 0;
        int startTime24Hour = 0;
        int startMinute = 0;
        int endTime24Hour = 0;
        int endMinute = 0;

        if (this.mode == ScheduleDayType.Weekdays.ordinal()) {
            level = schedule.inTimerOnMinute;
            startTime24Hour = schedule.inTimerOnHour;
            startMinute = schedule.inTimerOffHour;
            endTime24Hour = schedule.inDay3Start;
            endMinute = schedule.inDay4Start;
            // Converts the stored scale to the switch below: stored 2 gives 0 (off), 1 gives 1
            // (dim), and 0 gives 2 (high), the inverse of how save writes it.
            brightness = 2 - schedule.inTimerOffMinute;
        } else if (this.mode == ScheduleDayType.Weekends.ordinal()) {
            level = schedule.inScheduleStartMinute;
            startTime24Hour = schedule.inScheduleStartHour;
            startMinute = schedule.inScheduleEndHour;
            endTime24Hour = schedule.inDay4End;
            endMinute = schedule.inDay5Start;
            brightness = 2 - schedule.inScheduleEndMinute;
        } else if (this.mode == ScheduleDayType.Any_Day.ordinal()) {
            level = schedule.inDay1End;
            startTime24Hour = schedule.inDay1Start;
            startMinute = schedule.inDay2Start;
            endTime24Hour = schedule.inDay5End;
            endMinute = schedule.inDay6End;
            brightness = 2 - schedule.inDay2End;
        }

        // The stored level is used directly as a position in the spinner's list.
        levelSpinner.setSelection(level);

        // A value outside 0 to 2 leaves every brightness toggle unchecked.
        switch (brightness) {
            case 0:
                brightnessOffToggle.setChecked(true);
                break;
            case 1:
                brightnessDimToggle.setChecked(true);
                break;
            case 2:
                brightnessHighToggle.setChecked(true);
                break;
        }

        // Convert from 24-hour to 12-hour time. Hours 12 to 23 become PM, so 15:45 shows as 3:45
        // PM. Hour 0 of 12:xx wraps to 12 on the picker, so 12:00 shows as 12:00 PM.
        if (startTime24Hour >= 12) {
            startSuffixPicker.setValue(1);
            startHourPicker.setValue(startTime24Hour - 12);
        } else {
            startSuffixPicker.setValue(0);
            startHourPicker.setValue(startTime24Hour);
        }

        // Minutes need no conversion, since the minute picker spans 0 to 59.
        startMinutePicker.setValue(startMinute);

        if (endTime24Hour >= 12) {
            endSuffixPicker.setValue(1);
            endHourPicker.setValue(endTime24Hour - 12);
        } else {
            endSuffixPicker.setValue(0);
            endHourPicker.setValue(endTime24Hour);
        }

        endMinutePicker.setValue(endMinute);
    }

    /**
     * Click handler for a brightness toggle; checking its id in the parent RadioGroup fires
     * brightnessCheckListener, which unchecks the others, so the view's parent must be that
     * RadioGroup.
     */
    public void onBrightnessChange(View view) {
        RadioGroup group = (RadioGroup) view.getParent();
        group.check(view.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_settings);

        enableHomeUp();

        // Get the schedule mode type.
        this.mode = getIntent().getIntExtra("kaz.aircleaner.SCHEDULEMESSAGE", ScheduleDayType.Any_Day.ordinal());

        // Must come before restoreSchedule, which uses the views found here.
        setupViews();

        ((RadioGroup)findViewById(R.id.toggleBrightness)).setOnCheckedChangeListener(brightnessCheckListener);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The FragmentManager restores fragments when the activity is recreated, so the menu is
        // added only when none is present yet.
        if (fragmentManager.findFragmentById(R.id.pnlMenu) == null) {
            MenuFragment menuFragment = new MenuFragment();
            fragmentManager.beginTransaction().add(R.id.pnlMenu, menuFragment).commit();
        }

        // Load stored data.
        try {
            SharedPreferences sysPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            String dataString = sysPrefs.getString(PrefsHelper.storedStateKey(this), "");
            // Invalid Base64 or a packet that cannot be built lands in the catch below and skips
            // restoreSchedule.
            schedule = new AirCleanerUtil.IncomingPacket(Base64.decode(dataString.getBytes(), Base64.DEFAULT));
            restoreSchedule();
        }
        catch (Exception ex)
        {
            // The screen stays with its defaults when no stored schedule can be read.
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableHomeUp()
    {
        // The up arrow shown here is handled in onOptionsItemSelected through NavUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.schedule_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // navigateUpFromSameTask opens the parent activity declared for this screen and
            // finishes this one.
            androidx.core.app.NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        else if (id == R.id.save_schedule)
        {
            // For each mode this screen sets only that slot's fields and sleepTimer; the rest of
            // the packet is whatever OutgoingPacket builds from the context.
            AirCleanerUtil.OutgoingPacket schedulePacket = new AirCleanerUtil.OutgoingPacket(this);

            int startHour = startHourPicker.getValue();
            int startMinute = startMinutePicker.getValue();
            int endHour = endHourPicker.getValue();
            int endMinute = endMinutePicker.getValue();

            // Convert from 12 hour time to 24 hour time.
            if (startHour == 12)
                startHour = 0;
            if (endHour == 12)
                endHour = 0;

            // 12 was first turned into 0, so adding 12 for PM gives 12 AM as 0, 12 PM as 12 and 3
            // PM as 15.
            if (startSuffixPicker.getValue() == Meridiem.PM.ordinal()  )
                startHour += 12;
            if (endSuffixPicker.getValue() == Meridiem.PM.ordinal() )
                endHour += 12;

            // Determine brightness level (off, dim, bright/high)
            int brightness = 0;
            // High leaves brightness at 0; this is the inverse of the 2 minus value mapping in
            // restoreSchedule.
            if (brightnessOffToggle.isChecked())
                brightness = 2;
            else if (brightnessDimToggle.isChecked())
                brightness = 1;

            // Each branch fills one slot with level, brightness, start hour and minute, and end
            // hour and minute, then sets that slot's enabled flag.
            if (mode == ScheduleDayType.Weekdays.ordinal())
            {
                schedulePacket.scheduleDay4End = levelSpinner.getSelectedItemPosition();
                schedulePacket.timerOnMode = brightness;
                schedulePacket.timerOnHour = startHour;
                schedulePacket.timerOffHour = startMinute;
                schedulePacket.scheduleDay1End = endHour;
                schedulePacket.scheduleDay2Start = endMinute;
                schedulePacket.timerOnEnabled = true;
            }
            else if (mode == ScheduleDayType.Weekends.ordinal())
            {
                schedulePacket.scheduleDay5Start = levelSpinner.getSelectedItemPosition();
                schedulePacket.timerOffMode = brightness;
                schedulePacket.timerOffMinute = startHour;
                schedulePacket.scheduleStartHour = startMinute;
                schedulePacket.scheduleDay2End = endHour;
                schedulePacket.scheduleDay3Start = endMinute;
                schedulePacket.timerOffEnabled = true;
            }
            else if (mode == ScheduleDayType.Any_Day.ordinal())
            {
                // Only any-day mode sends day flags; weekday and weekend slots imply their days.
                schedulePacket.modeFlag6 = mondayToggle.isChecked();
                schedulePacket.modeFlag = tuesdayToggle.isChecked();
                schedulePacket.modeFlag1 = wednesdayToggle.isChecked();
                schedulePacket.modeFlag2 = thursdayToggle.isChecked();
                schedulePacket.modeFlag3 = fridayToggle.isChecked();
                schedulePacket.modeFlag4 = saturdayToggle.isChecked();
                schedulePacket.modeFlag5 = sundayToggle.isChecked();

                schedulePacket.scheduleDay6End = levelSpinner.getSelectedItemPosition();
                schedulePacket.scheduleMode = brightness;
                schedulePacket.scheduleStartMinute = startHour;
                schedulePacket.scheduleDay1Start = startMinute;
                schedulePacket.scheduleDay3End = endHour;
                schedulePacket.scheduleDay4Start = endMinute;
                schedulePacket.scheduleEnabled = true;
            }

            // Set for every mode, including when mode matches none of the three.
            schedulePacket.sleepTimer = true;

            Intent resultIntent = new Intent();
            // The caller reads the built packet from the OutgoingData extra of a RESULT_OK result.
            resultIntent.putExtra("OutgoingData", schedulePacket.buildPacket());
            setResult(RESULT_OK, resultIntent);
            finish();
        }

        // Save also reaches this line after finish, so it returns super's result rather than true.
        return super.onOptionsItemSelected(item);
    }
}
