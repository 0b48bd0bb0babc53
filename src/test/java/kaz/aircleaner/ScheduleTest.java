/*
 * Tests ScheduleActivity, the overview of three schedule sections (weekdays, weekends, any day),
 * and its two editors: ScheduleSettingsV2Activity for HPA250B and ScheduleSettingsActivity for
 * HPA200. Each test connects a Purifier object whose status is STATUS or a copy changed by with(),
 * then opens the overview or an editor and drives its views as a user would. Then it either
 * forwards the editor's result to the overview and reads the frame the purifier received, or reads
 * the frame straight from the editor's result intent. Command frames sit two bytes earlier than
 * the status: a section's start hour is byte 5, 7 or 9 (bit 5 enable, bits 6-7 brightness), end
 * times are bytes 11-16, modes are in 17-18, and day bits are in 19.
 */
package kaz.aircleaner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standin.Purifier;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * A powered purifier's status (non-AG6 layout) with three sections stored: weekdays
     * 8:00-10:00 General Clean, Low, off; weekends 9:30-11:00 Turbo, High, on; any day Sat, Mon,
     * Wed 9:00-12:15 Pollen, Off, off.
     */
    private static final byte[] STATUS = with(new byte[20],
            0, 0xA5, 1, 1,          // header, power on
            3, 1 << 6,              // enable bits: weekdays 7, weekends 6, any day 5
            6, 0x25,                // any-day days: bit 0 Monday .. bit 6 Sunday
            7, 8 | 1 << 5, 8, 1 << 6,    // weekdays: start hour | mode, start minute | brightness
            9, 9 | 3 << 5, 10, 30,       // weekends (brightness 0 High, 1 Low, 2 Off)
            11, 9 | 2 << 5, 12, 2 << 6,  // any day
            13, 10, 14, 0, 15, 11, 16, 0, 17, 12, 18, 15);  // end hour, minute of each

    /**
     * Null until connect runs, which is why tearDown checks it before destroying.
     */
    private ServiceController<BLEService> service;

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        // DeviceState is a singleton that outlives the test, so the model connect set is cleared.
        DeviceState.getInstance().setModel(null);
    }

    @Test
    public void overviewShowsTheStoredSectionsTurnsThemOnAndRefusesOverlaps() {
        Purifier purifier = connect("HPA250B", STATUS);
        ScheduleActivity screen = open();

        assertEquals("General Clean", text(screen, R.id.weekday_schedule_filter_tv));
        assertEquals("8:00 AM - 10:00 AM", text(screen, R.id.weekday_schedule_time_tv));
        assertEquals("Low", text(screen, R.id.weekday_schedule_brightness_tv));
        assertEquals("Turbo 9:30 AM - 11:00 AM High", text(screen, R.id.weekend_schedule_filter_tv) + " "
                + text(screen, R.id.weekend_schedule_time_tv) + " " + text(screen, R.id.weekend_schedule_brightness_tv));
        assertEquals("Pollen 9:00 AM - 12:15 PM Off", text(screen, R.id.anyday_schedule_filter_tv) + " "
                + text(screen, R.id.anyday_schedule_time_tv) + " " + text(screen, R.id.anyday_schedule_brightness_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.any_day_monday_tv).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.any_day_tuesday_tv).getVisibility());
        assertTrue(screen.weekendsToggle.isChecked());
        assertFalse(screen.weekdaysToggle.isChecked());

        // Turning weekdays on sends a frame with enable bit 5 in byte 5. nextCommand catches it
        // before the status reply, which still has weekdays off, redraws the toggle.
        screen.findViewById(R.id.chkWeekdays).performClick();
        assertTrue("weekday enable bit", (nextCommand(purifier)[5] & 1 << 5) != 0);
        // Lets the reply and the redraw finish before the next tap.
        ShadowLooper.idleMainLooper();

        // Any day runs Saturday 9:00-12:15, over the enabled weekends.
        screen.findViewById(R.id.chkAnyDay).performClick();
        // Refused: the toggle stays off and the overlap dialog is shown.
        assertFalse(screen.anyDayToggle.isChecked());
        assertTrue(screen.overlapAlertDialog.isShowing());
    }

    @Test
    public void v2EditsASectionThatTheOverviewSends() {
        Purifier purifier = connect("HPA250B", STATUS);
        ScheduleActivity screen = open();
        // The any-day panel starts an editor for a result; for HPA250B it is the V2 editor.
        screen.findViewById(R.id.pnlAnyDay).performClick();
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ScheduleSettingsV2Activity.class.getName(), request.intent.getComponent().getClassName());

        // Sat, Mon, Wed becomes Mon, Fri; Turbo, Low, 7:05 PM - 9:30 PM.
        Activity editor = saveV2(request.intent, 3, 1, new int[]{7, 5, 1, 9, 30, 1},
                R.id.saturday_tv, R.id.wednesday_tv, R.id.friday_Tv);
        // The day taps turn Saturday and Wednesday off and Friday on, leaving Monday set. forward
        // then hands the result to the overview, which sends it.
        byte[] sent = forward(screen, request, editor, purifier);

        // Worked: 7:05 PM is hour 19, so the byte is 19 + 32 (enabled) + 64 (brightness 1, Low) =
        // 115. The end, 9:30 PM, becomes 21 and 30.
        assertEquals("start hour | enable | Low", 19 | 1 << 5 | 1 << 6, sent[9] & 0xFF);
        assertEquals(5, sent[10]);
        assertEquals(21, sent[15]);
        assertEquals(30, sent[16]);
        assertEquals("Turbo", 3, sent[18] & 7);
        // Outgoing day bits are not the status's any-day layout: Monday and Friday give 64 + 8 =
        // 72.
        assertEquals("Monday bit 6, Friday bit 3", 1 << 6 | 1 << 3, sent[19]);

        // A screen recreated while the editor is open gets the result before its service binds.
        screen.findViewById(R.id.pnlWeekends).performClick();
        request = shadowOf(screen).getNextStartedActivityForResult();
        editor = saveV2(request.intent, 3, 1, new int[]{7, 5, 1, 9, 30, 1});
        // Only create and start run, with no idle, so nothing the binding posts has run when the
        // result arrives.
        screen = Robolectric.buildActivity(ScheduleActivity.class).create().start().get();
        sent = forward(screen, request, editor, purifier);
        // Weekends' start-hour byte is 7, holding the same 115 as the any-day edit above.
        assertEquals("weekends: start hour | enable | Low", 19 | 1 << 5 | 1 << 6, sent[7] & 0xFF);
    }

    @Test
    public void oldEditorEditsASectionForTheOldModel() {
        Purifier purifier = connect("HPA200", STATUS);
        ScheduleActivity screen = open();
        screen.findViewById(R.id.pnlWeekdays).performClick();
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ScheduleSettingsActivity.class.getName(), request.intent.getComponent().getClassName());

        // The old editor takes the request intent as its own, section extra included.
        ScheduleSettingsActivity editor = Robolectric.buildActivity(ScheduleSettingsActivity.class, request.intent).setup().get();
        // Spinner position 4 comes out as mode 4, VOC Auto Mode, in the low three bits of byte 17.
        editor.levelSpinner.setSelection(4);
        editor.findViewById(R.id.btnBrightnessDim).performClick();
        // 6:45 AM to 11:15 PM, typed on the pickers under the content view.
        turnTimes(editor.findViewById(android.R.id.content), 6, 45, 0, 11, 15, 1);
        shadowOf(editor).clickMenuItem(R.id.save_schedule);
        byte[] sent = forward(screen, request, editor, purifier);

        // 6 + 32 + 64 = 102; 11:15 PM becomes hour 23, minute 15.
        assertEquals("start hour | enable | Low", 6 | 1 << 5 | 1 << 6, sent[5] & 0xFF);
        assertEquals(45, sent[6]);
        assertEquals(23, sent[11]);
        assertEquals(15, sent[12]);
        assertEquals("VOC Auto Mode", 4, sent[17] & 7);
    }

    @Test
    public void overlapCountsSharedMinutesOfEnabledSectionsAcrossMidnight() {
        Purifier purifier = connect("HPA250B", STATUS);
        ScheduleActivity screen = open();
        // any-day days, start hour, start minute, end hour, end minute, refused? (weekends, on,
        // run Sat and Sun 9:30-11:00; weekdays, off, Mon-Fri 8:00-10:00)
        int[][] cases = {
                {1 << 6, 11, 0, 12, 0, 1},     // Sunday, starting as weekends end
                {1 << 6, 11, 1, 12, 0, 0},     // Sunday, a minute later
                {1, 9, 30, 11, 0, 0},          // Monday: weekends' hours, overlapping weekdays that are off
                {1 << 4, 23, 0, 10, 0, 1},     // Friday night into Saturday morning
        };
        // Case four wraps past midnight: Friday 23:00 to Saturday 10:00 shares 9:30-10:00 with the
        // enabled weekends, so the end must count on the next day.
        for (int[] c : cases) {
            // Rewrites the any-day days, start hour (mode 2), start minute (brightness 2) and end
            // time, keeping STATUS's enable bits. The new status redraws the toggles, so each tap
            // starts with any day off, even after an accepted case.
            purifier.notifyStatus(with(STATUS, 6, c[0], 11, c[1] | 2 << 5, 12, c[2] | 2 << 6, 17, c[3], 18, c[4]));
            ShadowLooper.idleMainLooper();
            screen.findViewById(R.id.chkAnyDay).performClick();
            String range = Arrays.toString(c);
            // The printed case array serves as the message, so a failure names its case.
            assertEquals(range, c[5] == 1, screen.overlapAlertDialog.isShowing());
            assertEquals(range, c[5] == 0, screen.anyDayToggle.isChecked());
            // Dismissed so the next case's isShowing starts false.
            screen.overlapAlertDialog.dismiss();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void v2PutsEachSectionWhereBuildPacketReadsItAndKeepsTheOthers() {
        connect("HPA250B", STATUS);
        // Weekdays: General Clean, Off, 10:15 PM - 6:40 AM.
        byte[] f = result(saveV2(section(ScheduleSettingsV2Activity.class, 0), 1, 0,
                new int[]{10, 15, 1, 6, 40, 0}));
        // section starts the editor directly with day type 0, weekdays. Worked: 10:15 PM is 22, so
        // 22 + 32 + 128 (brightness 2, Off) = 182.
        assertEquals("start hour | enable | Off", 22 | 1 << 5 | 2 << 6, f[5] & 0xFF);
        // The rest of weekdays: start minute at 6, end 6:40 AM at 11 and 12, and mode 1 in the low
        // bits of 17.
        assertEquals(Arrays.toString(f), "15 6 40 1", f[6] + " " + f[11] + " " + f[12] + " " + (f[17] & 7));
        // Weekends are carried over from STATUS, enabled, with brightness 0 (High): 9 + 32 = 41.
        assertEquals("weekends kept", 9 | 1 << 5, f[7] & 0xFF);

        // Weekends: Pollen Auto Mode, High, 12:05 PM - 12:30 AM.
        f = result(saveV2(section(ScheduleSettingsV2Activity.class, 1), 5, 2,
                new int[]{12, 5, 1, 12, 30, 0}));
        // 12:05 PM stays hour 12, with enable and brightness 0: 12 + 32 = 44.
        assertEquals("start hour | enable | High", 12 | 1 << 5, f[7] & 0xFF);
        // Weekends' mode 5 sits in bits 3-5 of byte 17; the end, 12:30 AM, is stored as hour 0.
        assertEquals(Arrays.toString(f), "5 0 30 5", f[8] + " " + f[13] + " " + f[14] + " " + (f[17] >> 3 & 7));
        // Any day's end hour of 12 from STATUS is kept at byte 15.
        assertEquals("any-day end hour kept", 12, f[15]);
    }

    @Test
    public void oldEditorSavesNoonAsNoonAndMidnightAsMidnight() {
        // Weekdays stored as 12:00 - 0:15.
        connect("HPA200", with(STATUS, 7, 12 | 1 << 5, 8, 1 << 6, 13, 0, 14, 15));
        ScheduleSettingsActivity editor = Robolectric.buildActivity(ScheduleSettingsActivity.class,
                section(ScheduleSettingsActivity.class, 0)).setup().get();
        // Saving with no edits must write back the times the editor read.
        shadowOf(editor).clickMenuItem(R.id.save_schedule);
        byte[] f = result(editor);
        // Masking with 31 drops the enable and brightness bits. Noon stays 12 and midnight stays
        // 0, not 12 or 24.
        assertEquals("12:0 - 0:15", (f[5] & 31) + ":" + f[6] + " - " + f[11] + ":" + f[12]);
    }

    /** Puts a purifier with this status on the air and lets the app's BLEService connect to it. */
    private Purifier connect(String model, byte[] status) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Purifier purifier = Purifier.advertise(app, model, "00:11:22:33:44:55");
        // Set before connecting, so it is the first status the app reads.
        purifier.notifyStatus(status);
        service = Robolectric.buildService(BLEService.class).create();
        // Registers this service's binder with the shadow application, so any activity binding
        // BLEService gets this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.get().onBind(null));
        service.get().connectToDevice(purifier.device());
        ShadowLooper.idleMainLooper();
        // connecting is true once the link is up.
        assertTrue("connected", BLEService.connecting);
        return purifier;
    }

    private static ScheduleActivity open() {
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Puts the day type under the section extra; the tests use 0 for weekdays and 1 for weekends.
     */
    private static Intent section(Class<?> editor, int dayType) {
        return new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra("kaz.aircleaner.SCHEDULEMESSAGE", dayType);
    }

    /**
     * Runs the V2 editor as a user: taps the day toggles, picks the level and brightness, types
     * the times on the pickers and taps Save, which must be enabled.
     */
    private static Activity saveV2(Intent intent, int level, int brightness, int[] times, int... days) {
        ScheduleSettingsV2Activity editor = Robolectric.buildActivity(ScheduleSettingsV2Activity.class, intent).setup().get();
        // Day toggles are tapped first, before the lists are expanded.
        for (int day : days)
            editor.findViewById(day).performClick();
        ExpandableListView list = editor.listView;
        // Group 0 holds levels and group 1 brightness; level and brightness are child positions
        // within them.
        pick(list, 0, level);
        pick(list, 1, brightness);
        // The last group holds the time pickers, which exist only once it is expanded and laid
        // out.
        list.expandGroup(list.getExpandableListAdapter().getGroupCount() - 1);
        ShadowLooper.idleMainLooper();
        turnTimes(list, times);
        View save = editor.findViewById(R.id.settings_save_btn);
        // A disabled Save would mean the chosen values were rejected; performClick on it would
        // then send nothing.
        assertTrue("Save enabled", save.isEnabled());
        save.performClick();
        return editor;
    }

    private static void pick(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        ShadowLooper.idleMainLooper();
        // Converts the group and child to a flat position, then subtracts the first visible
        // position to get the index of the shown row view passed to the click.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, child);
    }

    /**
     * Turns the six time pickers to start hour, minute, AM (0) or PM (1), end hour, minute, AM or
     * PM, telling each picker's listener as a turn of the wheel does.
     */
    private static void turnTimes(View root, int... times) {
        int[] ids = {R.id.npStartTimeHour, R.id.npStartTimeMinute, R.id.npStartTimeSuffix,
                R.id.npEndTimeHour, R.id.npEndTimeMinute, R.id.npEndTimeSuffix};
        for (int i = 0; i < ids.length; i++) {
            NumberPicker picker = root.findViewById(ids[i]);
            assertNotNull("time pickers shown", picker);
            int old = picker.getValue();
            picker.setValue(times[i]);
            // setValue does not call the change listener, so the listener is called by hand with
            // the old and new values when one is set.
            if (shadowOf(picker).getOnValueChangeListener() != null)
                shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, times[i]);
        }
    }

    /** Hands the editor's result to the overview, which sends it; returns the frame the purifier got. */
    private static byte[] forward(ScheduleActivity screen, IntentForResult request, Activity editor, Purifier purifier) {
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // receiveResult delivers the editor's code and intent to the overview's onActivityResult
        // for the original request.
        shadowOf(screen).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
        return purifier.lastCommand();
    }

    private static byte[] result(Activity editor) {
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Both editors return the frame as a byte array under OutgoingData.
        return shadowOf(editor).getResultIntent().getByteArrayExtra("OutgoingData");
    }

    /**
     * Runs the main looper a task at a time until the purifier has a new command frame, before
     * its status reply (which the stand-in does not update for schedules) redraws the screen.
     */
    private static byte[] nextCommand(Purifier purifier) {
        byte[] before = purifier.lastCommand();
        // Stops after 50 tasks, so a frame that never comes returns the old one instead of looping
        // forever.
        for (int i = 0; i < 50 && Arrays.equals(before, purifier.lastCommand()); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        return purifier.lastCommand();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] with(byte[] base, int... indexValuePairs) {
        // Copies base, then sets each index to the value after it, cast to byte. For example,
        // with(new byte[2], 0, 0xA5) gives {-91, 0}.
        byte[] frame = base.clone();
        for (int i = 0; i < indexValuePairs.length; i += 2)
            frame[indexValuePairs[i]] = (byte) indexValuePairs[i + 1];
        return frame;
    }
}
