/*
 * Robolectric tests of what passes between the watch and the app's background task. Each test
 * seeds the default SharedPreferences, calls start() to launch the main activity and BgTask, and
 * then injects watch messages through Host or a data-log broadcast. It then waits for the outcome:
 * preference values, UI text, dialogs, toasts, Google Fit step data, or the messages Host records
 * as sent to the watch. Step messages carry "first,second,syncSeconds", whose first two numbers
 * are expected to land in the csc and cat preferences. Fit totals are read back with a newly
 * connected GoogleApiClient.
 */
package com.normetia.plexfit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.normetia.plexfit.Background.BgTask;
import com.normetia.plexfit.Background.CheckBGTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.normetia.plexfit.constants.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps, calibration, settings, presence and polling exchanged between the watch and the app. */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {
    /**
     * prefs is set by prefs(); main and bgTask are set only by start(), so tests that use them
     * must call start() first.
     */
    private SharedPreferences prefs;
    private PlexFitMain main;
    private BgTask bgTask;

    @Before
    public void setUp() throws Exception {
        Host.register();
    }

    @Test
    public void stepsFromWatchGoToFitAndSummary() throws Exception {
        start();
        // The sync time is in seconds and one minute ahead of now.
        int sync = (int) (System.currentTimeMillis() / 1000) + 60;
        // Fit may already hold steps for today, so the watch count is offset from that total. The
        // import should then add exactly 1200; for example, with 300 steps already in Fit the
        // watch reports 1500.
        int fitBefore = fitStepsToday();
        int steps = fitBefore + 1200;
        // The first import arrives as a data log rather than as an app message.
        dataLog(steps + ",300," + sync);
        Host.waitFor(() -> prefs.getInt("csc", 0) == steps);
        assertEquals(300, prefs.getInt("cat", 0));
        assertEquals(fitBefore + 1200, fitStepsToday());
        Host.waitFor(() -> text(R.id.summary_steptext).equals(String.valueOf(steps)));
        assertTrue(text(R.id.last_updated).startsWith("Updated at"));

        // The same count at a later sync time is expected to be refused with the bad-data toast.
        pull();
        Host.watchSends(steps(steps + ",300," + (sync + 1)));
        Host.waitFor(() -> main.getString(R.string.sync_success_but_bad_data).equals(ShadowToast.getTextOfLatestToast()));

        // A count 500 lower is expected to raise the reset dialog. Accepting it stores the lower
        // numbers and shows them in the summary, for example 1200 becomes 700 with cat 200.
        pull();
        Host.watchSends(steps((steps - 500) + ",200," + (sync + 2)));
        AlertDialog reset = waitForDialog(R.string.data_reset_title);
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(steps - 500, prefs.getInt("csc", 0));
        assertEquals(200, prefs.getInt("cat", 0));
        assertEquals(String.valueOf(steps - 500), text(R.id.summary_steptext));
    }

    @Test
    public void calibrationStoredRestoredOrMissing() throws Exception {
        // The phone already holds sts 4 and csqao 70000. After the watch sends key 6, the reply is
        // expected to carry those values under keys 31 and 9 and nothing under keys 3 to 5. The
        // first number, 5, is expected to be stored as ses, wfs and cao are not saved, and the
        // no-calibration dialog appears.
        prefs().edit().putInt("sts", 4).putInt("csqao", 70000).commit();
        start();
        PebbleDictionary msg = new PebbleDictionary();
        msg.addString(6, "5,-99,-99,-99,-99");
        Host.watchSends(msg);
        Host.waitFor(() -> Host.lastSentWith(31) != null);
        PebbleDictionary restored = Host.lastSentWith(31);
        assertEquals(70000L, (long) restored.getInteger(31));
        assertEquals(4L, (long) restored.getInteger(9));
        assertFalse(restored.contains(3) || restored.contains(4) || restored.contains(5));
        assertEquals(5, prefs.getInt("ses", 0));
        assertFalse(prefs.contains("wfs") || prefs.contains("cao"));
        waitForDialog(R.string.no_cal_title);
    }

    @Test
    public void watchSettingsAnsweredWithPhoneValues() throws Exception {
        // The phone's values are 22, 6, 8, 18 and 200. The watch sends 23, 6, 9, 17 and 60 under
        // keys 24, 25, 34, 35 and 36. A reply is expected for each key whose value differs and
        // none for key 25, where both are 6. The watch's 1 under key 32 and 0 under key 33 are
        // expected to be stored as mst true and prefia false.
        prefs().edit().putInt("sstrtime", 22).putInt("sstptime", 6).putInt("prefia_start", 8)
                .putInt("prefia_stop", 18).putInt("prefia_interval", 200).commit();
        start();
        PebbleDictionary msg = uint8(24, 23);
        for (int[] setting : new int[][] {{25, 6}, {32, 1}, {33, 0}, {34, 9}, {35, 17}})
            msg.addUint8(setting[0], (byte) setting[1]);
        msg.addUint16(36, (short) 60);
        Host.watchSends(msg);
        Host.waitFor(() -> Host.lastSentWith(34) != null);
        Host.waitFor(() -> Host.lastSentWith(36) != null);
        assertEquals(22L, (long) Host.lastSentWith(24).getUnsignedIntegerAsLong(24));
        assertNull(Host.lastSentWith(25));
        assertEquals(8L, (long) Host.lastSentWith(34).getUnsignedIntegerAsLong(34));
        assertEquals(18L, (long) Host.lastSentWith(35).getUnsignedIntegerAsLong(35));
        assertEquals(200L, (long) Host.lastSentWith(36).getUnsignedIntegerAsLong(36));
        assertTrue(prefs.getBoolean("mst", false));
        assertFalse(prefs.getBoolean("prefia", true));
    }

    @Test
    public void pollsOutsideSleepWindowAndResetsOnNewDay() throws Exception {
        // The sleep window starts an hour from now, so the current hour is outside it; the modulo
        // wraps 23 to 0. lut is set a day back so the last update falls on an earlier day.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        prefs().edit().putInt("sstrtime", (hour + 1) % 24).putInt("sstptime", (hour + 2) % 24)
                .putLong("lut", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
                .putInt("csc", 5000).putInt("cat", 900)
                .putString("pref_last_run_result", "{\"steps\":3000}")
                .putString("pref_last_bike_result", "{\"duration\":600}").commit();
        start();
        // The test expects a key-14 message, at least two key-11 messages, and then a key-21
        // message whose keys 21 and 22 are zero. Both stored counts and both last-result
        // preferences must be cleared.
        Host.waitFor(() -> Host.lastSentWith(14) != null);
        Host.waitFor(() -> count(11) >= 2 && Host.lastSentWith(21) != null);
        PebbleDictionary zeroed = Host.lastSentWith(21);
        assertEquals(0L, (long) zeroed.getInteger(21));
        assertEquals(0L, (long) zeroed.getInteger(22));
        assertEquals(0, prefs.getInt("csc", -1));
        assertEquals(0, prefs.getInt("cat", -1));
        assertFalse(prefs.contains("pref_last_run_result") || prefs.contains("pref_last_bike_result"));
    }

    @Test
    public void checkTaskRestartsBgTaskOnceItStops() throws Exception {
        start();
        // While BgTask is alive the check is expected to start nothing. Once BgTask is destroyed
        // and ten minutes pass on the main looper, the next started service must be BgTask.
        Host.runStartedService(CheckBGTask.class);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        bgTask.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BgTask.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void presenceAndNewSleepAnsweredWithRequests() throws Exception {
        // This time the sleep window starts in the current hour, and a key-18 message is expected
        // once the task runs.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        prefs().edit().putInt("sstrtime", hour).putInt("sstptime", (hour + 1) % 24).commit();
        start();
        Host.waitFor(() -> Host.lastSentWith(18) != null);
        // The key-11 count is taken before the watch's key 23 arrives, so the test can see that
        // the message adds a request and exactly one presence broadcast.
        int requests = count(11);
        AtomicInteger present = new AtomicInteger();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                present.incrementAndGet();
            }
        }, new IntentFilter("plexfit_pebble_present"));
        Host.watchSends(uint8(23, 1));
        Host.waitFor(() -> count(11) > requests);
        assertEquals(1, present.get());

        // Key 26 from the watch is expected to cause exactly one key-14 message, since none was
        // sent inside the sleep window.
        Host.watchSends(uint8(26, 1));
        Host.waitFor(() -> count(14) == 1);
    }

    @Test
    public void secondStartHandlesEachMessageOnce() throws Exception {
        start();
        // A second start command, with start id 2, reaches the running task. Up to the first
        // cancel broadcast, the received list must be exactly one presence broadcast followed by
        // the cancel, with no duplicate.
        bgTask.onStartCommand(new Intent(main, BgTask.class), 0, 2);
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter("plexfit_pebble_present");
        filter.addAction("plexfit_cancel_closing_intent");
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        Host.watchSends(uint8(23, 1));
        Host.watchSends(uint8(26, 1));
        Host.waitFor(() -> seen.contains("plexfit_cancel_closing_intent"));
        assertEquals(Arrays.asList("plexfit_pebble_present", "plexfit_cancel_closing_intent"),
                seen.subList(0, seen.indexOf("plexfit_cancel_closing_intent") + 1));
    }

    @Test
    public void importGatesOnSyncTime() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // Midnight in seconds is now minus PebbleHelper.timeOfDayMillis(now). That value is
        // subtracted as the time since the start of the day, as fitStepsToday also does.
        int midnight = (int) ((now - PebbleHelper.timeOfDayMillis(now)) / 1000);
        pull();
        // A sync time one day ahead is expected to bring up the reset dialog, which is dismissed
        // without accepting.
        Host.watchSends(steps("1200,300," + (now / 1000 + 86400)));
        waitForDialog(R.string.data_reset_title).dismiss();

        pull();
        // A sync one minute after midnight is expected to be refused with the bad-data toast,
        // leaving csc at 0.
        Host.watchSends(steps("1200,300," + (midnight + 60)));
        Host.waitFor(() -> main.getString(R.string.sync_success_but_bad_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, prefs.getInt("csc", 0));
    }

    @Test
    public void importMeasuredAgainstFitAndLastRun() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // Adds 4000 phone steps to Fit in a one-minute interval ending a minute ago, so today's
        // Fit total is at least that.
        DataSet phoneSteps = DataSet.create(new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).build());
        DataPoint point = phoneSteps.createDataPoint().setTimeInterval(now - 120000, now - 60000, TimeUnit.MILLISECONDS);
        point.getValue(Field.FIELD_STEPS).setInt(4000);
        phoneSteps.add(point);
        Fitness.HistoryApi.insertData(fitClient(), phoneSteps).await(1, TimeUnit.MINUTES);
        int fit = fitStepsToday();
        int sync = (int) (now / 1000) + 60;

        // A watch count of 1000 is below the Fit total, so Fit is expected to stay unchanged while
        // csc still records 1000.
        Host.watchSends(steps("1000,100," + sync));
        Host.waitFor(() -> prefs.getInt("csc", 0) == 1000);
        assertEquals(fit, fitStepsToday());

        // With a last run of 3000 steps, the watch count is set so that watch plus run exceeds Fit
        // by 500. For example, with Fit at 4000 the watch reports 1500; 1500 + 3000 − 4000 = 500
        // steps are expected to be added.
        prefs.edit().putString("pref_last_run_result", "{\"steps\":3000}").commit();
        int watch = fit - 3000 + 500;
        Host.watchSends(steps(watch + ",200," + (sync + 1)));
        Host.waitFor(() -> prefs.getInt("csc", 0) == watch);
        assertEquals(fit + 500, fitStepsToday());
    }

    private SharedPreferences prefs() {
        // Returns the preferences and also caches them in the prefs field used by the waits.
        return prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches the app and runs its BgTask. */
    private void start() throws Exception {
        // prefs() runs first so the field is set before the app starts reacting.
        prefs();
        main = Host.launch().get();
        bgTask = Host.startBgTask();
    }

    /**
     * Key 1 carries the step message string.
     */
    private static PebbleDictionary steps(String counts) {
        PebbleDictionary msg = new PebbleDictionary();
        msg.addString(1, counts);
        return msg;
    }

    /**
     * The value is cast to a byte, so it carries only the low eight bits.
     */
    static PebbleDictionary uint8(int key, int value) {
        PebbleDictionary msg = new PebbleDictionary();
        msg.addUint8(key, (byte) value);
        return msg;
    }

    /** The watch's data log, as the Pebble phone app broadcasts it. */
    private static void dataLog(String counts) {
        // Builds the broadcast the watch's data log arrives in. The counts text is Base64-encoded
        // without line breaks, and each call uses a new data_log_uuid. Idling the main looper lets
        // registered receivers run before the method returns.
        Intent intent = new Intent("com.getpebble.action.dl.RECEIVE_DATA_NEW")
                .putExtra("uuid", AppConstants.appUuid)
                .putExtra("data_log_uuid", UUID.randomUUID())
                .putExtra("data_log_timestamp", System.currentTimeMillis() / 1000)
                .putExtra("data_log_tag", 0x480L)
                .putExtra("pbl_data_id", 1)
                .putExtra("pbl_data_type", (byte) 0)
                .putExtra("pbl_data_object", Base64.encodeToString(counts.getBytes(), Base64.NO_WRAP));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the refreshing state; the test then relies on the app sending the watch a request.
     */
    private void pull() {
        ((SwipeRefreshLayout) main.findViewById(R.id.swiperefresh)).setRefreshing(true);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Matches the latest dialog by its title text and returns it; Host.waitFor governs how long it
     * waits.
     */
    private AlertDialog waitForDialog(int titleId) throws Exception {
        String title = main.getString(titleId);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Counts every recorded message to the watch that contains the key, across the whole test,
     * which is why callers compare with an earlier count.
     */
    private static int count(int key) {
        int n = 0;
        for (PebbleDictionary message : Host.sentToWatch())
            if (message.contains(key))
                n++;
        return n;
    }

    /**
     * Builds and connects a new client on each call, with no callbacks.
     */
    static GoogleApiClient fitClient() {
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
        client.connect();
        return client;
    }

    /**
     * Sums today's step deltas, from the start of the day up to now.
     */
    private static int fitStepsToday() {
        long now = System.currentTimeMillis();
        int steps = 0;
        for (DataPoint p : points(DataType.TYPE_STEP_COUNT_DELTA, now - PebbleHelper.timeOfDayMillis(now), now))
            steps += p.getValue(Field.FIELD_STEPS).asInt();
        return steps;
    }

    /** The Fit session of this activity that starts after begin. */
    static Session session(String activity, long begin) {
        // The window runs from begin to an hour past now. The first session with that activity
        // starting at or after begin is returned, or null if there is none.
        long now = System.currentTimeMillis();
        SessionReadRequest request = new SessionReadRequest.Builder()
                .setTimeInterval(begin, now + 3600000, TimeUnit.MILLISECONDS).build();
        for (Session s : Fitness.SessionsApi.readSession(fitClient(), request).await(1, TimeUnit.MINUTES).getSessions())
            if (activity.equals(s.getActivity()) && s.getStartTime(TimeUnit.MILLISECONDS) >= begin)
                return s;
        return null;
    }

    static List<DataPoint> points(DataType type, long from, long to) {
        // Reads the data points of one type in [from, to], waiting up to a minute for the result.
        DataReadRequest request = new DataReadRequest.Builder().read(type)
                .setTimeRange(from, to, TimeUnit.MILLISECONDS).build();
        return Fitness.HistoryApi.readData(fitClient(), request).await(1, TimeUnit.MINUTES)
                .getDataSet(type).getDataPoints();
    }
}
