/*
 * Looks up one day's sleep record, exports it through its session and reports in one of three
 * local broadcasts: no data, cannot export, or exported with the path, CSV content and file name.
 * Each path ends with the DAO closed in the finally block.
 */
package com.normetia.plexfit.Background;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.normetia.plexfit.database.ColumnDefinitionBuilder;
import com.normetia.plexfit.database.SleepDataDao;
import com.normetia.plexfit.database.SleepRecord;
import com.normetia.plexfit.database.SleepSchema;
import com.normetia.plexfit.sleep.SleepSession;
import com.normetia.plexfit.sleep.TimeUtils;

/**
 * Exports the sleep record of one day ("prefssd", epoch ms) to CSV and tells the main screen,
 * which shares the file. Runs on the IntentService worker thread and stops itself when done.
 */
public class SleepDataExport extends IntentService {

    private String logTag = "sleepdataexport";

    public SleepDataExport() {
        super("SleepDataExport");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra means now, which is formatted to today's date key.
        long day = intent.getLongExtra("prefssd", System.currentTimeMillis());
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);

        SleepDataDao sleepStore = new SleepDataDao(this);
        try {
            SleepRecord record = TimeUtils.findRecord(sleepStore,
                    ColumnDefinitionBuilder.formatTimestamp(day, SleepSchema.dateFormat));
            // A missing record is told apart from a failed export so the screen can show a
            // different message.
            if (record == null) {
                Log.i(logTag, "No sleep data for the selected day");
                broadcaster.sendBroadcast(new Intent("plexfit_no_sleep_data"));
                return;
            }

            SleepSession session = record.buildSession();
            String path = session.exportCsv();
            // A null path means the CSV file was not written.
            if (path == null) {
                Log.e(logTag, "Sleep data could not be exported");
                broadcaster.sendBroadcast(new Intent("plexfit_cannot_export_sleep_data"));
                return;
            }

            Log.i(logTag, "Sleep data exported to " + path);
            broadcaster.sendBroadcast(new Intent("plexfit_sleep_data_exported_ready")
                    .putExtra("sleep_data_exported_file_path", path)
                    .putExtra("sleep_data_raw_extra", session.getCsvContent())
                    .putExtra("sleep_data_title_extra", session.getCsvFileName()));
        } catch (Exception ex) {
            Log.e(logTag, "Sleep data export failed", ex);
            broadcaster.sendBroadcast(new Intent("plexfit_cannot_export_sleep_data"));
        } finally {
            // This runs on the early returns as well, so the DAO is closed on every path.
            sleepStore.close();
        }
    }
}
