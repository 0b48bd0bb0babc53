/*
 * Shows the three stored air cleaner schedules, lets the user switch each one on or off, blocks
 * switching one on when its days and hours overlap another enabled one, and sends the result to
 * the device over a bound BLEService. Two layouts exist: fixed Monday–Friday and Saturday–Sunday
 * rows, or three free schedules (chosen when the stored last device equals "DeviceAg6") that each
 * have their own day set and oscillation state. onCreate wires the toggles, decodes the Base64
 * packet stored in shared preferences, fills the rows, rebuilds the DayOptionSet fields and
 * enables only rows with a valid time range. A toggle change re-runs buildDaySchedules, then
 * handleOverlap, then a chk*_Click method that builds and sends an OutgoingPacket. Tapping a row
 * opens an editor whose result bytes are sent directly, or held in pendingConfig until the service
 * connects; a connection broadcast reloads the rows.
 */
package kaz.aircleaner;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.ui.MenuFragment;
import app.ui.PreferenceUtils;
import app.ui.PrefsHelper;
import util.DayOptionSet;

/**
 * Lifecycle order matters here: setupListeners must run before either load method, because the
 * load methods call setChecked on the toggles and set visibility on the oscillation views that
 * setupListeners looks up.
 */
public class ScheduleActivity extends FragmentActivity {

    /**
     * Assigned in setupListeners. The weekday, weekend and any-day toggles mirror inChildLockFlag,
     * inLightFlag and inLedFlag of the stored packet, and a user change is sent to the device by
     * the matching chk*_Click method.
     */
    ToggleButton weekdaysToggle, weekendsToggle, anyDayToggle;
    /**
     * Last packet decoded from stored state by a load method and replaced on every reload. The
     * toggle handlers and buildDaySchedules read it; the chk*_Click methods send nothing while it
     * is still null.
     */
    AirCleanerUtil.IncomingPacket schedule;
    /**
     * Inflated once in onCreate and used as the content of overlapAlertDialog; showOverlapAlert
     * finds its OK button here.
     */
    View overlapAlertView;
    /**
     * Which schedule the current toggle or editor action is about: 0 weekday, 1 weekend, 2
     * any-day. It starts at 0, is set by each toggle listener and row click before anything that
     * switches on it, and is reset to 0 when the editor reports no change.
     */
    int selectedSchedule;

    private static final String LogTag = "ScheduleActivity";

    /**
     * Detail panels under each toggle. The load methods, updateToggleStateByTime and
     * refreshToggleState show or hide them; a hidden panel goes with a toggle that cannot be
     * tapped.
     */
    private LinearLayout weekdaysContainer;
    private LinearLayout weekendsContainer;
    private LinearLayout anyDayContainer;


    /**
     * Set true by a toggle's touch listener and cleared once the matching chk*_Click sends its
     * packet, so a change made by the user can be told apart from one made by setChecked in code;
     * only a touched change may add powerOn to the packet.
     */
    private boolean weekdaysTouched;
    private boolean weekendsTouched;
    private boolean anyDayTouched;


    /**
     * Built once in onCreate and reused for every overlap warning, so repeated warnings share one
     * dialog instance.
     */
    AlertDialog.Builder overlapAlertBuilder;
    AlertDialog overlapAlertDialog;

    /**
     * Set when the service connection completes and cleared when it drops. sendCommand silently
     * skips sending while it is null, whereas editor results are held in pendingConfig instead.
     */
    BLEService bleService;
    /**
     * True from bindBleService until unbindBleService; it is not cleared by an unexpected service
     * disconnect, so onDestroy still unbinds.
     */
    boolean serviceBound;
    // An editor's frame that arrived while bleService was null; sent once the service connects.
    private byte[] pendingConfig;

    /**
     * Day sets and start and end times of the three schedules as last built by buildDaySchedules;
     * hasOverlap compares them. Each build replaces all three objects, and before the first build
     * they are null.
     */
    private DayOptionSet weekdaySchedule;
    private DayOptionSet weekendSchedule;
    private DayOptionSet anyDaySchedule;

    /**
     * Looked up in setupListeners. Only the Ag6 load shows them and writes "On" or "Off"; the
     * other load hides all six.
     */
    private ImageView weekdayOscillationImg;
    private TextView weekdayOscillationText;
    private ImageView weekendOscillationImg;
    private TextView weekendOscillationText;
    private ImageView anyDayOscillationImg;
    private TextView anyDayOscillationText;

    /**
     * Registered in onResume and unregistered in onPause, so updates only arrive while the screen
     * is in front. On a connect it reloads the whole schedule UI from stored state with the layout
     * for the current model; on a disconnect it only shows a toast.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the connection extra are ignored, so the default false below is
            // never used to report a disconnect.
            if (intent.hasExtra("kaz.aircleaner.CONNECTION_EXTRA")) {
                boolean connected = intent.getBooleanExtra("kaz.aircleaner.CONNECTION_EXTRA", false);
                if (connected) {
                    boolean isAg6 = false;
                    // A missing stored model name (null) leaves isAg6 false; the name is compared
                    // ignoring case, so "deviceag6" also selects the Ag6 layout.
                    if (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null) {
                        if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                            isAg6 = true;

                        }else {
                            isAg6 = false;
                        }
                    }
                    // Reloading re-reads shared preferences, so rows reflect whatever state was
                    // stored by the time the connection broadcast arrives.
                    if(isAg6){
                        loadAg6ScheduleUi();
                    }else {
                        loadScheduleUi();
                    }
                } else {
                    Toast.makeText(ScheduleActivity.this, "Disconnected from device", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    /**
     * Binding is asynchronous: bleService stays null until onServiceConnected runs, which can come
     * after onActivityResult on a recreated screen.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            bleService = ((BLEService.LocalBinder) service).getService();
            // Sends the one editor result held while the service was unbound, then clears it so it
            // is not sent again on a later reconnect.
            if (pendingConfig != null) {
                bleService.sendConfig(pendingConfig);
                pendingConfig = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only drops the reference; packets from the toggles are then skipped by sendCommand
            // until a new connection sets bleService again.
            bleService = null;
            Log.w(LogTag, "Service unexpectedly disconnected - unbound state");
        }
    };

    /**
     * Colours every day label, icon and value of the any-day row: settings_save_text_color when
     * the schedule is off and rename_font_color when it is on. The views are looked up on each
     * call, so it needs the layout set by onCreate.
     */
    private void applyAnyDayTheme(boolean isAnyDay) {
        // The two branches touch the same fifteen views; only the colour differs.
        if (!isAnyDay) {
            ((TextView) findViewById(R.id.any_day_monday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.any_day_tuesday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.any_day_wedday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.any_day_thursday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.any_day_friday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.any_day_satday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.any_day_sunday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.any_day_fan_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.anyday_schedule_filter_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.any_day_schedule_time_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.anyday_schedule_time_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.any_day_brightness_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.anyday_schedule_brightness_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.any_day_oscillation_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.any_day_schedule_oscillation_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));

        } else {
            ((TextView) findViewById(R.id.any_day_monday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.any_day_tuesday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.any_day_wedday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.any_day_thursday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.any_day_friday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.any_day_satday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.any_day_sunday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.any_day_fan_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.anyday_schedule_filter_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.any_day_schedule_time_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.anyday_schedule_time_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.any_day_brightness_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.anyday_schedule_brightness_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.any_day_oscillation_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.any_day_schedule_oscillation_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));

        }
    }

    /**
     * Same colouring as applyAnyDayTheme, applied to the weekday row's views.
     */
    private void applyWeekdayTheme(boolean isWeekdays) {
        if (!isWeekdays) {
            ((TextView) findViewById(R.id.weekday_monday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_tuesday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_wedday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_thursday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_friday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_satday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_sunday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.weekday_fan_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_schedule_filter_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.weekday_schedule_time_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_schedule_time_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.weekday_brightness_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_schedule_brightness_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.weekday_oscillation_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekday_schedule_oscillation_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));

        } else {
            ((TextView) findViewById(R.id.weekday_monday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_tuesday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_wedday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_thursday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_friday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_satday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_sunday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.weekday_fan_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_schedule_filter_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.weekday_schedule_time_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_schedule_time_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.weekday_brightness_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_schedule_brightness_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.weekday_oscillation_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekday_schedule_oscillation_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));

        }
    }

