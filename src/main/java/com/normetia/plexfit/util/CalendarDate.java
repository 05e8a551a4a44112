package com.normetia.plexfit.util;

import java.util.Calendar;

/**
 * A day picked in a DatePicker: today by default, month numbered from 0 as the picker does.
 */
public class CalendarDate {
    public int year;
    public int month;
    public int day;

    public CalendarDate() {
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        day = today.get(Calendar.DAY_OF_MONTH);
    }

    public CalendarDate setYear(int year) {
        this.year = year;
        return this;
    }

    public CalendarDate setMonth(int month) {
        this.month = month;
        return this;
    }

    public CalendarDate setDay(int day) {
        this.day = day;
        return this;
    }

    /**
     * The day at midnight, so that two dates of the same day compare equal.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public long getTimeInMillis() {
        return getCalendar().getTimeInMillis();
    }
}
