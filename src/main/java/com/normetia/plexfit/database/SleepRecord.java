/*
 * Holds one row of the sleep table and turns it into a SleepSession for analysis. The cursor
 * constructor reads every schema column by index, while the chained setters fill a record that the
 * DAO can save. Column positions are looked up from the first cursor seen and cached in a static
 * map that all records share.
 */
package com.normetia.plexfit.database;

import android.database.Cursor;

import com.normetia.plexfit.sleep.SleepSession;

import java.util.HashMap;
import java.util.Map;

public class SleepRecord {
    public String entryDate;
    public long   sleepStartTime;
    public String sleepData;
    public int    awakeTime;
    public int    totalTime;
    public int    deepTime;

    public int recordId;

    /**
     * Filled from the first cursor and then reused for every later cursor, so it relies on all
     * queries returning the same column layout; a column the cursor lacks is stored as -1.
     */
    public static Map<String, Integer> columnIndexes;

    public SleepRecord() {
    }
    public SleepRecord(Cursor cursor) {
        if (columnIndexes == null || columnIndexes.isEmpty()) {
            columnIndexes = new HashMap<>();
            for( Map.Entry<String, SleepSchema.ColumnType> columnType : SleepSchema.columnTypes.entrySet() ) {
                String columnName = columnType.getKey();
                columnIndexes.put(columnName, cursor.getColumnIndex(columnName));
            }
        }

        if(columnIndexes != null && !columnIndexes.isEmpty() ) {
            try {
                this.recordId       = cursor.getInt(columnIndexes.get(SleepSchema.idColumn));
                this.entryDate      = cursor.getString(columnIndexes.get(SleepSchema.entryDateColumn));
                this.sleepStartTime = cursor.getLong(columnIndexes.get(SleepSchema.sleepStartColumn));
                this.sleepData      = cursor.getString(columnIndexes.get(SleepSchema.sleepDataColumn));
                this.awakeTime      = cursor.getInt(columnIndexes.get(SleepSchema.awakeTimeColumn));
                this.totalTime      = cursor.getInt(columnIndexes.get(SleepSchema.totalTimeColumn));
                this.deepTime       = cursor.getInt(columnIndexes.get(SleepSchema.deepTimeColumn));
            } catch (Exception ex) {   // A column could not be read; the remaining fields keep their defaults
            }
        }
    }

    public SleepRecord setAwakeTime(int awakeTime) {
        this.awakeTime = awakeTime;
        return this;
    }

    /**
     * Takes milliseconds and stores the day as text in SleepSchema.dateFormat, so two timestamps
     * on the same local day give the same key and replace each other on save.
     */
    public SleepRecord setEntryDate(long entryDate) {
        this.entryDate = ColumnDefinitionBuilder.formatTimestamp(entryDate, SleepSchema.dateFormat);
        return this;
    }

    public SleepRecord setSleepData(String sleepData) {
        this.sleepData = sleepData;
        return this;
    }

    /**
     * The session parses sleepData only when sleepStartTime is above zero and the data is
     * non-empty; otherwise its lists stay empty.
     */
    public SleepSession buildSession() {
        return new SleepSession(this.sleepStartTime, this.sleepData);
    }


    public SleepRecord setTotalTime(int totalTime) {
        this.totalTime = totalTime;
        return this;
    }

    public SleepRecord setSleepStartTime(long sleepStartTime) {
        this.sleepStartTime = sleepStartTime;
        return this;
    }

    public SleepRecord setDeepTime(int deepTime) {
        this.deepTime = deepTime;
        return this;
    }
}