    /**
     * Same colouring as applyAnyDayTheme, applied to the weekend row's views, including the
     * oscillation image whose id is spelt weekend_osciallation_img.
     */
    private void applyWeekendTheme(boolean isWeekends) {
        if (!isWeekends) {
            ((TextView) findViewById(R.id.weekend_monday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_tuesday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_wedday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_thursday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_friday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_satday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_sunday_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.weekend_fan_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_schedule_filter_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.weekend_schedule_time_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_schedule_time_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.weekend_brightness_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_schedule_brightness_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));
            ((ImageView) findViewById(R.id.weekend_osciallation_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.settings_save_text_color));
            ((TextView) findViewById(R.id.weekend_schedule_oscillation_tv)).setTextColor(getResources().getColor(R.color.settings_save_text_color));

        } else {
            ((TextView) findViewById(R.id.weekend_monday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_tuesday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_wedday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_thursday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_friday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_satday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_sunday_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.weekend_fan_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_schedule_filter_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.weekend_schedule_time_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_schedule_time_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.weekend_brightness_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_schedule_brightness_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));
            ((ImageView) findViewById(R.id.weekend_osciallation_img)).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.rename_font_color));
            ((TextView) findViewById(R.id.weekend_schedule_oscillation_tv)).setTextColor(getResources().getColor(R.color.rename_font_color));

        }
    }


    /**
     * Returns true when some day in first and some day in second have time ranges that touch or
     * intersect. Each range is placed on a calendar day by its weekday index, so a range crossing
     * midnight spills into the next day. For example, first on Monday 22:00–02:00 and second on
     * Tuesday 01:00–03:00: first ends at hour 26 of day 2, which rolls to day 3 at 02:00, and
     * second's start at 01:00 on day 3 lies inside it, giving true.
     */
    private boolean hasOverlap(DayOptionSet first, DayOptionSet second) {
        // Index 0 is Sunday, so loop value i maps Sunday to 1 through Saturday to 7, and that
        // number becomes the day of month below.
        final String[] daysOfTheWeek = {DayOptionSet.SUNDAY,
                DayOptionSet.MONDAY,
                DayOptionSet.TUESDAY,
                DayOptionSet.WEDNESDAY,
                DayOptionSet.THURSDAY,
                DayOptionSet.FRIDAY,
                DayOptionSet.SATURDAY};
        // Either set being null gives false, which is the result before buildDaySchedules has run.
        if (first != null && second != null) {
            // Every day of first is paired with every day of second, not only the same day, so
            // ranges on neighbouring days can still meet when one crosses midnight.
            for (int i = 1; i <= 7; i++) {
                String firstDayName = daysOfTheWeek[i - 1];
                if (first.getDays().contains(firstDayName)) {
                    for (int j = 1; j <= 7; j++) {
                        String secondDayName = daysOfTheWeek[j - 1];
                        if (second.getDays().contains(secondDayName)) {
                            // This value holds hours: end hour minus start hour.
                            // A negative result means the range crosses midnight, so 24 is added.
                            // For example, 22 to 2 gives 2 - 22 = -20, and -20 + 24 = 4 hours.
                            int firstDurationHours = first.getEndHour() - first.getStartHour();
                            if (firstDurationHours < 0) {
                                firstDurationHours += 24;
                            }
                            int secondDurationHours = second.getEndHour() - second.getStartHour();
                            if (secondDurationHours < 0) {
                                secondDurationHours += 24;
                            }
                            // Both ranges sit in the same fixed month and year, so day numbers 1
                            // to 7 stay one day apart and only their relative order matters.
                            Calendar firstStart = Calendar.getInstance();
                            firstStart.set(2017, Calendar.JANUARY, i, first.getStartHour(), first.getStartMinute());
                            Calendar firstEnd = Calendar.getInstance();
                            // Start hour plus duration can exceed 23; Calendar is lenient by
                            // default and rolls the extra hours into the next day, e.g. start 22
                            // with duration 4 sets hour 26, read as 02:00 on day i + 1.
                            firstEnd.set(2017, Calendar.JANUARY, i, first.getStartHour() + firstDurationHours, first.getEndMinute());
                            Calendar secondStart = Calendar.getInstance();
                            secondStart.set(2017, Calendar.JANUARY, j, second.getStartHour(), second.getStartMinute());
                            Calendar secondEnd = Calendar.getInstance();
                            secondEnd.set(2017, Calendar.JANUARY, j, second.getStartHour() + secondDurationHours, second.getEndMinute());
                            // Four containment tests cover both partial overlap and one range
                            // inside the other, e.g. first 09:00–11:00 and second 10:00–12:00
                            // match on second's start lying within first.
                            if (isBetween(firstStart.getTime(), secondStart.getTime(), secondEnd.getTime())
                                    || isBetween(firstEnd.getTime(), secondStart.getTime(), secondEnd.getTime())
                                    || isBetween(secondStart.getTime(), firstStart.getTime(), firstEnd.getTime())
                                    || isBetween(secondEnd.getTime(), firstStart.getTime(), firstEnd.getTime())) {
                                return true;
                            }
                        }

                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up the three toggles and oscillation views and attaches the listeners that turn a
     * checked-state change into an overlap check plus a device packet.
     */
    private void setupListeners() {
        weekdaysToggle = (ToggleButton) findViewById(R.id.chkWeekdays);
        weekdaysToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set first because buildDaySchedules' callers, handleOverlap and later
                // resolveToggleConflicts, switch on selectedSchedule to know which row is being
                // changed.
                selectedSchedule = 0;
                // Rebuilds the day sets from the current packet so the overlap check uses the
                // times now on screen.
                buildDaySchedules(schedule);
                if (isChecked) {
                    // Only switching on can be refused. setChecked(false) re-enters this listener
                    // with isChecked false, which sends the off packet before the outer call
                    // continues.
                    if (handleOverlap(schedule)) {
                        weekdaysToggle.setChecked(false);
                    }
                }
                // Sent whatever the final state is, so the device always gets the state left on
                // the toggle after any revert.
                chkWeekdays_Click(weekdaysToggle);
                // Reads the toggle again instead of isChecked, because the overlap revert above
                // may have unchecked it.
                if (weekdaysToggle.isChecked()) {
                    weekdaysContainer.setVisibility(View.VISIBLE);
                    applyWeekdayTheme(true);
                } else {
                    applyWeekdayTheme(false);
                }
            }
        });
        // Marks the next change as user-made; returning false lets the touch continue to the
        // toggle so it still changes state and fires its listener.
        weekdaysToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                weekdaysTouched = true;
                return false;
            }
        });
        // Weekend toggle: same flow as the weekday one, with selectedSchedule 1 and
        // chkWeekends_Click.
        weekendsToggle = (ToggleButton) findViewById(R.id.chkWeekends);
        weekendsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedSchedule = 1;
                buildDaySchedules(schedule);
                if (isChecked) {
                    if (handleOverlap(schedule)) {
                        weekendsToggle.setChecked(false);
                    }
                }
                chkWeekends_Click(weekendsToggle);
                if (weekendsToggle.isChecked()) {
                    weekendsContainer.setVisibility(View.VISIBLE);
                    applyWeekendTheme(true);
                } else {
                    applyWeekendTheme(false);
                }
            }
        });
        weekendsToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                weekendsTouched = true;
                return false;
            }
        });
        // Any-day toggle: same flow as the weekday one, with selectedSchedule 2 and
        // chkAnyDay_Click.
        anyDayToggle = (ToggleButton) findViewById(R.id.chkAnyDay);
        anyDayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedSchedule = 2;
                buildDaySchedules(schedule);
                if (isChecked) {
                    if (handleOverlap(schedule)) {
                        anyDayToggle.setChecked(false);
                    }
                }
                chkAnyDay_Click(anyDayToggle);
                if (anyDayToggle.isChecked()) {
                    anyDayContainer.setVisibility(View.VISIBLE);
                    applyAnyDayTheme(true);
                } else {
                    applyAnyDayTheme(false);
                }
            }
        });
        anyDayToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                anyDayTouched = true;
                return false;
            }
        });
        TextView weekdaysLabel = (TextView) findViewById(R.id.lblWeekdays);
        TextView weekendsLabel = (TextView) findViewById(R.id.lblWeekends);
        TextView anyDayLabel = (TextView) findViewById(R.id.lblAnyDay);
        // Kept in fields because both load methods set their visibility, and the Ag6 load also
        // sets their text.
        weekdayOscillationImg = (ImageView) findViewById(R.id.weekday_oscillation_img);
        weekdayOscillationText = (TextView) findViewById(R.id.weekday_schedule_oscillation_tv);
        weekendOscillationImg = (ImageView) findViewById(R.id.weekend_osciallation_img);
        weekendOscillationText = (TextView) findViewById(R.id.weekend_schedule_oscillation_tv);
        anyDayOscillationImg = (ImageView) findViewById(R.id.any_day_oscillation_img);
        anyDayOscillationText = (TextView) findViewById(R.id.any_day_schedule_oscillation_tv);
    }

    /**
     * Inclusive at both ends: a candidate equal to start or end counts as inside.
     */
    private boolean isBetween(Date candidate, Date start, Date end) {
        return candidate.compareTo(start) == 0 || (candidate.after(start) && candidate.before(end)) || candidate.compareTo(end) == 0;
    }

    /**
     * Accepts text shaped like two "h:mm a" times joined by " - ", as the load methods write it,
     * and returns true only when start and end differ and are not both midnight. For example
     * "10:30 PM - 2:00 AM" gives start 22:30 and end 02:00, so true; "12:00 AM - 12:00 AM" gives
     * 0:00 twice, so false.
     */
    private boolean isValidTimeRange(String timeRange) {
        if (!TextUtils.isEmpty(timeRange)) {
            // Splits into the start and end halves; each half keeps its own AM or PM suffix, read
            // by the contains checks below.
            String[] rangeParts = timeRange.split(" - ");
            int hr1Value = Integer.parseInt(rangeParts[0].substring(0, rangeParts[0].indexOf(":")));
            int hr2Value = Integer.parseInt(rangeParts[1].substring(0, rangeParts[1].indexOf(":")));
            int min1Value = Integer.parseInt(rangeParts[0].substring(rangeParts[0].indexOf(":") + 1, rangeParts[0].indexOf(" ")));
            int min2Value = Integer.parseInt(rangeParts[1].substring(rangeParts[1].indexOf(":") + 1, rangeParts[1].indexOf(" ")));
            // Turns the 12-hour clock into 0–23: 12 becomes 0 first, and PM then adds 12, so 12 AM
            // is 0 and 12 PM is 12.
            if (hr1Value == 12) {
                hr1Value = 0;
            }
            // The suffix is compared with the app's PM string resource, so that resource must
            // match what the "h:mm a" formatter with Locale.US writes.
            if (rangeParts[0].contains(getResources().getString(R.string.PM))) {
                hr1Value = hr1Value + 12;
            }
            if (hr2Value == 12) {
                hr2Value = 0;
            }
            if (rangeParts[1].contains(getResources().getString(R.string.PM))) {
                hr2Value = hr2Value + 12;
            }
            // The first test is a special case of the second, so in effect any range whose start
            // equals its end is rejected.
            if ((hr2Value == 0 && hr1Value == 0 && min2Value == 0 && min1Value == 0) || (hr2Value == hr1Value && min2Value == min1Value)) {
                return false;
            } else {
                return true;
            }
        }
        // Null or empty text counts as invalid, which disables the row in the callers.
        return false;
    }

    /**
     * Packets built while the service is not connected are dropped, not queued; only editor
     * results use pendingConfig.
     */
    private void sendCommand(AirCleanerUtil.OutgoingPacket packet) {
        if (bleService != null) {
            bleService.sendConfig(packet.buildPacket());
        }
    }

    /**
     * Re-applies the stored enabled flag to the toggle named by selectedSchedule, unless that
     * schedule overlaps another enabled one, in which case the toggle is forced off and the
     * warning is shown. The checks match handleOverlap's, case by case.
     */
    private void resolveToggleConflicts(AirCleanerUtil.IncomingPacket packet) {
        // Values outside 0–2 match no case and change nothing.
        switch (selectedSchedule) {
            case 0:
                if (hasOverlap(weekdaySchedule, weekendSchedule)) {
                    if (weekendsToggle.isChecked() || (hasOverlap(weekdaySchedule, anyDaySchedule) && anyDayToggle.isChecked())) {
                        weekdaysToggle.setChecked(false);
                        showOverlapAlert();
                    } else {
                        // With no conflict the weekday toggle is set from inChildLockFlag, the
                        // same flag the load methods use for it.
                        weekdaysToggle.setChecked(packet.inChildLockFlag);
                    }
                } else if (hasOverlap(weekdaySchedule, anyDaySchedule)) {
                    if (anyDayToggle.isChecked() || (hasOverlap(weekdaySchedule, weekendSchedule) && weekendsToggle.isChecked())) {
                        weekdaysToggle.setChecked(false);
                        showOverlapAlert();
                    } else {
                        weekdaysToggle.setChecked(packet.inChildLockFlag);
                    }
                } else {
                    weekdaysToggle.setChecked(packet.inChildLockFlag);
                }
                break;
            // Weekend case: conflicts with either other enabled schedule switch it off; otherwise
            // it follows inLightFlag.
            case 1:
                if (hasOverlap(weekendSchedule, weekdaySchedule)) {
                    if (weekdaysToggle.isChecked() || (hasOverlap(weekendSchedule, anyDaySchedule) && anyDayToggle.isChecked())) {
                        weekendsToggle.setChecked(false);
                        showOverlapAlert();
                    } else {
                        weekendsToggle.setChecked(packet.inLightFlag);
                    }
                } else if (hasOverlap(weekendSchedule, anyDaySchedule)) {
                    if (anyDayToggle.isChecked()) {
                        weekendsToggle.setChecked(false);
                        showOverlapAlert();
                    }
                    else if (hasOverlap(weekendSchedule, weekdaySchedule) && weekdaysToggle.isChecked()) {
                        weekendsToggle.setChecked(false);
                        showOverlapAlert();
                    } else {
                        weekendsToggle.setChecked(packet.inLightFlag);
                    }
                } else {
                    weekendsToggle.setChecked(packet.inLightFlag);
                }
                break;
            // Any-day case: conflicts with either other enabled schedule switch it off; otherwise
            // it follows inLedFlag.
            case 2:
                if (hasOverlap(anyDaySchedule, weekendSchedule)) {
                    if (weekendsToggle.isChecked() || (hasOverlap(anyDaySchedule, weekdaySchedule) && weekdaysToggle.isChecked())) {
                        anyDayToggle.setChecked(false);
                        showOverlapAlert();
                    } else {
                        anyDayToggle.setChecked(packet.inLedFlag);
                    }
                } else if (hasOverlap(anyDaySchedule, weekdaySchedule)) {
                    if (weekdaysToggle.isChecked() || (hasOverlap(anyDaySchedule, weekendSchedule) && weekendsToggle.isChecked())) {
                        anyDayToggle.setChecked(false);
                        showOverlapAlert();
                    } else {
                        anyDayToggle.setChecked(packet.inLedFlag);
                    }
                } else {
                    anyDayToggle.setChecked(packet.inLedFlag);
                }
                break;
        }
    }

    /**
     * Replaces the three DayOptionSet fields from a packet: day lists come from fixed rows or
     * per-schedule flags depending on the model, and times come from the same packet fields the
     * load methods format into each row's time text, so the overlap check and the shown ranges
     * agree.
     */
    private void buildDaySchedules(AirCleanerUtil.IncomingPacket packet) {
        // New objects on every call, so no days or times carry over from an earlier packet.
        weekdaySchedule = new DayOptionSet();
        weekendSchedule = new DayOptionSet();
        anyDaySchedule = new DayOptionSet();

        boolean isAg6 = false;
        ArrayList<String> dayList = new ArrayList<String>();
        ArrayList<String> weekendList = new ArrayList<String>();
        ArrayList<String> anyDayList = new ArrayList<String>();

        // With a null packet the three fields are still replaced, but nothing from here sets their
        // days or times.
        if (packet != null) {

            if (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null) {
                if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                    isAg6 = true;
                }
            }
            // Without Ag6 the weekday set is fixed to Monday–Friday regardless of the packet's day
            // flags.
            if(!isAg6) {
                dayList.add(DayOptionSet.MONDAY);
                dayList.add(DayOptionSet.TUESDAY);
                dayList.add(DayOptionSet.WEDNESDAY);
                dayList.add(DayOptionSet.THURSDAY);
                dayList.add(DayOptionSet.FRIDAY);
            }else{
                // With Ag6 the first schedule's days come from inFlag1–inFlag7, Monday through
                // Sunday in that order.
                if (packet.inFlag1) dayList.add(DayOptionSet.MONDAY);
                if (packet.inFlag2) dayList.add(DayOptionSet.TUESDAY);
                if (packet.inFlag3) dayList.add(DayOptionSet.WEDNESDAY);
                if (packet.inFlag4) dayList.add(DayOptionSet.THURSDAY);
                if (packet.inFlag5) dayList.add(DayOptionSet.FRIDAY);
                if (packet.inFlag6) dayList.add(DayOptionSet.SATURDAY);
                if (packet.inFlag7) dayList.add(DayOptionSet.SUNDAY);
            }

            // Without Ag6 the weekend set is fixed to Saturday and Sunday; with Ag6 the second
            // schedule uses inWeekdayFlag1–inWeekdayFlag7.
            if(!isAg6){
                weekendList.add(DayOptionSet.SATURDAY);
                weekendList.add(DayOptionSet.SUNDAY);
            }
            else{
                if (packet.inWeekdayFlag1) weekendList.add(DayOptionSet.MONDAY);
                if (packet.inWeekdayFlag2) weekendList.add(DayOptionSet.TUESDAY);
                if (packet.inWeekdayFlag3) weekendList.add(DayOptionSet.WEDNESDAY);
                if (packet.inWeekdayFlag4) weekendList.add(DayOptionSet.THURSDAY);
                if (packet.inWeekdayFlag5) weekendList.add(DayOptionSet.FRIDAY);
                if (packet.inWeekdayFlag6) weekendList.add(DayOptionSet.SATURDAY);
                if (packet.inWeekdayFlag7) weekendList.add(DayOptionSet.SUNDAY);
            }

            // The any-day set is read from inLockFlag1–inLockFlag7 in both models.
            if(!isAg6) {
                if (packet.inLockFlag1) anyDayList.add(DayOptionSet.MONDAY);
                if (packet.inLockFlag2) anyDayList.add(DayOptionSet.TUESDAY);
                if (packet.inLockFlag3) anyDayList.add(DayOptionSet.WEDNESDAY);
                if (packet.inLockFlag4) anyDayList.add(DayOptionSet.THURSDAY);
                if (packet.inLockFlag5) anyDayList.add(DayOptionSet.FRIDAY);
                if (packet.inLockFlag6) anyDayList.add(DayOptionSet.SATURDAY);
                if (packet.inLockFlag7) anyDayList.add(DayOptionSet.SUNDAY);
            }
            else{
                if (packet.inLockFlag1) anyDayList.add(DayOptionSet.MONDAY);
                if (packet.inLockFlag2) anyDayList.add(DayOptionSet.TUESDAY);
                if (packet.inLockFlag3) anyDayList.add(DayOptionSet.WEDNESDAY);
                if (packet.inLockFlag4) anyDayList.add(DayOptionSet.THURSDAY);
                if (packet.inLockFlag5) anyDayList.add(DayOptionSet.FRIDAY);
                if (packet.inLockFlag6) anyDayList.add(DayOptionSet.SATURDAY);
                if (packet.inLockFlag7) anyDayList.add(DayOptionSet.SUNDAY);
            }

            if (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null) {
                PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6");
            }

            // All three day lists are set before any times, and each set's times are set below
            // regardless of how many days it holds.
            weekendSchedule.setDays(weekendList);
            anyDaySchedule.setDays(anyDayList);
            weekdaySchedule.setDays(dayList);
            // Weekday times: start from inTimerOnHour and inTimerOffHour, end from inDay3Start and
            // inDay4Start, matching weekdayStartTime and weekdayEndTime in the load methods.
            weekdaySchedule.setStartHour(packet.inTimerOnHour);
            weekdaySchedule.setStartMinute(packet.inTimerOffHour);
            weekdaySchedule.setEndHour(packet.inDay3Start);
            weekdaySchedule.setEndMinute(packet.inDay4Start);

            // Weekend times: start from inScheduleStartHour and inScheduleEndHour, end from
            // inDay4End and inDay5Start.
            weekendSchedule.setStartHour(packet.inScheduleStartHour);
            weekendSchedule.setStartMinute(packet.inScheduleEndHour);
            weekendSchedule.setEndHour(packet.inDay4End);
            weekendSchedule.setEndMinute(packet.inDay5Start);

            // Any-day times: start from inDay1Start and inDay2Start, end from inDay5End and
            // inDay6End.
            anyDaySchedule.setStartHour(packet.inDay1Start);
            anyDaySchedule.setStartMinute(packet.inDay2Start);
            anyDaySchedule.setEndHour(packet.inDay5End);
            anyDaySchedule.setEndMinute(packet.inDay6End);
        }
    }

    /**
     * Fills the rows for the fixed layout: weekday row Monday–Friday, weekend row Saturday–Sunday,
     * any-day row with its own days. It decodes the stored packet, converts codes to labels,
     * writes text, sets each toggle, hides oscillation, then rebuilds the day sets and enables
     * rows by the validity of their time text.
     */
    private void loadScheduleUi() {
        // Locale.US fixes the AM/PM suffix regardless of device language; isValidTimeRange later
        // parses text in this shape.
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        // Reads the last stored device state under the key from PrefsHelper.storedStateKey; a
        // missing entry gives the empty string.
        String incomingString = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .getString(PrefsHelper.storedStateKey(this), "");
        // Decoding runs even when the stored string is empty; the emptiness checks below only
        // guard the view updates.
        schedule = new AirCleanerUtil.IncomingPacket(Base64.decode(incomingString.getBytes(), Base64.DEFAULT));
        String weekdayFanSpeed = "";
        // Mode codes 0–5 map to labels; any other code shows "N/A".
        switch (schedule.inTimerOnMinute) {
            case 0:
                weekdayFanSpeed = "Quiet Clean";
                break;
            case 1:
                weekdayFanSpeed = "General Clean";
                break;
            case 2:
                weekdayFanSpeed = "Pollen";
                break;
            case 3:
                weekdayFanSpeed = "Turbo";
                break;
            case 4:
                weekdayFanSpeed = "VOC Auto Mode";
                break;
            case 5:
                weekdayFanSpeed = "Pollen Auto Mode";
                break;
            default:
                weekdayFanSpeed = "N/A";
        }
        // Only hour and minute reach the "h:mm a" output, so the year, month and day passed here
        // do not affect the text; e.g. hour 22, minute 5 formats as "10:05 PM".
        Date weekdayStartTime = new Date(1970, 1, 1, schedule.inTimerOnHour, schedule.inTimerOffHour);
        Date weekdayEndTime = new Date(1970, 1, 1, schedule.inDay3Start, schedule.inDay4Start);

        String weekdayLed = "";
        // The brightness code is inverted before matching: code 0 gives case 2 "High", 1 gives
        // "Low", 2 gives "Off", and any other code leaves the text empty.
        switch (2 - schedule.inTimerOffMinute) {
            case 2:
                weekdayLed = "High";
                break;
            case 1:
                weekdayLed = "Low";
                break;
            case 0:
                weekdayLed = "Off";
                break;
            default:
                break;
        }
        String weekendFanSpeed = "";
        switch (schedule.inScheduleStartMinute) {
            case 0:
                weekendFanSpeed = "Quiet Clean";
                break;
            case 1:
                weekendFanSpeed = "General Clean";
                break;
            case 2:
                weekendFanSpeed = "Pollen";
                break;
            case 3:
                weekendFanSpeed = "Turbo";
                break;
            case 4:
                weekendFanSpeed = "VOC Auto Mode";
                break;
            case 5:
                weekendFanSpeed = "Pollen Auto Mode";
                break;
            default:
                weekendFanSpeed = "N/A";
        }
        Date weekendStartTime = new Date(1970, 1, 1, schedule.inScheduleStartHour, schedule.inScheduleEndHour);
        Date weekendEndTime = new Date(1970, 1, 1, schedule.inDay4End, schedule.inDay5Start);

        String weekendLed = "";
        switch (2 - schedule.inScheduleEndMinute) {
            case 2:
                weekendLed = "High";
                break;
            case 1:
                weekendLed = "Low";
                break;
            case 0:
                weekendLed = "Off";
                break;
            default:
                break;
        }
        String anyDayFanSpeed = "";
        switch (schedule.inDay1End) {
            case 0:
                anyDayFanSpeed = "Quiet Clean";
                break;
            case 1:
                anyDayFanSpeed = "General Clean";
                break;
            case 2:
                anyDayFanSpeed = "Pollen";
                break;
            case 3:
                anyDayFanSpeed = "Turbo";
                break;
            case 4:
                anyDayFanSpeed = "VOC Auto Mode";
                break;
            case 5:
                anyDayFanSpeed = "Pollen Auto Mode";
                break;
            default:
                anyDayFanSpeed = "N/A";
        }
        Date anyDayStartTime = new Date(1970, 1, 1, schedule.inDay1Start, schedule.inDay2Start);
        Date anyDayEndTime = new Date(1970, 1, 1, schedule.inDay5End, schedule.inDay6End);

        String anyDayLed = "";
        switch (2 - schedule.inDay2End) {
            case 2:
                anyDayLed = "High";
                break;
            case 1:
                anyDayLed = "Low";
                break;
            case 0:
                anyDayLed = "Off";
                break;
            default:
                break;
        }

        // Without stored state the any-day row's text and day chips keep their layout values; the
        // toggle below is still set from the decoded packet.
        if(!TextUtils.isEmpty(incomingString)) {
            // Only opens the panel; it is never hidden here, and updateToggleStateByTime at the
            // end decides the final visibility.
            if(schedule.inLedFlag)
                anyDayContainer.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.anyday_schedule_filter_tv)).setText(anyDayFanSpeed);
            ((TextView) findViewById(R.id.anyday_schedule_brightness_tv)).setText(anyDayLed);


            // All seven day chips are shown first, then each day whose inLockFlag is off is
            // hidden, so a reload never keeps chips hidden from an earlier packet.
            findViewById(R.id.any_day_monday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_monday_div).setVisibility(View.VISIBLE);

            findViewById(R.id.any_day_tuesday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_tuesday_div).setVisibility(View.VISIBLE);

            findViewById(R.id.any_day_wedday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_wedday_div).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_thursday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_thursday_div).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_friday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_friday_div).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_satday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_sunday_div).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_sunday_tv).setVisibility(View.VISIBLE);

            if(!schedule.inLockFlag1){
                findViewById(R.id.any_day_monday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_monday_div).setVisibility(View.GONE);
            }

            if(!schedule.inLockFlag2){
                findViewById(R.id.any_day_tuesday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_tuesday_div).setVisibility(View.GONE);
            }

            if(!schedule.inLockFlag3){
                findViewById(R.id.any_day_wedday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_wedday_div).setVisibility(View.GONE);
            }
            if(!schedule.inLockFlag4){
                findViewById(R.id.any_day_thursday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_thursday_div).setVisibility(View.GONE);
            }
            if(!schedule.inLockFlag5){
                findViewById(R.id.any_day_friday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_friday_div).setVisibility(View.GONE);
            }
            if(!schedule.inLockFlag6){
                findViewById(R.id.any_day_satday_tv).setVisibility(View.GONE);
            }
            if(!schedule.inLockFlag7){
                findViewById(R.id.any_day_sunday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_sunday_div).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.anyday_schedule_time_tv)).setText(timeFormat.format(anyDayStartTime) + " - " + timeFormat.format(anyDayEndTime));

        }
        // setChecked runs the listener from setupListeners only when the checked state changes, so
        // loading can itself trigger an overlap check and send a packet to the device.
        anyDayToggle.setChecked(schedule.inLedFlag);

        if(!TextUtils.isEmpty(incomingString)){
            if(schedule.inChildLockFlag)
                weekdaysContainer.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.weekday_schedule_filter_tv)).setText(weekdayFanSpeed);
            // The weekday row always hides Saturday, Sunday and the dividers after Friday, since
            // this layout fixes it to Monday–Friday.
            findViewById(R.id.weekday_satday_tv).setVisibility(View.GONE);
            findViewById(R.id.weekday_friday_div).setVisibility(View.GONE);
            findViewById(R.id.weekday_sunday_div).setVisibility(View.GONE);
            findViewById(R.id.weekday_sunday_tv).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.weekday_schedule_brightness_tv)).setText(weekdayLed);

            ((TextView) findViewById(R.id.weekday_schedule_time_tv)).setText(timeFormat.format(weekdayStartTime) + " - " + timeFormat.format(weekdayEndTime));

        }
        weekdaysToggle.setChecked(schedule.inChildLockFlag);

        if(!TextUtils.isEmpty(incomingString)) {
            if(schedule.inLightFlag)
                weekendsContainer.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.weekend_schedule_filter_tv)).setText(weekendFanSpeed);
            ((TextView) findViewById(R.id.weekend_schedule_brightness_tv)).setText(weekendLed);
            // The weekend row hides Monday through Friday with their dividers, leaving Saturday
            // and Sunday.
            findViewById(R.id.weekend_monday_tv).setVisibility(View.GONE);
            findViewById(R.id.weekend_monday_div).setVisibility(View.GONE);
            findViewById(R.id.weekend_tuesday_tv).setVisibility(View.GONE);
            findViewById(R.id.weekend_tuesday_div).setVisibility(View.GONE);
            findViewById(R.id.weekend_wedday_tv).setVisibility(View.GONE);
            findViewById(R.id.weekend_wedday_div).setVisibility(View.GONE);
            findViewById(R.id.weekend_thursday_tv).setVisibility(View.GONE);
            findViewById(R.id.weekend_thursday_div).setVisibility(View.GONE);
            findViewById(R.id.weekend_friday_tv).setVisibility(View.GONE);
            findViewById(R.id.weekend_friday_div).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.weekend_schedule_time_tv)).setText(timeFormat.format(weekendStartTime) + " - " + timeFormat.format(weekendEndTime));
        }
        weekendsToggle.setChecked(schedule.inLightFlag);
        // The fixed layout has no oscillation setting, so all six views are hidden; the Ag6 load
        // shows them again.
        weekdayOscillationImg.setVisibility(View.GONE);
        weekdayOscillationText.setVisibility(View.GONE);
        weekendOscillationImg.setVisibility(View.GONE);
        weekendOscillationText.setVisibility(View.GONE);
        anyDayOscillationImg.setVisibility(View.GONE);
        anyDayOscillationText.setVisibility(View.GONE);
        // Must come after the setText calls above: updateToggleStateByTime reads back the time
        // text just written to decide which rows can be enabled.
        buildDaySchedules(schedule);
        updateToggleStateByTime(schedule);
    }

    /**
     * Fills the rows for the Ag6 layout, where the three rows are renamed Schedule 1 to 3 and each
     * has its own day flags, mode labels 0–7 and oscillation state. It then re-applies the toggles
     * through resolveToggleConflicts, rebuilds the day sets and enables rows that have both days
     * and a valid time range.
     */
    private void loadAg6ScheduleUi() {
        // Each label is renamed only when the view exists in the current layout.
        TextView weekdayLbl = findViewById(R.id.lblWeekdays);
        if (weekdayLbl != null) {
            weekdayLbl.setText("Schedule 1");
        }
        TextView weekendLbl = findViewById(R.id.lblWeekends);
        if (weekendLbl != null) {
            weekendLbl.setText("Schedule 2");
        }
        TextView anydayLbl = findViewById(R.id.lblAnyDay);
        if (anydayLbl != null) {
            anydayLbl.setText("Schedule 3");
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        String incomingString = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .getString(PrefsHelper.storedStateKey(this), "");
        schedule = new AirCleanerUtil.IncomingPacket(Base64.decode(incomingString.getBytes(), Base64.DEFAULT));
        String scheduleMode_1 = "";
        // Mode codes 0–7 have labels here; any other code leaves the text empty, unlike the "N/A"
        // of the fixed layout.
        switch (schedule.inTimerOnMinute) {
            case 0:
                scheduleMode_1 = "Sleep";
                break;
            case 1:
                scheduleMode_1 = "Quiet Clean";
                break;
            case 2:
                scheduleMode_1 = "General";
                break;
            case 3:
                scheduleMode_1 = "Pet";
                break;
            case 4:
                scheduleMode_1 = "Pollen";
                break;
            case 5:
                scheduleMode_1 = "Max";
                break;
            case 6:
                scheduleMode_1 = "VOC Auto Mode";
                break;
            case 7:
                scheduleMode_1 = "Pollen Auto Mode";
                break;

        }
        // Same packet fields as the fixed layout for Schedule 1 times, so buildDaySchedules
        // compares the range shown here.
        Date weekdayStartTime = new Date(1970, 1, 1, schedule.inTimerOnHour, schedule.inTimerOffHour);
        Date weekdayEndTime = new Date(1970, 1, 1, schedule.inDay3Start, schedule.inDay4Start);

        String schedule1_brightness = "";
        switch (2 - schedule.inTimerOffMinute) {
            case 2:
                schedule1_brightness = "High";
                break;
            case 1:
                schedule1_brightness = "Low";
                break;
            case 0:
                schedule1_brightness = "Off";
                break;
            default:
                break;


        }
        String scheduleMode_2 = "";
        switch (schedule.inScheduleStartMinute) {
            case 0:
                scheduleMode_2 = "Sleep";
                break;
            case 1:
                scheduleMode_2 = "Quiet Clean";
                break;
            case 2:
                scheduleMode_2 = "General";
                break;
            case 3:
                scheduleMode_2 = "Pet";
                break;
            case 4:
                scheduleMode_2 = "Pollen";
                break;
            case 5:
                scheduleMode_2 = "Max";
                break;
            case 6:
                scheduleMode_2 = "VOC Auto Mode";
                break;
            case 7:
                scheduleMode_2 = "Pollen Auto Mode";
                break;

        }
        Date weekendStartTime = new Date(1970, 1, 1, schedule.inScheduleStartHour, schedule.inScheduleEndHour);
        Date weekendEndTime = new Date(1970, 1, 1, schedule.inDay4End, schedule.inDay5Start);

        String schedule2_brightness = "";
        switch (2 - schedule.inScheduleEndMinute) {
            case 2:
                schedule2_brightness = "High";
                break;
            case 1:
                schedule2_brightness = "Low";
                break;
            case 0:
                schedule2_brightness = "Off";
                break;
            default:
                break;

        }
        String anyDayScheduleMode = "";
        switch (schedule.inDay1End) {
            case 0:
                anyDayScheduleMode = "Sleep";
                break;
            case 1:
                anyDayScheduleMode = "Quiet Clean";
                break;
            case 2:
                anyDayScheduleMode = "General";
                break;
            case 3:
                anyDayScheduleMode = "Pet";
                break;
            case 4:
                anyDayScheduleMode = "Pollen";
                break;
            case 5:
                anyDayScheduleMode = "Max";
                break;
            case 6:
                anyDayScheduleMode = "VOC Auto Mode";
                break;
            case 7:
                anyDayScheduleMode = "Pollen Auto Mode";
                break;

        }
        Date anyDayStartTime = new Date(1970, 1, 1, schedule.inDay1Start, schedule.inDay2Start);
        Date anyDayEndTime = new Date(1970, 1, 1, schedule.inDay5End, schedule.inDay6End);

        String SchedulesAnyDay_brightness = "";
        switch (2 - schedule.inDay2End) {
            case 2:
                SchedulesAnyDay_brightness = "High";
                break;
            case 1:
                SchedulesAnyDay_brightness = "Low";
                break;
            case 0:
                SchedulesAnyDay_brightness = "Off";
                break;
            default:
                break;

        }

        // Schedule 1 row, written only when state was stored; the panel is opened when
        // inChildLockFlag is set.
        if(!TextUtils.isEmpty(incomingString)){
            if(schedule.inChildLockFlag) weekdaysContainer.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.weekday_schedule_filter_tv)).setText(scheduleMode_1);
            // The model is read again here; a non-Ag6 value makes this row fall back to the fixed
            // Monday–Friday chips in the else branch.
            boolean isAg6 = false;
            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null){
                if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
                    isAg6 = true;
                }
            }
            if(isAg6){

                findViewById(R.id.weekday_monday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_monday_div).setVisibility(View.VISIBLE);

                findViewById(R.id.weekday_tuesday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_tuesday_div).setVisibility(View.VISIBLE);

                findViewById(R.id.weekday_wedday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_wedday_div).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_thursday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_thursday_div).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_friday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_friday_div).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_satday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_sunday_div).setVisibility(View.VISIBLE);
                findViewById(R.id.weekday_sunday_tv).setVisibility(View.VISIBLE);

                // Each day chip of Schedule 1 follows inFlag1–inFlag7, Monday first, after all
                // chips are shown so earlier hidden states are reset.
                if(!schedule.inFlag1){
                    findViewById(R.id.weekday_monday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekday_monday_div).setVisibility(View.GONE);
                }

                if(!schedule.inFlag2){
                    findViewById(R.id.weekday_tuesday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekday_tuesday_div).setVisibility(View.GONE);
                }

                if(!schedule.inFlag3){
                    findViewById(R.id.weekday_wedday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekday_wedday_div).setVisibility(View.GONE);
                }
                if(!schedule.inFlag4){
                    findViewById(R.id.weekday_thursday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekday_thursday_div).setVisibility(View.GONE);
                }
                if(!schedule.inFlag5){
                    findViewById(R.id.weekday_friday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekday_friday_div).setVisibility(View.GONE);
                }
                if(!schedule.inFlag6){
                    findViewById(R.id.weekday_satday_tv).setVisibility(View.GONE);
                }
                if(!schedule.inFlag7){
                    findViewById(R.id.weekday_sunday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekday_sunday_div).setVisibility(View.GONE);
                }

            }else {
                findViewById(R.id.weekday_satday_tv).setVisibility(View.GONE);
                findViewById(R.id.weekday_sunday_div).setVisibility(View.GONE);
                findViewById(R.id.weekday_sunday_tv).setVisibility(View.GONE);
                findViewById(R.id.weekday_friday_div).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.weekday_schedule_brightness_tv)).setText(schedule1_brightness);
            ((TextView) findViewById(R.id.weekday_schedule_time_tv)).setText(timeFormat.format(weekdayStartTime) + " - " + timeFormat.format(weekdayEndTime));

        }
        // As in the fixed layout, a change of checked state here runs the listener and may send a
        // packet.
        weekdaysToggle.setChecked(schedule.inChildLockFlag);

        if(!TextUtils.isEmpty(incomingString)){
            if(schedule.inLightFlag) weekendsContainer.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.weekend_schedule_filter_tv)).setText(scheduleMode_2);
            ((TextView) findViewById(R.id.weekend_schedule_brightness_tv)).setText(schedule2_brightness);
            boolean isAg6 = false;
            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null){
                if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
                    isAg6 = true;
                }
            }
            // Schedule 2 chips follow inWeekdayFlag1–inWeekdayFlag7; the else branch gives the
            // fixed Saturday–Sunday row.
            if(isAg6){
                findViewById(R.id.weekend_monday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_monday_div).setVisibility(View.VISIBLE);

                findViewById(R.id.weekend_tuesday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_tuesday_div).setVisibility(View.VISIBLE);

                findViewById(R.id.weekend_wedday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_wedday_div).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_thursday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_thursday_div).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_friday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_friday_div).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_satday_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_sunday_div).setVisibility(View.VISIBLE);
                findViewById(R.id.weekend_sunday_tv).setVisibility(View.VISIBLE);
                if(!schedule.inWeekdayFlag1){
                    findViewById(R.id.weekend_monday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekend_monday_div).setVisibility(View.GONE);
                }

                if(!schedule.inWeekdayFlag2){
                    findViewById(R.id.weekend_tuesday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekend_tuesday_div).setVisibility(View.GONE);
                }

                if(!schedule.inWeekdayFlag3){
                    findViewById(R.id.weekend_wedday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekend_wedday_div).setVisibility(View.GONE);
                }
                if(!schedule.inWeekdayFlag4){
                    findViewById(R.id.weekend_thursday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekend_thursday_div).setVisibility(View.GONE);
                }
                if(!schedule.inWeekdayFlag5){
                    findViewById(R.id.weekend_friday_tv).setVisibility(View.GONE);
                    findViewById(R.id.weekend_friday_div).setVisibility(View.GONE);
                }
                if(!schedule.inWeekdayFlag6){
                    findViewById(R.id.weekend_satday_tv).setVisibility(View.GONE);
                }
                if(!schedule.inWeekdayFlag7){
                    findViewById(R.id.weekend_sunday_div).setVisibility(View.GONE);
                    findViewById(R.id.weekend_sunday_tv).setVisibility(View.GONE);
                }

            }else {
                findViewById(R.id.weekend_monday_tv).setVisibility(View.GONE);
                findViewById(R.id.weekend_monday_div).setVisibility(View.GONE);
                findViewById(R.id.weekend_tuesday_tv).setVisibility(View.GONE);
                findViewById(R.id.weekend_tuesday_div).setVisibility(View.GONE);
                findViewById(R.id.weekend_wedday_tv).setVisibility(View.GONE);
                findViewById(R.id.weekend_wedday_div).setVisibility(View.GONE);
                findViewById(R.id.weekend_thursday_tv).setVisibility(View.GONE);
                findViewById(R.id.weekend_thursday_div).setVisibility(View.GONE);
                findViewById(R.id.weekend_friday_tv).setVisibility(View.GONE);
                findViewById(R.id.weekend_friday_div).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.weekend_schedule_time_tv)).setText(timeFormat.format(weekendStartTime) + " - " + timeFormat.format(weekendEndTime));
        }
        weekendsToggle.setChecked(schedule.inLightFlag);

        // Schedule 3 row uses inLockFlag1–inLockFlag7 for its chips, the same flags as the any-day
        // row of the fixed layout.
        if(!TextUtils.isEmpty(incomingString)) {
            if(schedule.inLedFlag)  anyDayContainer.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.anyday_schedule_filter_tv)).setText(anyDayScheduleMode);
            ((TextView) findViewById(R.id.anyday_schedule_brightness_tv)).setText(SchedulesAnyDay_brightness);
            findViewById(R.id.any_day_monday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_monday_div).setVisibility(View.VISIBLE);

            findViewById(R.id.any_day_tuesday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_tuesday_div).setVisibility(View.VISIBLE);

            findViewById(R.id.any_day_wedday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_wedday_div).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_thursday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_thursday_div).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_friday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_friday_div).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_satday_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_sunday_div).setVisibility(View.VISIBLE);
            findViewById(R.id.any_day_sunday_tv).setVisibility(View.VISIBLE);
            if(!schedule.inLockFlag1){
                findViewById(R.id.any_day_monday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_monday_div).setVisibility(View.GONE);
            }

            if(!schedule.inLockFlag2){
                findViewById(R.id.any_day_tuesday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_tuesday_div).setVisibility(View.GONE);
            }

            if(!schedule.inLockFlag3){
                findViewById(R.id.any_day_wedday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_wedday_div).setVisibility(View.GONE);
            }
            if(!schedule.inLockFlag4){
                findViewById(R.id.any_day_thursday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_thursday_div).setVisibility(View.GONE);
            }
            if(!schedule.inLockFlag5){
                findViewById(R.id.any_day_friday_tv).setVisibility(View.GONE);
                findViewById(R.id.any_day_friday_div).setVisibility(View.GONE);
            }
            if(!schedule.inLockFlag6){
                findViewById(R.id.any_day_satday_tv).setVisibility(View.GONE);
            }
            if(!schedule.inLockFlag7){
                findViewById(R.id.any_day_sunday_div).setVisibility(View.GONE);
                findViewById(R.id.any_day_sunday_tv).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.anyday_schedule_time_tv)).setText(timeFormat.format(anyDayStartTime) + " - " + timeFormat.format(anyDayEndTime));

        }
        anyDayToggle.setChecked(schedule.inLedFlag);
        // Oscillation text per row comes from inDay3Enabled, inDay4Enabled and inDay5Enabled for
        // Schedules 1, 2 and 3.
        weekdayOscillationImg.setVisibility(View.VISIBLE);
        weekdayOscillationText.setVisibility(View.VISIBLE);
        if(schedule.inDay3Enabled){
            weekdayOscillationText.setText("On");
        }else {
            weekdayOscillationText.setText("Off");
        }
        weekendOscillationImg.setVisibility(View.VISIBLE);
        weekendOscillationText.setVisibility(View.VISIBLE);
        if(schedule.inDay4Enabled){
            weekendOscillationText.setText("On");
        }else {
            weekendOscillationText.setText("Off");
        }
        anyDayOscillationImg.setVisibility(View.VISIBLE);
        anyDayOscillationText.setVisibility(View.VISIBLE);
        if(schedule.inDay5Enabled){
            anyDayOscillationText.setText("On");
        }else {
            anyDayOscillationText.setText("Off");
        }
        // resolveToggleConflicts reads the DayOptionSet fields as last built, before the rebuild
        // on the next line; if no listener has built them yet they are null and hasOverlap reports
        // no overlap, so each toggle follows its stored flag.
        resolveToggleConflicts(schedule);
        buildDaySchedules(schedule);
        refreshToggleState(schedule);
    }

    /**
     * Enabling rule for the fixed layout: the weekday and weekend rows only need a valid time
     * range in their text, while the any-day row also needs at least one inLockFlag day. An
     * invalid row gets its panel hidden, its toggle made non-clickable and the disabled
     * background; a null packet changes nothing.
     */
    private void updateToggleStateByTime(AirCleanerUtil.IncomingPacket schedule) {
        if (null != schedule) {
            // Reads the time text the load method wrote, not the packet, so it depends on running
            // after those setText calls.
            String weekdayTimeString = ((TextView) findViewById(R.id.weekday_schedule_time_tv)).getText().toString();
            boolean isValidWeekdayTimeString = isValidTimeRange(weekdayTimeString);
            if (isValidWeekdayTimeString) {
                weekdaysContainer.setVisibility(View.VISIBLE);
                // setClickable only stops taps; code can still change the toggle with setChecked.
                weekdaysToggle.setClickable(true);
                weekdaysToggle.setBackground(getResources().getDrawable(R.drawable.toggle_button_background));
            } else {
                weekdaysContainer.setVisibility(View.GONE);
                weekdaysToggle.setClickable(false);
                weekdaysToggle.setBackground(getResources().getDrawable(R.drawable.disable_toggle_button));
            }

            String weekendsTimeString = ((TextView) findViewById(R.id.weekend_schedule_time_tv)).getText().toString();
            boolean isValidWeekendTimeString = isValidTimeRange(weekendsTimeString);
            if (isValidWeekendTimeString) {
                weekendsContainer.setVisibility(View.VISIBLE);
                weekendsToggle.setClickable(true);
                weekendsToggle.setBackground(getResources().getDrawable(R.drawable.toggle_button_background));
            } else {
                weekendsContainer.setVisibility(View.GONE);
                weekendsToggle.setClickable(false);
                weekendsToggle.setBackground(getResources().getDrawable(R.drawable.disable_toggle_button));
            }

            // The time text is only checked when at least one day is selected
            if ((schedule.inLockFlag1
                    || schedule.inLockFlag2
                    || schedule.inLockFlag3
                    || schedule.inLockFlag4
                    || schedule.inLockFlag5
                    || schedule.inLockFlag6
                    || schedule.inLockFlag7)
                    && isValidTimeRange(((TextView) findViewById(R.id.anyday_schedule_time_tv)).getText().toString())) {
                anyDayContainer.setVisibility(View.VISIBLE);
                anyDayToggle.setClickable(true);
                anyDayToggle.setBackground(getResources().getDrawable(R.drawable.toggle_button_background));
            } else {
                anyDayContainer.setVisibility(View.GONE);
                anyDayToggle.setClickable(false);
                anyDayToggle.setBackground(getResources().getDrawable(R.drawable.disable_toggle_button));
            }
        }
    }

    /**
     * Enabling rule for the Ag6 layout: each row needs at least one day flag from its own set
     * (inFlag, inWeekdayFlag or inLockFlag) and a valid time range in its text; otherwise it is
     * hidden and its toggle disabled as in updateToggleStateByTime.
     */
    private void refreshToggleState(AirCleanerUtil.IncomingPacket schedule) {
        if (null != schedule) {
            if ((schedule.inFlag1 || schedule.inFlag2 || schedule.inFlag3 || schedule.inFlag4 || schedule.inFlag5 || schedule.inFlag6 || schedule.inFlag7)
                    && isValidTimeRange(((TextView) findViewById(R.id.weekday_schedule_time_tv)).getText().toString())) {
                weekdaysContainer.setVisibility(View.VISIBLE);
                weekdaysToggle.setClickable(true);
                weekdaysToggle.setBackground(getResources().getDrawable(R.drawable.toggle_button_background));
            } else {
                weekdaysContainer.setVisibility(View.GONE);
                weekdaysToggle.setClickable(false);
                weekdaysToggle.setBackground(getResources().getDrawable(R.drawable.disable_toggle_button));
            }

            if ((schedule.inWeekdayFlag1 || schedule.inWeekdayFlag2 || schedule.inWeekdayFlag3 || schedule.inWeekdayFlag4 || schedule.inWeekdayFlag5 || schedule.inWeekdayFlag6 || schedule.inWeekdayFlag7)
                    && isValidTimeRange(((TextView) findViewById(R.id.weekend_schedule_time_tv)).getText().toString())) {
                weekendsContainer.setVisibility(View.VISIBLE);
                weekendsToggle.setClickable(true);
                weekendsToggle.setBackground(getResources().getDrawable(R.drawable.toggle_button_background));
            } else {
                weekendsContainer.setVisibility(View.GONE);
                weekendsToggle.setClickable(false);
                weekendsToggle.setBackground(getResources().getDrawable(R.drawable.disable_toggle_button));
            }

            if ((schedule.inLockFlag1
                    || schedule.inLockFlag2
                    || schedule.inLockFlag3
                    || schedule.inLockFlag4
                    || schedule.inLockFlag5
                    || schedule.inLockFlag6
                    || schedule.inLockFlag7)
                    && isValidTimeRange(((TextView) findViewById(R.id.anyday_schedule_time_tv)).getText().toString())) {
                anyDayContainer.setVisibility(View.VISIBLE);
                anyDayToggle.setClickable(true);
                anyDayToggle.setBackground(getResources().getDrawable(R.drawable.toggle_button_background));
            } else {
                anyDayContainer.setVisibility(View.GONE);
                anyDayToggle.setClickable(false);
                anyDayToggle.setBackground(getResources().getDrawable(R.drawable.disable_toggle_button));
            }
        }
    }

    /**
     * Shows the shared overlap dialog. The OK listener is attached again on each call and only
     * dismisses; a dialog already showing is left as is, so quick repeated conflicts give one
     * dialog.
     */
    private void showOverlapAlert() {
        Button okButton = (Button) overlapAlertView.findViewById(R.id.btn_time_overlap_alert);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlapAlertDialog.dismiss();
            }
        });

        if (!overlapAlertDialog.isShowing()) {
            overlapAlertDialog.show();
        }
    }

    /**
     * Asks the user to enable Bluetooth when it is off and no such request was made yet.
     */
    private void checkBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // An absent adapter also takes this branch. BLEService.notifyEnabled is shared through the
        // class, so the enable request is made once across screens, and the BLE feature check is
        // reached only when Bluetooth is on or was already requested.
        if (bluetoothAdapter == null || (!bluetoothAdapter.isEnabled() && !BLEService.notifyEnabled)) {
            BLEService.notifyEnabled = true;
            // BLE not supported or not enabled. Request BLE be enabled
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 10 is recognised in onActivityResult, where RESULT_OK recreates the
            // screen.
            startActivityForResult(enableBtIntent, 10);
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The warning's OK button opens MoreActivity in a new task; dismissing the dialog any
            // other way stays on this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Your device does not support Bluetooth Low Energy. Certain features of this app will be available, however you will not be able to connect to your peripheral device.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = new Intent(ScheduleActivity.this, MoreActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            builder.show();
        }
    }

    /**
     * Marks the service bound right after the bind request, without waiting for the connection
     * callback, so unbindBleService pairs with this call.
     */
    void bindBleService() {
        Intent serviceIntent = new Intent(ScheduleActivity.this, BLEService.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Returns true and shows the warning when the schedule named by selectedSchedule overlaps
     * another schedule whose toggle is checked, using the DayOptionSet fields as last built.
     * Callers must run buildDaySchedules first. For example with selectedSchedule 0, weekday
     * overlapping weekend and the weekend toggle on gives true.
     */
    public boolean handleOverlap(AirCleanerUtil.IncomingPacket packet) {
        boolean overlap = false;
        switch (selectedSchedule) {
            case 0:
                if (hasOverlap(weekdaySchedule, weekendSchedule)) {
                    if (weekendsToggle.isChecked()) {
                        overlap = true;
                    } else {
                        if (hasOverlap(weekdaySchedule, anyDaySchedule) && anyDayToggle.isChecked()) {
                            overlap = true;
                        }
                    }
                } else if (hasOverlap(weekdaySchedule, anyDaySchedule)) {
                    if (anyDayToggle.isChecked()) {
                        overlap = true;
                    } else {
                        if (hasOverlap(weekdaySchedule, weekendSchedule) && weekendsToggle.isChecked()) {
                            overlap = true;
                        }
                    }
                }
                break;
            case 1:
                if (hasOverlap(weekendSchedule, weekdaySchedule)) {
                    if (weekdaysToggle.isChecked()) {
                        overlap = true;
                    } else {
                        if (hasOverlap(weekendSchedule, anyDaySchedule) && anyDayToggle.isChecked()) {
                            overlap = true;
                        }
                    }
                } else if (hasOverlap(weekendSchedule, anyDaySchedule)) {
                    if (anyDayToggle.isChecked()) {
                        overlap = true;
                    } else {
                        if (hasOverlap(weekendSchedule, weekdaySchedule) && weekdaysToggle.isChecked()) {
                            overlap = true;
                        }
                    }
                }
                break;
            case 2:
                if (hasOverlap(anyDaySchedule, weekendSchedule)) {
                    if (weekendsToggle.isChecked()) {
                        overlap = true;
                    } else {
                        if (hasOverlap(anyDaySchedule, weekdaySchedule) && weekdaysToggle.isChecked()) {
                            overlap = true;
                        }
                    }
                } else if (hasOverlap(anyDaySchedule, weekdaySchedule)) {
                    if (weekdaysToggle.isChecked()) {
                        overlap = true;
                    } else {
                        if (hasOverlap(anyDaySchedule, weekendSchedule) && weekendsToggle.isChecked()) {
                            overlap = true;
                        }
                    }
                }
                break;
        }
        // The warning is shown here, so callers only need to undo the toggle change.
        if (overlap) {
            showOverlapAlert();
            return true;
        }
        return false;
    }

    /**
     * Sends the any-day toggle state while the static BLEService.connecting is set and a packet
     * has been decoded; otherwise nothing is sent and anyDayTouched stays as it was.
     */
    public void chkAnyDay_Click(View view) {

        // The packet carries the new enable state, plus powerOn for a user switch-on in the fixed
        // layout; it is built through OutgoingPacket's constructor with this screen as context.
        if (BLEService.connecting && schedule != null) {
            AirCleanerUtil.OutgoingPacket outgoingPacket = new AirCleanerUtil.OutgoingPacket(this);
            boolean isAg6 = false;
            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null){
                if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
                    isAg6 = true;
                }
            }
            if(isAg6){
                outgoingPacket.scheduleEnabled = anyDayToggle.isChecked();
            }else {
                outgoingPacket.scheduleEnabled = anyDayToggle.isChecked();
                // powerOn is added only when the user switched it on, the stored power flag is
                // off, and the stored any-day and weekday enable flags are both off.
                if(anyDayToggle.isChecked() && schedule.powerFlag == false && anyDayTouched
                        && schedule.inLedFlag == false && schedule.inChildLockFlag == false){
                    outgoingPacket.powerOn = true;
                }
            }

            // Every packet from the three toggle methods sets sleepTimer.
            outgoingPacket.sleepTimer = true;
            sendCommand(outgoingPacket);
            // Cleared after sending so a later change made by setChecked in code is not treated as
            // a user tap.
            anyDayTouched = false;
        }
    }

    /**
     * Same flow as chkAnyDay_Click for the weekday toggle, carried in timerOnEnabled.
     */
    public void chkWeekdays_Click(View view) {

        if (BLEService.connecting && schedule != null) {
            AirCleanerUtil.OutgoingPacket outgoingPacket = new AirCleanerUtil.OutgoingPacket(this);
            boolean isAg6 = false;
            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null){
                if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
                    isAg6 = true;
                }
            }
            if(isAg6){
                outgoingPacket.timerOnEnabled = weekdaysToggle.isChecked();
            }else {
                outgoingPacket.timerOnEnabled = weekdaysToggle.isChecked();
                // powerOn needs a user switch-on with power off while the stored weekend and
                // any-day enable flags are both off.
                if((weekdaysToggle.isChecked() && schedule.powerFlag == false) && (weekdaysTouched && schedule.inLightFlag == false && schedule.inLedFlag == false)){
                    outgoingPacket.powerOn = true;
                }
            }
            outgoingPacket.sleepTimer = true;
            sendCommand(outgoingPacket);
            weekdaysTouched = false;
        }
    }

    /**
     * Same flow as chkAnyDay_Click for the weekend toggle, carried in timerOffEnabled.
     */
    public void chkWeekends_Click(View view) {

        if (BLEService.connecting && schedule != null) {
            AirCleanerUtil.OutgoingPacket outgoingPacket = new AirCleanerUtil.OutgoingPacket(this);
            boolean isAg6 = false;
            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null){
                if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
                    isAg6 = true;
                }
            }
            if(isAg6){
                outgoingPacket.timerOffEnabled = weekendsToggle.isChecked();
            }else {
                outgoingPacket.timerOffEnabled = weekendsToggle.isChecked();
                // Here powerOn needs only a user switch-on while the stored power flag is off; the
                // other schedules' flags are not checked.
                if(weekendsToggle.isChecked() && schedule.powerFlag == false && weekendsTouched){
                    outgoingPacket.powerOn = true;
                }
            }

            outgoingPacket.sleepTimer = true;
            sendCommand(outgoingPacket);
            weekendsTouched = false;
        }
    }

    /**
     * Does nothing when not bound, so calling it more than once is harmless.
     */
    void unbindBleService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Handles the Bluetooth enable request (code 10) and results from the schedule editors started
     * by the pnl*_Click methods.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                // Rebuilding the screen runs onDestroy and onCreate again, which reloads the rows
                // and rebinds the service now that Bluetooth is on.
                recreate();
            }
        } else {
            // Other request codes belong to the schedule editor, which is started with a DayType
            // ordinal as the code. On RESULT_OK its "OutgoingData" bytes go to the device
            // unchanged, once the service is connected: a recreated screen gets the result
            // before its binding completes.
            if (resultCode == RESULT_OK) {
                byte[] outgoingData;
                outgoingData = data.getByteArrayExtra("OutgoingData");
                if (bleService != null)
                    bleService.sendConfig(outgoingData);
                else
                    pendingConfig = outgoingData;
            } else if (resultCode == ScheduleSettingsV2Activity.RESULT_NO_CHANGE) {
                // After an unchanged edit, selectedSchedule goes back to 0 rather than keeping the
                // row that was opened.
                selectedSchedule = 0;
            }
        }
    }

    /**
     * Order matters: the window feature is requested before content is set, views and the overlap
     * dialog exist before setupListeners, listeners exist before the load method calls setChecked,
     * and the service is bound last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition(null);
        }
        weekdaysContainer = (LinearLayout) findViewById(R.id.weekdays_days_schedule_parnet_ll);
        weekendsContainer = (LinearLayout) findViewById(R.id.weekend_days_schedule_parnet_ll);
        anyDayContainer = (LinearLayout) findViewById(R.id.any_daydays_schedule_parnet_ll);
        // The dialog is created once here; showOverlapAlert only reuses it.
        overlapAlertBuilder = new AlertDialog.Builder(this);
        overlapAlertView = getLayoutInflater().inflate(R.layout.view_time_overlap_alert, null);
        overlapAlertBuilder.setView(overlapAlertView);
        overlapAlertDialog = overlapAlertBuilder.create();
        setupListeners();
        TextView titleView = (TextView) findViewById(R.id.lblTitle);

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager restores the menu fragment, so it is added only when
        // none exists yet.
        if (fm.findFragmentById(R.id.pnlMenu) == null) {
            androidx.fragment.app.Fragment fragment = new MenuFragment();
            fm.beginTransaction().add(R.id.pnlMenu, fragment).commit();
        }
        boolean isAg6 = false;
        if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null){
            if(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")){
                isAg6 = true;
            }
        }
        // The layout variant is fixed from the stored model name at creation; a connection
        // broadcast can reload it later.
        if(isAg6){
            loadAg6ScheduleUi();
        }else {
            loadScheduleUi();
        }
        // Bound after the UI load, so toggle changes made during loading find bleService null and
        // are not sent.
        bindBleService();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.schedule, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        // Unbinding after super.onDestroy still ends the binding made in onCreate; a recreated
        // screen binds again.
        super.onDestroy();
        unbindBleService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is not kept while the screen is
        // hidden.
        unregisterReceiver(connectionReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, but the request itself is made once while
        // BLEService.notifyEnabled stays set.
        checkBluetoothEnabled();
        IntentFilter filter = new IntentFilter();
        filter.addAction("kaz.aircleaner.CONNECTION_BROADCAST");
        // Android 13 and later take an explicit export flag for receivers registered at run time;
        // earlier releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectionReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(connectionReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the exit transition, matching the cleared enter transition from onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(null);
        }
    }

    /**
     * Opens the editor for the any-day schedule: the older ScheduleSettingsActivity for the
     * OLD_HBA_250 model from DeviceState, otherwise ScheduleSettingsV2Activity. This model check
     * is separate from the stored "DeviceAg6" name used for the layout.
     */
    public void pnlAnyDay_Click(View view) {
        // The DayType ordinal serves as both the extra and the request code, and is also stored in
        // selectedSchedule. handleOverlap and resolveToggleConflicts read selectedSchedule as 0
        // for weekday, 1 for weekend and 2 for any-day.
        Intent intent = new Intent(this, DeviceState.getInstance().getModel() == DeviceState.DeviceModel.OLD_HBA_250 ? ScheduleSettingsActivity.class : ScheduleSettingsV2Activity.class);
        intent.putExtra("kaz.aircleaner.SCHEDULEMESSAGE", ScheduleSettingsV2Activity.DayType.Any_Day.ordinal());
        selectedSchedule = ScheduleSettingsV2Activity.DayType.Any_Day.ordinal();
        // The flag and overridePendingTransition(0, 0) suppress the opening animation in both
        // directions.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ScheduleSettingsV2Activity.DayType.Any_Day.ordinal());
        overridePendingTransition(0, 0);
    }

    /**
     * Same as pnlAnyDay_Click, using the Weekdays ordinal for the extra, selectedSchedule and
     * request code.
     */
    public void pnlWeekdays_Click(View view) {
        Intent intent = new Intent(this, DeviceState.getInstance().getModel() == DeviceState.DeviceModel.OLD_HBA_250 ? ScheduleSettingsActivity.class : ScheduleSettingsV2Activity.class);
        intent.putExtra("kaz.aircleaner.SCHEDULEMESSAGE", ScheduleSettingsV2Activity.DayType.Weekdays.ordinal());
        selectedSchedule = ScheduleSettingsV2Activity.DayType.Weekdays.ordinal();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ScheduleSettingsV2Activity.DayType.Weekdays.ordinal());
        overridePendingTransition(0, 0);
    }

    /**
     * Same as pnlAnyDay_Click, using the Weekends ordinal for the extra, selectedSchedule and
     * request code.
     */
    public void pnlWeekends_Click(View view) {
        Intent intent = new Intent(this, DeviceState.getInstance().getModel() == DeviceState.DeviceModel.OLD_HBA_250 ? ScheduleSettingsActivity.class : ScheduleSettingsV2Activity.class);
        intent.putExtra("kaz.aircleaner.SCHEDULEMESSAGE", ScheduleSettingsV2Activity.DayType.Weekends.ordinal());
        selectedSchedule = ScheduleSettingsV2Activity.DayType.Weekends.ordinal();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ScheduleSettingsV2Activity.DayType.Weekends.ordinal());
        overridePendingTransition(0, 0);
    }

}
