/*
 * Drives the one-day and date-range sleep exports through the main screen and the services they
 * start, then checks the dialogs, share intents, notification and CSV files on external storage.
 * Each test saves records straight into the database and launches PlexFitMain. It then clicks an
 * export button, has Host run the service that click started and waits until the service stops
 * itself. Only then does it assert. The helpers read Robolectric's queues of started activities
 * and services, and they empty those queues as they read them.
 */
package com.normetia.plexfit;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.normetia.plexfit.Background.SleepDataBatchExport;
import com.normetia.plexfit.Background.SleepDataExport;
import com.normetia.plexfit.database.SleepDataDao;
import com.normetia.plexfit.database.SleepRecord;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sleep export of one day and of a date range. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * One day in milliseconds, 24 × 3,600 × 1,000 = 86,400,000, kept as long so offsets from
     * System.currentTimeMillis() stay in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void setUp() throws Exception {
        // Puts the local clock near noon, so now, now - DAY and now - 2 * DAY each fall on a
        // different calendar day.
        Host.register();
    }

    @Test
    public void exportsOneDayOrExplainsWhyNot() throws Exception {
        // Written before launch so the main screen is built with this preference already on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefshowsleepcard", true).commit();
        PlexFitMain activity = Host.launch().get();

        // No record is saved yet, so this export ends in the no-data dialog.
        exportShownDay(activity);
        assertEquals("No Data Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        saveNight(System.currentTimeMillis());
        File storage = new File(Environment.getExternalStorageDirectory(), "PlexFit");
        // A plain file where the export folder belongs means the folder cannot be made, so the
        // export must end in the error dialog and start no share.
        FileUtils.writeStringToFile(storage, "not a folder", StandardCharsets.UTF_8);
        exportShownDay(activity);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // nextShare also takes every started activity off the queue, so the next call sees only
        // what the following export starts.
        assertNull(nextShare(activity));

        // With the file gone, the same export can make its folder and succeed.
        storage.delete();
        exportShownDay(activity);
        Intent share = nextShare(activity);
        String csv = share.getStringExtra(Intent.EXTRA_TEXT);
        // Only the header and row endings are checked, since each row's time depends on when the
        // test runs.
        assertTrue(csv.contains("Time,Event_Counts\n") && csv.contains(",16\n") && csv.contains(",1536\n"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TITLE).startsWith("sleepdata-"));
        // The text shared inline and the file named by the share's data URI must hold the same
        // CSV.
        assertEquals(csv, FileUtils.readFileToString(new File(share.getData().getPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportsDateRangeInBackground() throws Exception {
        // Nights two days back and today with nothing between, so a three-day range yields two
        // days of data and skips the middle one.
        long now = System.currentTimeMillis();
        saveNight(now - 2 * DAY);
        saveNight(now);
        PlexFitMain activity = Host.launch().get();
        activity.findViewById(R.id.exportBatchSleepData).performClick();
        // The dialog fragment is added after the click has been handled, so the test waits until
        // it can be found by tag before reading its view.
        Host.waitFor(() -> activity.getFragmentManager().findFragmentByTag("sleepDataBatchExport") != null);
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("sleepDataBatchExport")).getView();

        pickDate(dialog, R.id.sleepDataFromDate, now - 2 * DAY);
        // A to-date one day before the from-date must be rejected in the dialog itself, with the
        // invalid-range alert and no batch service started.
        pickDate(dialog, R.id.sleepDataToDate, now - 3 * DAY);
        dialog.findViewById(R.id.startExportButton).performClick();
        assertEquals("Invalid Date Range", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        for (Intent started : shadowOf(activity).getAllStartedServices())
            assertFalse(String.valueOf(started.getComponent()).contains("SleepDataBatchExport"));

        // The range now runs from two days back to today, three calendar days.
        pickDate(dialog, R.id.sleepDataToDate, now);
        dialog.findViewById(R.id.startExportButton).performClick();
        // Runs the started batch service and treats its stopping itself as the end of the export.
        SleepDataBatchExport service = Host.runStartedService(SleepDataBatchExport.class);
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 3235 is read after the run; its text must begin with "2 days", matching the
        // two saved nights.
        Notification done = shadowOf(manager).getNotification(3235);
        assertTrue(shadowOf(done).getContentText().toString().startsWith("2 days"));
        assertTrue(csvFile(now - 2 * DAY).exists());
        assertFalse(csvFile(now - DAY).exists());
        assertTrue(csvFile(now).exists());
    }

    /**
     * Clicks the one-day export, runs the service that the click started (Host throws if none was
     * started) and waits until it stops itself. It then idles the main looper so any dialog or
     * share it posted is shown before the caller asserts.
     */
    private static void exportShownDay(PlexFitMain activity) throws Exception {
        activity.findViewById(R.id.exportSleepData).performClick();
        SleepDataExport service = Host.runStartedService(SleepDataExport.class);
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes started activities in order until a send intent; any others taken on the way are
     * dropped, and null means no share was started.
     */
    private static Intent nextShare(PlexFitMain activity) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            if (Intent.ACTION_SEND.equals(started.getAction()))
                return started;
        return null;
    }

    /**
     * Stores one record whose entry and start times are the given instant, then closes the DAO.
     */
    private static void saveNight(long day) {
        SleepDataDao dao = new SleepDataDao(RuntimeEnvironment.getApplication());
        dao.save(new SleepRecord().setEntryDate(day).setSleepStartTime(day)
                .setSleepData("0010000A0600").setTotalTime(20).setDeepTime(0).setAwakeTime(10));
        dao.close();
    }

    /**
     * Opens the picker of one date field and sets it to the instant's local day; Calendar's month
     * is 0-based, as the picker's is. It then confirms and idles the main looper so the field
     * takes the new date.
     */
    private static void pickDate(View dialog, int viewId, long time) {
        dialog.findViewById(viewId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expected path of one day's CSV, with two-digit month, day and year formatted in the default
     * zone that Host set.
     */
    private static File csvFile(long day) {
        return new File(Environment.getExternalStorageDirectory(),
                "PlexFit/SleepData/sleepdata-" + new SimpleDateFormat("MMddyy").format(day) + ".csv");
    }
}
