package com.normetia.plexfit.sleep;

import com.normetia.plexfit.database.SleepDataDao;
import com.normetia.plexfit.database.SleepRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeUtils {

    // Returns a pretty formatted duration, ie 90 minutes is formatted to 1h 30m, 30 minutes is formatted to 30m
    public static String formatMinutes(int minutes) {
        String formatted = "";
        if( minutes > 60  && minutes % 60 != 0) {
            int hours  = minutes / 60;
            minutes    = minutes % 60;
            formatted  = String.format("%dh %dm", hours, minutes);
        } else if( minutes % 60 == 0 ) {
            formatted = String.format("%dh", minutes / 60);
        } else {
            formatted = String.format("%dm", minutes);
        }
        return formatted;
    }

    // Returns a calendar with the specified year, month and day; the time of day is left as is
    public static Calendar dateCalendar(int year, int month, int day) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar;
    }

    public static Calendar calendarFromEpochSeconds(long epoch) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( toLocalEpochMillis(epoch) );
        return calendar;
    }

    /**
     * Converts seconds to milliseconds, then subtracts the zone's raw offset. The DST savings are
     * also subtracted when daylight time is in effect on that date. For example, 3600 s in a zone
     * at +1h without DST gives 3,600,000 − 3,600,000 = 0.
     */
    public static long toLocalEpochMillis(long epochSeconds) {
        TimeZone timeZone = TimeZone.getDefault();
        long millis = epochSeconds * 1000;
        millis -= timeZone.getRawOffset();
        if (timeZone.inDaylightTime(new Date(millis))) {
            millis -= timeZone.getDSTSavings();
        }
        return millis;
    }

    /**
     * Returns the first matching record, or null when the date has no rows.
     */
    public static SleepRecord findRecord(SleepDataDao dao, String entryDate) {
        List<SleepRecord> records = dao.findByEntryDate(entryDate);
        return (records.size() > 0) ? records.get(0) : null;
    }
}
