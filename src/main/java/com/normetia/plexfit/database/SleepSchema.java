/*
 * Holds, in static fields, the database name and version, the table and column names, and the type
 * of each column, which the helper, the DAO and SleepRecord all read. Raising databaseVersion
 * makes the helper drop and recreate the table.
 */
package com.normetia.plexfit.database;

import java.util.LinkedHashMap;

public class SleepSchema {
    public static enum ColumnType {
        STRING, INTEGER, SQLID
    }

    public static int databaseVersion = 1;
    public static String databaseName = "sleep_data_db";
    public static String tableName    = "sleep_data";

    public static String idColumn         = "id";
    public static String entryDateColumn  = "entry_date";
    public static String sleepStartColumn = "sleep_start_time";
    public static String sleepDataColumn  = "sleep_data";
    public static String awakeTimeColumn  = "awake_time";
    public static String totalTimeColumn  = "total_time";
    public static String deepTimeColumn   = "deep_time";


    /**
     * Insertion order is kept, so CREATE TABLE lists the columns in this order, with id first.
     */
    public static LinkedHashMap<String, ColumnType> columnTypes = new LinkedHashMap<String, ColumnType>() {{
        put(idColumn, ColumnType.SQLID);
        put(entryDateColumn, ColumnType.STRING);
        put(sleepStartColumn, ColumnType.INTEGER);
        put(sleepDataColumn, ColumnType.STRING);
        put(awakeTimeColumn, ColumnType.INTEGER);
        put(totalTimeColumn, ColumnType.INTEGER);
        put(deepTimeColumn, ColumnType.INTEGER);
    }};


    /**
     * Pattern for entry-date keys; changing it would stop new keys from matching rows already
     * stored.
     */
    public static String dateFormat = "yyyy-MM-dd";
}
