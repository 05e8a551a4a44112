/*
 * Turns a column name and its ColumnType into the SQL fragment used inside a CREATE TABLE
 * statement, and formats millisecond timestamps as date text. The database helper builds one
 * instance from the schema's column map and calls columnDefinition once per entry, while the
 * static formatTimestamp produces the day strings that serve as entry-date keys.
 */
package com.normetia.plexfit.database;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;

public class ColumnDefinitionBuilder {
    public LinkedHashMap<String, SleepSchema.ColumnType> columnTypes;

    public ColumnDefinitionBuilder(LinkedHashMap<String, SleepSchema.ColumnType> columnTypes) {
        this.columnTypes = columnTypes;
    }

    /**
     * For example, ("entry_date", STRING) gives "entry_date text" and ("id", SQLID) gives "id
     * integer not null primary key autoincrement"; the default branch maps any other type to a
     * text column.
     */
    public String columnDefinition(String columnName, SleepSchema.ColumnType columnType) {
        String ret;
        switch (columnType) {
            case STRING:
                ret = String.format("%s text", columnName);
                break;

            case INTEGER:
                ret = String.format("%s integer", columnName);
                break;

            case SQLID:
                ret = String.format("%s integer not null primary key autoincrement", columnName);
                break;

            default:
                ret = String.format("%s text", columnName);
                break;
        }
        return ret;
    }

    /**
     * Both Calendar.getInstance and SimpleDateFormat use the device's default time zone, so the
     * same instant can give a different day string on devices in different zones.
     */
    public static String formatTimestamp(long timestamp, String format) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(c.getTime());
    }
}
