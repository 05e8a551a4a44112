/*
 * Walks day by day from the start extra to the stop extra, looks up each day's sleep record and
 * exports it as CSV, counting the days whose export returned a path. An exception ends the walk
 * early, but the days counted so far are still logged and reported in the notification.
 */
package com.normetia.plexfit.Background;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.normetia.plexfit.R;
import com.normetia.plexfit.database.ColumnDefinitionBuilder;
import com.normetia.plexfit.database.SleepDataDao;
import com.normetia.plexfit.database.SleepRecord;
import com.normetia.plexfit.database.SleepSchema;
import com.normetia.plexfit.sleep.TimeUtils;

import java.util.Calendar;

/**
 * Exports the CSV of every day from the start to the stop day (both included) that has a sleep
 * record, then posts notification 3235, the id SleepDataExportDialog cancels.
 */
public class SleepDataBatchExport extends IntentService {

    private String logTag = "sleepbatchexport";

    public SleepDataBatchExport() {
        super("SleepDataBatchExport");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing start defaults to now, and a missing stop defaults to the start, so just one
        // day is checked.
        long startTime = intent.getLongExtra("sleep_export_start_time_extra", System.currentTimeMillis());
        long stopTime = intent.getLongExtra("sleep_export_stop_time_extra", startTime);

        // The extras are midnights (CalendarDate), so the walk goes from day to day
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startTime);

        int saved = 0;
        SleepDataDao sleepStore = new SleepDataDao(this);
        try {
            // The stop day is included; a stop before the start checks no day and the notice
            // reports 0 days.
            while (day.getTimeInMillis() <= stopTime) {
                SleepRecord record = TimeUtils.findRecord(sleepStore,
                        ColumnDefinitionBuilder.formatTimestamp(day.getTimeInMillis(), SleepSchema.dateFormat));
                // A day counts only when a record exists and exportCsv gives a path; a null path
                // is skipped without a log line.
                if (record != null && record.buildSession().exportCsv() != null) {
                    saved++;
                }
                // Adding a calendar day rolls over month and year ends and keeps the local time of
                // day across a daylight saving change.
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (Exception ex) {
            Log.e(logTag, "Sleep data batch export failed", ex);
        } finally {
            // The DAO is closed even after a failure.
            sleepStore.close();
        }

        Log.i(logTag, String.format("Exported sleep data of %d days", saved));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.plexfit_icon)
                .setContentTitle("Sleep Data Export Done")
                .setContentText(String.format("%d %s of sleep data saved to PlexFit/SleepData",
                        saved, saved == 1 ? "day" : "days"));

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing the same id replaces an earlier export notice rather than adding a second one.
        manager.notify(3235, notificationBuilder.build());
    }
}
