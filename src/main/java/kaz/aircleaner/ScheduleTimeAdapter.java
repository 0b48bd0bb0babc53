/*
 * Drives a two-level schedule list. Every group but the last lists text options from a title-keyed
 * map and marks the one recorded in a shared group-to-child index map. The last group holds a
 * single row of six wheel pickers for a start and an end time. Times are kept as separate hour,
 * minute and AM/PM strings: they are seeded from a device settings packet by loadTimesFromSettings
 * while no summary exists, loaded into the pickers, and rewritten by each picker change. Every
 * change rebuilds the summary text, shows it in the header stored in timeHeaderView and reports it
 * to the listener, so getGroupView must run before the time row's getChildView.
 */
package kaz.aircleaner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.ui.PreferenceUtils;
import kaz.aircleaner.AirCleanerUtil.IncomingPacket;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ScheduleTimeAdapter extends BaseExpandableListAdapter {
    private List<String> groups;
    private Context context;
    /**
     * Keyed by group title, not position: getChild and getChildrenCount look up
     * groups.get(position) here, so a non-last group with no entry makes those calls throw a
     * NullPointerException.
     */
    private HashMap<String, List<String>> childrenMap;
    /**
     * Maps group position to chosen child position; a missing key means no choice, which makes
     * getGroupView treat that group's header as the time header. The caller's map instance is
     * held, so its later edits show on the next redraw.
     */
    private HashMap<Integer, Integer> selectedChildIndex;
    private ScheduleSettingsV2Activity.OnTimeRangeListener listener;
    /**
     * Time parts are strings: hours unpadded ("7"), minutes two digits ("05"), suffixes the AM or
     * PM resource text, as written by the pickers and loadTimesFromSettings.
     */
    private String startHour;
    private String startMinute;
    private String startSuffix;
    private String endHour;
    private String endMinute;
    private String endSuffix;
    /**
     * Stays null until loadTimesFromSettings runs with a packet or a wheel changes; the null
     * checks in getGroupView and setupTimePickers use it to decide whether the packet is read.
     */
    private String timeSummary;
    /**
     * Rebound to freshly inflated views on each setupTimePickers call, so only the latest time
     * row's wheels are held.
     */
    private NumberPicker startHourPicker;
    private NumberPicker startMinutePicker;
    private NumberPicker startSuffixPicker;

    private NumberPicker endHourPicker;
    private NumberPicker endMinutePicker;
    private NumberPicker endSuffixPicker;
    private IncomingPacket settings;
    /**
     * Ordinal of ScheduleSettingsV2Activity.DayType, choosing which packet fields hold the times.
     */
    private int dayType;
    /**
     * Header row whose header_tv shows the time summary; assigned in getGroupView and read by
     * setupTimePickers.
     */
    private View timeHeaderView;


    public ScheduleTimeAdapter(Context context, int dayType, IncomingPacket settings, List<String> groups,
                               HashMap<String, List<String>> childrenMap, HashMap<Integer, Integer> selectedChildIndex,
                               ScheduleSettingsV2Activity.OnTimeRangeListener listener) {
        this.context = context;
        this.groups = groups;
        this.childrenMap = childrenMap;
        this.selectedChildIndex = selectedChildIndex;
        this.listener = listener;
        this.dayType = dayType;
        this.settings = settings;
    }

    /**
     * Builds the 60 labels for the minute wheels, index i giving i padded to two digits (5 becomes
     * "05"), so with a minimum of 0 each label lines up with its picker value.
     */
    private String[] minuteOptions() {
        ArrayList<String> minuteList  = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
            String minute = Integer.toString(i);
            if (minute.length() == 1) {
                minute = "0" + minute;
            }
            minuteList.add(minute);
        }
        String[] minutes = new String[minuteList.size()];
        minuteList.toArray(minutes);
        return minutes;
    }

    /**
     * Needs timeHeaderView to be set already. getGroupView sets it for the last group, or for
     * any group with no selected child, and that header is rendered before its children. Each
     * picker is filled from the stored string fields and then writes its normalized value back, so
     * the summary always matches what is shown.
     */
    private void setupTimePickers(final View v) {
        startHourPicker = (NumberPicker) v.findViewById(R.id.npStartTimeHour);
        // Blocking descendant focus keeps the wheel's inner text field from taking focus, so
        // values are picked by scrolling rather than typing.
        startHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setDividerColor(startHourPicker, Color.WHITE);
        startHourPicker.setMinValue(1);
        startHourPicker.setMaxValue(12);
        // An unset hour defaults to 12; a stored hour is parsed, so it must be a plain integer
        // string such as "7".
        if (TextUtils.isEmpty(startHour)) {
            startHourPicker.setValue(12);
        } else {
            startHourPicker.setValue(Integer.parseInt(startHour));
        }
        // Writing the shown value back leaves the field holding the wheel's value even when it was
        // defaulted.
        setStartHour(String.valueOf(startHourPicker.getValue()));
        // This needs timeHeaderView to be non-null, or it throws a NullPointerException.
        final TextView headerView = (TextView) timeHeaderView.findViewById(R.id.header_tv);
        startHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                setStartHour(String.valueOf(newVal));
                // Each listener rebuilds the whole summary from all six fields, e.g. "7:05 PM -
                // 9:30 AM", then pushes it to the header and the listener.
                timeSummary = getStartHour() + ":" + getStartMinute() + " " + getStartSuffix() + " - " +
                        getEndHour() + ":" + getEndMinute() + " " + getEndSuffix();
                headerView.setText(String.valueOf(timeSummary));
                listener.onTimeRangeChanged(timeSummary);
            }
        });

        startMinutePicker = (NumberPicker) v.findViewById(R.id.npStartTimeMinute);
        startMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setDividerColor(startMinutePicker, Color.WHITE);
        startMinutePicker.setMinValue(0);
        startMinutePicker.setMaxValue(59);
        if (TextUtils.isEmpty(startMinute)) {
            startMinutePicker.setValue(0);
        } else {
            startMinutePicker.setValue(Integer.parseInt(startMinute));
        }
        // The labels go on after the value; because minuteOptions is indexed from 0 like the
        // picker range, value 7 shows "07".
        startMinutePicker.setDisplayedValues(minuteOptions());
        // Pad to two digits so the stored minute matches the label and parsed form, e.g. 7 becomes
        // "07".
        String strValue = startMinutePicker.getValue() < 10 ? "0" + String.valueOf(startMinutePicker.getValue()) :
                String.valueOf(startMinutePicker.getValue());
        setStartMinute(strValue);
        startMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                String minuteText = newVal < 10 ? "0" + String.valueOf(newVal) :
                        String.valueOf(newVal);
                setStartMinute(minuteText);
                timeSummary = getStartHour() + ":" + getStartMinute() + " " + getStartSuffix() + " - " +
                        getEndHour() + ":" + getEndMinute() + " " + getEndSuffix();
                headerView.setText(String.valueOf(timeSummary));
                listener.onTimeRangeChanged(timeSummary);
            }
        });

        startSuffixPicker = (NumberPicker) v.findViewById(R.id.npStartTimeSuffix);
        startSuffixPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setDividerColor(startSuffixPicker, Color.WHITE);
        startSuffixPicker.setMinValue(0);
        startSuffixPicker.setMaxValue(1);
        String[] suffix = new String[]{context.getResources().getString(R.string.AM), context.getResources().getString(R.string.PM)};
        startSuffixPicker.setDisplayedValues(suffix);
        //set the picker value after loading the rest
        if (TextUtils.isEmpty(getStartSuffix()) || getStartSuffix().equalsIgnoreCase(context.getResources().getString(R.string.AM))) {
            startSuffixPicker.setValue(0);
        } else {
            startSuffixPicker.setValue(1);
        }
        // Storing the resource text rather than the incoming one normalizes case, e.g. "am"
        // becomes the AM resource string.
        setStartSuffix(startSuffixPicker.getValue() == 0 ? context.getResources().getString(R.string.AM) : context.getResources().getString(R.string.PM));
        startSuffixPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                setStartSuffix(context.getResources().getString(newVal == 0 ? R.string.AM : R.string.PM));
                timeSummary = getStartHour() + ":" + getStartMinute() + " " + getStartSuffix() + " - " +
                        getEndHour() + ":" + getEndMinute() + " " + getEndSuffix();
                headerView.setText(String.valueOf(timeSummary));
                listener.onTimeRangeChanged(timeSummary);
            }
        });

        endHourPicker = (NumberPicker) v.findViewById(R.id.npEndTimeHour);
        endHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setDividerColor(endHourPicker, Color.WHITE);
        endHourPicker.setMinValue(1);
        endHourPicker.setMaxValue(12);
        if (TextUtils.isEmpty(endHour)) {
            endHourPicker.setValue(0);
        } else {
            endHourPicker.setValue(Integer.parseInt(endHour));
        }
        setEndHour(String.valueOf(endHourPicker.getValue()));

        endHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                setEndHour(String.valueOf(newVal));
                timeSummary = getStartHour() + ":" + getStartMinute() + " " + getStartSuffix() + " - " +
                        getEndHour() + ":" + getEndMinute() + " " + getEndSuffix();
                headerView.setText(String.valueOf(timeSummary));
                listener.onTimeRangeChanged(timeSummary);
            }
        });

        endMinutePicker = (NumberPicker) v.findViewById(R.id.npEndTimeMinute);
        endMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setDividerColor(endMinutePicker, Color.WHITE);
        endMinutePicker.setMinValue(0);
        endMinutePicker.setMaxValue(59);
        if (TextUtils.isEmpty(endMinute)) {
            endMinutePicker.setValue(0);
        } else {
            endMinutePicker.setValue(Integer.parseInt(endMinute));
        }
        endMinutePicker.setDisplayedValues(minuteOptions());
        String strEndMinuteValue = endMinutePicker.getValue() < 10 ? "0" + String.valueOf(endMinutePicker.getValue()) :
                String.valueOf(endMinutePicker.getValue());
        setEndMinute(strEndMinuteValue);
        endMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                String minuteText = newVal < 10 ? "0" + String.valueOf(newVal) :
                        String.valueOf(newVal);
                setEndMinute(minuteText);
                timeSummary = getStartHour() + ":" + getStartMinute() + " " + getStartSuffix() + " - " +
                        getEndHour() + ":" + getEndMinute() + " " + getEndSuffix();
                headerView.setText(String.valueOf(timeSummary));
                listener.onTimeRangeChanged(timeSummary);
            }
        });
        endSuffixPicker = (NumberPicker) v.findViewById(R.id.npEndTimeSuffix);
        endSuffixPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setDividerColor(endSuffixPicker, Color.WHITE);
        endSuffixPicker.setMinValue(0);
        endSuffixPicker.setMaxValue(1);
        // Same rule as the start suffix: empty or the AM text gives index 0, anything else PM.
        if (TextUtils.isEmpty(endSuffix) || endSuffix.equalsIgnoreCase(context.getResources().getString(R.string.AM))) {
            endSuffixPicker.setValue(0);
        } else {
            endSuffixPicker.setValue(1);
        }
        String[] suffixes = new String[]{context.getResources().getString(R.string.AM), context.getResources().getString(R.string.PM)};
        endSuffixPicker.setDisplayedValues(suffixes);
        // The end suffix field is written directly here and in its listener, not through
        // setEndSuffix.
        endSuffix = endSuffixPicker.getValue() == 0 ? context.getResources().getString(R.string.AM) :
                context.getResources().getString(R.string.PM);
        endSuffixPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                endSuffix = context.getResources().getString(newVal == 0 ? R.string.AM : R.string.PM);
                timeSummary = getStartHour() + ":" + getStartMinute() + " " + getStartSuffix() + " - " +
                        getEndHour() + ":" + getEndMinute() + " " + getEndSuffix();
                headerView.setText(String.valueOf(timeSummary));
                listener.onTimeRangeChanged(timeSummary);
            }
        });
        if (timeSummary == null) {
            loadTimesFromSettings();
        }
        // Shows and reports the current summary once at setup, before any wheel is moved.
        headerView.setText(String.valueOf(timeSummary));
        listener.onTimeRangeChanged(timeSummary);
    }

    /**
     * Replaces the wheel's selection divider by writing a ColorDrawable into NumberPicker's
     * private mSelectionDivider field through reflection; if no field has that name nothing
     * changes, and access errors are only printed.
     */
    private void setDividerColor(NumberPicker picker, int color) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops at the first match, since a field name is unique within one class.
                break;
            }
        }
    }

    /**
     * Reads four hour and minute values for dayType from the packet, formats them as 12-hour
     * times, then splits that text back into timeSummary and the six string fields. With a null
     * packet nothing changes and timeSummary stays null.
     */
    private void loadTimesFromSettings() {
        if (settings != null) {
            // A dayType matching no case keeps these zeros, giving "12:00 AM - 12:00 AM".
            int startHour = 0;
            int startMinute = 0;
            int endHour = 0;
            int endMinute = 0;

            if (PreferenceUtils.getString(context, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") != null &&
                    PreferenceUtils.getString(context, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
                // dayType holds an ordinal of ScheduleSettingsV2Activity.DayType, so reordering
                // that enum changes which settings fields are read.
                if (dayType == ScheduleSettingsV2Activity.DayType.Weekdays.ordinal()) {
                    // Each day type reads its own four packet fields, assigned as start hour,
                    // start minute, end hour and end minute.
                    startHour = settings.inTimerOnHour;
                    startMinute = settings.inTimerOffHour;
                    endHour = settings.inDay3Start;
                    endMinute = settings.inDay4Start;
                } else if (dayType == ScheduleSettingsV2Activity.DayType.Weekends.ordinal()) {
                    startHour = settings.inScheduleStartHour;
                    startMinute = settings.inScheduleEndHour;
                    endHour = settings.inDay4End;
                    endMinute = settings.inDay5Start;
                } else if (dayType == ScheduleSettingsV2Activity.DayType.Any_Day.ordinal()) {
                    startHour = settings.inDay1Start;
                    startMinute = settings.inDay2Start;
                    endHour = settings.inDay5End;
                    endMinute = settings.inDay6End;
                }
            } else {
                if (dayType == ScheduleSettingsV2Activity.DayType.Weekdays.ordinal()) {
                    startHour = settings.inTimerOnHour;
                    startMinute = settings.inTimerOffHour;
                    endHour = settings.inDay3Start;
                    endMinute = settings.inDay4Start;
                } else if (dayType == ScheduleSettingsV2Activity.DayType.Weekends.ordinal()) {
                    startHour = settings.inScheduleStartHour;
                    startMinute = settings.inScheduleEndHour;
                    endHour = settings.inDay4End;
                    endMinute = settings.inDay5Start;
                } else if (dayType == ScheduleSettingsV2Activity.DayType.Any_Day.ordinal()) {
                    startHour = settings.inDay1Start;
                    startMinute = settings.inDay2Start;
                    endHour = settings.inDay5End;
                    endMinute = settings.inDay6End;
                }
            }
            // Locale.US gives ASCII digits and an "AM"/"PM" marker, so the index-based parsing
            // below finds the ':' and the space.
            SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.US);
            // Uses the default zone, the same one the Date constructor below uses, so hours come
            // back unchanged.
            formatter.setTimeZone(Calendar.getInstance().getTimeZone());
            // The deprecated constructor adds 1900 to the year and counts months from 0, but only
            // hour and minute reach the "h:mm a" output; out-of-range values roll over, so hour 14
            // with minute 75 prints "3:15 PM".
            Date start = new Date(1970, 1, 1, startHour, startMinute);
            Date end = new Date(1970, 1, 1, endHour, endMinute);
            // Example: start 14:05 and end 9:30 give "2:05 PM - 9:30 AM".
            timeSummary = formatter.format(start) + " - " + formatter.format(end);
            String[] dates = timeSummary.split(" - ");
            // Hour is the text before ':' and minute the text between ':' and the first space, so
            // "2:05 PM" yields "2" and "05", the forms the wheels parse.
            String startHr = dates[0].substring(0, dates[0].indexOf(":"));
            String startMin = dates[0].substring(dates[0].indexOf(":") + 1, dates[0].indexOf(" "));
            String endHr = dates[1].substring(0, dates[1].indexOf(":"));
            String endMin = dates[1].substring(dates[1].indexOf(":") + 1, dates[1].indexOf(" "));

            setStartHour(startHr);
            setStartMinute(startMin);
            setEndHour(endHr);
            setEndMinute(endMin);
            // The suffix becomes PM only when the formatted part contains the PM resource text;
            // otherwise it is AM.
            setStartSuffix(dates[0].contains(context.getResources().getString(R.string.PM)) ? context.getResources().getString(R.string.PM) :
                    context.getResources().getString(R.string.AM));
            setEndSuffix(dates[1].contains(context.getResources().getString(R.string.PM)) ? context.getResources().getString(R.string.PM) :
                    context.getResources().getString(R.string.AM));
        }
    }

    /**
     * Holds the AM or PM resource text once the pickers or the packet have set it.
     */
    public String getStartSuffix() {
        return startSuffix;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group title first; getChildView calls this only for groups other than the
        // last.
        return childrenMap.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and shift when lists change, which is why hasStableIds returns
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Both branches inflate a new view and ignore convertView, so each redraw of the time row
        // rebuilds its wheels and rebinds the picker fields.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The last group is always the time row, whatever its title.
        if (groupPosition != (groups.size() - 1)) {
            final String childText = (String) getChild(groupPosition, childPosition);
            convertView = inflater.inflate(R.layout.schedule_child_list_item, null);
            TextView textView = (TextView) convertView.findViewById(R.id.child_desc_tv);
            textView.setText(childText);

            ImageView imgView = (ImageView) convertView.findViewById(R.id.custom_schedule_item_check);
            // The check mark shows only when this group has a recorded choice equal to this child
            // position.
            imgView.setVisibility(selectedChildIndex.size() > 0 && selectedChildIndex.get(groupPosition) != null &&
                    childPosition == selectedChildIndex.get(groupPosition) ? View.VISIBLE : View.GONE);
        } else {
            convertView = inflater.inflate(R.layout.schedule_time_list_item, null);
            setupTimePickers(convertView);
        }


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition != (groups.size() - 1)) {
            // Non-last groups take their count from the title-keyed map; the time group reports
            // exactly one child, the picker row.
            return childrenMap.get(groups.get(groupPosition)).size();
        }
        // time range row
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String rowTitle = (String) getGroup(groupPosition);
        // Headers reuse convertView when given one, unlike child rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.schedule_header_list_item, null);
        }

        //if the first row
        convertView.findViewById(R.id.header_line_top).setVisibility(groupPosition == 0 ? View.VISIBLE : View.GONE);

        TextView tvTitle = (TextView) convertView.findViewById(R.id.header_desc_tv);
        tvTitle.setText(rowTitle);
        TextView headerValueView = (TextView) convertView.findViewById(R.id.header_tv);
        String item = "";
        // A non-last group with a choice shows that child's text. Otherwise this header becomes
        // timeHeaderView, so with several unchosen groups the one drawn latest is what the wheels
        // write to.
        if (selectedChildIndex.size() > 0 && selectedChildIndex.get(groupPosition) != null && groupPosition != (groups.size() - 1)) {
            item = (String) getChild(groupPosition, selectedChildIndex.get(groupPosition));
        } else {
            timeHeaderView = convertView;
            // Only a group titled "Time" (any case) shows the summary here; other unchosen headers
            // stay blank.
            if (!TextUtils.isEmpty(timeSummary) && rowTitle.equalsIgnoreCase("Time")) {
                item = timeSummary;
            } else {
                // The first header drawn without a summary triggers the packet read, filling the
                // fields before the time row's wheels load them.
                if (timeSummary == null) {
                    loadTimesFromSettings();
                }
                item = "";
            }
        }
        headerValueView.setText(item);

        return convertView;
    }

    /**
     * Read by every wheel listener when rebuilding the summary.
     */
    public String getStartHour() {
        return startHour;
    }

    @Override
    public boolean hasStableIds() {
        // False because group and child ids are positions, not keys tied to the data.
        return false;
    }

    public String getStartMinute() {
        return startMinute;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row, including the picker row, accepts clicks.
        return true;
    }

    /**
     * Holds the AM or PM resource text; the end suffix wheel assigns it directly.
     */
    public String getEndSuffix() {
        return endSuffix;
    }

    public String getEndHour() {
        return endHour;
    }

    public String getEndMinute() {
        return endMinute;
    }

    /**
     * Setters only store the string; the wheels and timeSummary pick it up only on the next
     * setupTimePickers call or wheel change.
     */
    public void setStartSuffix(String startSuffix) {
        this.startSuffix = startSuffix;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public void setStartMinute(String startMinute) {
        this.startMinute = startMinute;
    }

    public void setEndSuffix(String endSuffix) {
        this.endSuffix = endSuffix;
    }

    /**
     * The value must be a plain integer string, since setupTimePickers parses it for the end hour
     * wheel.
     */
    public void setEndHour(String endHour) {
        this.endHour = endHour;
    }

    /**
     * Use two digits, e.g. "05", to match the wheel labels; setupTimePickers parses it as an
     * integer.
     */
    public void setEndMinute(String endMinute) {
        this.endMinute = endMinute;
    }

}
