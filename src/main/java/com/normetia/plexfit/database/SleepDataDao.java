/*
 * Stores and reads sleep records, keyed by entry date, in the SQLite table that SleepSchema
 * describes. The constructor opens a writable database through the helper and keeps it, so every
 * method runs on that one connection until close is called. save replaces a row with the same
 * entry date by finding it, deleting it and then inserting; findByEntryDate maps each returned row
 * to a SleepRecord.
 */
package com.normetia.plexfit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SleepDataDao {
    private SleepDbHelper dbHelper;
    private SQLiteDatabase database;

    public SleepDataDao(Context context) {
        dbHelper = new SleepDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Exceptions from either close are ignored; if closing the database throws, the helper close
     * is skipped.
     */
    public void close() {
        try {
            database.close();
            dbHelper.close();
        } catch(Exception ex) {};
    }

    /**
     * A null record is ignored. The id column is never put into the values, so SQLite assigns a
     * new autoincrement id on every save, including one that replaces an existing date.
     */
    public void save(SleepRecord record) {
        if( record != null ) {
            ContentValues values = new ContentValues();
            values.put(SleepSchema.entryDateColumn, record.entryDate);
            values.put(SleepSchema.sleepStartColumn, record.sleepStartTime);
            values.put(SleepSchema.sleepDataColumn, record.sleepData);
            values.put(SleepSchema.awakeTimeColumn, record.awakeTime);
            values.put(SleepSchema.totalTimeColumn, record.totalTime);
            values.put(SleepSchema.deepTimeColumn, record.deepTime);

            // Deleting before the insert keeps at most one row per entry date for records written
            // through this method.
            List<SleepRecord> records = findByEntryDate(record.entryDate);
            if( records.size() > 0 ) {
                deleteByEntryDate(record.entryDate);
            }

            database.insert(SleepSchema.tableName, null, values);
        }
    }

    /**
     * A null entryDate leaves the where clause null, so the query returns every row in the table,
     * in whatever order SQLite gives since no ordering is requested.
     */
    public List<SleepRecord> findByEntryDate(String entryDate ) {
        List<SleepRecord> sleepRecords = new ArrayList<>();
        String whereClause = null;
        String[] whereArgs = null;
        if( entryDate != null ) {
            whereClause = String.format("%s = ?", SleepSchema.entryDateColumn);
            whereArgs   = new String[] { entryDate };
        }
        Cursor cursor  = database.query(SleepSchema.tableName, null, whereClause, whereArgs, null, null, null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while(! cursor.isAfterLast() ) {
            if( cursor != null ) {
                sleepRecords.add(new SleepRecord(cursor));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return sleepRecords;
    }

    /**
     * A null, empty or blank date does nothing, unlike findByEntryDate, where a null date matches
     * every row.
     */
    public void deleteByEntryDate(String entryDate) {
        if( entryDate != null && !entryDate.trim().isEmpty() ) {
            String whereClause = String.format("%s = ?", SleepSchema.entryDateColumn);
            database.delete(SleepSchema.tableName, whereClause, new String[] { entryDate });
        }
    }
}
