/*
 * Holds a schedule: a list of day names, meant to be the constants below, plus a start and an end
 * hour and minute. Nothing checks the values; the times default to 0 and the day list starts
 * empty.
 */
package util;

import java.util.ArrayList;
import java.util.List;

/**
 * One schedule's days, by name, with its start and end time.
 */
public class DayOptionSet {
    public static final String SUNDAY = "Sunday";
    public static final String MONDAY = "Monday";
    public static final String TUESDAY = "Tuesday";
    public static final String WEDNESDAY = "Wednesday";
    public static final String THURSDAY = "Thursday";
    public static final String FRIDAY = "Friday";
    public static final String SATURDAY = "Saturday";

    /**
     * getDays returns this same list and setDays stores the caller's list, so a change made on
     * either side shows in both.
     */
    private List<String> days = new ArrayList<String>();
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    public List<String> getDays() {
        return days;
    }

    public void setDays(ArrayList<String> days) {
        this.days = days;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }
}
