/*
 * Creates and upgrades the sleep table for the database name and version set in SleepSchema.
 * onCreate walks the schema's ordered column map, asks ColumnDefinitionBuilder for each column's
 * SQL and joins the pieces into one CREATE TABLE statement. onUpgrade drops the table and rebuilds
 * it, so stored rows are lost when the version rises.
 */
package com.normetia.plexfit.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

public class SleepDbHelper extends SQLiteOpenHelper {
    private ColumnDefinitionBuilder columnBuilder;


    public SleepDbHelper(Context context) {
        super(context, SleepSchema.databaseName, null, SleepSchema.databaseVersion);
        this.columnBuilder = new ColumnDefinitionBuilder(SleepSchema.columnTypes);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        StringBuilder columnDefs = new StringBuilder();

        for( Map.Entry<String, SleepSchema.ColumnType> columnType : SleepSchema.columnTypes.entrySet() ) {
            columnDefs.append(columnBuilder.columnDefinition(columnType.getKey(), columnType.getValue()) + ", ");
        }
        // Cutting at the last comma drops the trailing ", " separator, so the text ends "...
        // deep_time integer". An empty column map would make lastIndexOf return -1 and substring
        // throw.
        String cols = columnDefs.toString().substring(0, columnDefs.lastIndexOf(","));
        String stm  = String.format("CREATE TABLE IF NOT EXISTS %s (%s);", SleepSchema.tableName, cols);

        sqLiteDatabase.execSQL(stm);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL(String.format("DROP TABLE IF EXISTS %s", SleepSchema.tableName));
        onCreate(sqLiteDatabase);
    }
}
