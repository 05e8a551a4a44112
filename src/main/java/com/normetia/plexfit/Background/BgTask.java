/*
 * Runs as a sticky background service that connects the watch app to the phone. It registers
 * PebbleKit receivers for app messages, data-logging records and connect/disconnect events, and
 * starts a poll thread that asks the watch for fresh counts at regular intervals. Step data is
 * parsed and checked against today's totals, which are held in static fields and copied to default
 * SharedPreferences, then uploaded on a single-thread fit executor. Sleep, settings, calibration,
 * run and ride messages are handled one at a time on a separate single-thread message executor,
 * and results reach the UI as local broadcasts. onStartCommand builds the receivers and executors,
 * and onDestroy tears them down and stops the location services.
 */
package com.normetia.plexfit.Background;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.PlexFitMain;
import com.normetia.plexfit.R;
import com.normetia.plexfit.UIHelper.ByteHexUtils;
import com.normetia.plexfit.constants.AppConstants;
import com.normetia.plexfit.database.SleepDataDao;
import com.normetia.plexfit.database.SleepRecord;
import com.normetia.plexfit.sleep.SleepSegment;
import com.normetia.plexfit.sleep.SleepSession;
import com.normetia.plexfit.sleep.TimeUtils;
import com.normetia.plexfit.tracking.BikeResult;
import com.normetia.plexfit.tracking.RunResult;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State that other components read lives in public static fields. onBind returns null, so the
 * service is driven only by start and stop requests.
 */
public class BgTask extends Service {

    private String logTag = "bgtask";

    /**
     * Today's totals as last accepted from the watch. They are static and shared by the fit
     * executor thread and the poll thread, and "csc" and "cat" in preferences hold the stored copy
     * that storeStepCounts keeps in step.
     */
    public static int stepCount, activeSecondCount;
    /**
     * All three receivers are built in onStartCommand and registered on the application context.
     * onDestroy or a repeated start unregisters them.
     */
    private PebbleKit.PebbleDataLogReceiver dataReceiver;
    private PebbleKit.PebbleDataReceiver appMessageReceiver;
    private BroadcastReceiver pebbleStateReceiver;
    /**
     * Outgoing channel to the watch, used by the receivers, the poll thread and the daily reset.
     */
    private PebbleHelper pebbleSender;
    /**
     * Kept across repeated starts. A new thread is made only when none is alive, and interrupting
     * it ends its loop.
     */
    private Thread pollThread;
    /**
     * Both executors are single-threaded. fitExecutor runs step imports and uploads in the order
     * they were queued. messageExecutor handles watch messages and data-log records one at a time
     * in arrival order.
     */
    private ExecutorService fitExecutor, messageExecutor;
    /**
     * Written under this instance's lock in onStartCommand and onDestroy, and readable by other
     * components without binding.
     */
    public static boolean isRunning = false;
    /**
     * Hours of day that bound the sleep window. They are loaded from "sstrtime" and "sstptime"
     * with defaults 23 and 7, and the poll thread reads them on every pass.
     */
    public static int sleepStartHour, sleepStopHour;
    private GoogleFitManager fitUploader;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private SleepDataDao sleepStore;
    private Gson gson;

    /**
     * Application context, assigned on the first start and then reused. Because of this, receivers
     * are registered and unregistered on the same object.
     */
    private Context context;

    /**
     * Syncs one calibration value between watch and phone. It returns 1 only when the watch sent a
     * value and it was stored, and 0 otherwise, so the caller can add up the results. A
     * settingValue of -99 is treated as no value from the watch: a stored preference is then put
     * into msg under key for sending back, and an absent one triggers a broadcast only for "cao"
     * and "csqao". Example: "12" stores 12 and returns 1. "-99" with "ses" stored as 4 adds 4
     * under key 3 and returns 0. Text that does not parse returns 0.
     */
    protected int applySetting(PebbleDictionary msg, String settingValue, int defaultValue,
                               String pref, int key, IntWidth intWidth) {
        int isSet = 0;
        try {
            int settingValueInt = Integer.parseInt(settingValue);
            if (settingValueInt != -99) {
                // The watch sent a value for this setting, so keep it on the Android side
                prefsEditor.putInt(pref, settingValueInt).commit();
                isSet = 1;
            } else if (prefs.contains(pref)) {
                switch(intWidth){
                    case int16:
                        msg.addInt16(key, (short) prefs.getInt(pref, defaultValue));
                        break;

                    case int32:
                        msg.addInt32(key, prefs.getInt(pref, 0));
                        break;
                }
            } else {
                if (pref.equals("cao") || pref.equals("csqao")) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_no_calibration_found"));
                }
            }

        } catch (Exception ex) {
            // Do nothing
        }

        return isSet;
    }

    /**
     * Posts a notification that opens PlexFitMain. TaskStackBuilder adds the parent stack, so
     * pressing back from the opened screen moves through the parent activities. The fixed id 3234
     * makes each new post replace the previous one instead of adding another.
     */
    protected void sendTrialExpiredNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.plexfit_icon)
                .setContentTitle("PlexFit Syncing Issue")
                .setContentText("Syncing has stopped due to trial period expired. Click here to resolve.");

        Intent resultIntent = new Intent(context, PlexFitMain.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(PlexFitMain.class);
        stackBuilder.addNextIntent(resultIntent);

        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for request code 0 and replaces its
        // extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(3234, notificationBuilder.build());
    }

    /**
     * Synchronized on the service, so the in-memory totals, their "csc" and "cat" copies and the
     * "lut" timestamp are written as one step against other callers of this method. "lut" is what
     * resetDailyStateIfStale and the poll thread use to judge when counts last changed.
     */
    protected synchronized void storeStepCounts(int steps, int activeSeconds) {
        stepCount = steps;
        prefsEditor.putInt("csc", steps).commit();
        activeSecondCount = activeSeconds;
        prefsEditor.putInt("cat", activeSeconds).commit();
        prefsEditor.putLong("lut", System.currentTimeMillis()).commit();
    }

    /**
     * Reports counts that were not imported. It passes the watch's steps, active seconds and sync
     * time under the same keys the preferences use, but this service stores none of them here.
     */
    protected void broadcastDataReset(int steps, int activeSeconds, int now){
        Intent intent = new Intent("plexfit_data_reset");
        intent.putExtra("csc", steps);
        intent.putExtra("cat", activeSeconds);
        intent.putExtra("lpst", now);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Entry point for step data from both the app-message path and the data-log path. The text is
     * split into steps, active seconds and an optional last-sync time, and the reconciliation runs
     * on fitExecutor so it takes turns with uploads. Input with fewer than two numbers is dropped
     * without any broadcast.
     */
    protected void importPebbleData(String data) {
        final String[] counts;
        // Import runs only when "isl" is true or fewer than 1296000000 ms (15 days) have passed
        // since "afst". A missing "afst" defaults to now, so it counts as inside the window.
        if (!(prefs.getBoolean("isl", false) || System.currentTimeMillis() - prefs.getLong("afst", System.currentTimeMillis()) < 1296000000L)) {
            // Trial period is over, send out notification
            long lastNotification = 0;
            // Without "lnt" the last notification time is 0, so the first expiry notice goes out
            // at once.
            if (prefs.contains("lnt")) {
                lastNotification = prefs.getLong("lnt", 0);
            }

            // At most one notification and broadcast go out per 3600000 ms (one hour). Step data
            // received in the meantime is dropped with no notice.
            if (System.currentTimeMillis() - lastNotification >= 3600000L) {
                sendTrialExpiredNotification();
                prefsEditor.putLong("lnt", System.currentTimeMillis()).commit();

                Intent intent = new Intent("plexfit_trial_expired");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else {
            // Splits on runs of non-digits. Example: "1200,340,1650000000" gives three elements. A
            // leading non-digit produces an empty first element, whose parse fails inside the task
            // and is logged.
            counts = data.split("[^0-9]+");

            if (counts.length >= 2) {
                try {
                    // The outer catch covers the case where the task is rejected because onDestroy
                    // or a restart has already shut the executor down.
                    fitExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int steps = Integer.parseInt(counts[0]);
                                int activeSeconds = Integer.parseInt(counts[1]);

                                // We need to check if Pebble's data is of the current day
                                int lastPebbleSyncTimeSeconds = 0;
                                try {
                                    lastPebbleSyncTimeSeconds = Integer.parseInt(counts[2]);
                                } catch (Exception ex) {

                                }

                                // Watch firmware 3 and later sends epoch seconds; older firmware needs converting
                                Calendar lastPebbleSyncTime;
                                if (PebbleKit.getWatchFWVersion(context).getMajor() < 3) {
                                    lastPebbleSyncTime = TimeUtils.calendarFromEpochSeconds(lastPebbleSyncTimeSeconds);
                                } else {
                                    lastPebbleSyncTime = Calendar.getInstance();
                                    lastPebbleSyncTime.setTimeInMillis(lastPebbleSyncTimeSeconds * 1000L);
                                }

                                // The new-data test below needs four things: a positive sync time,
                                // a sync time later than the one stored in "lpst", the same day of
                                // year as now, and more than 300000 ms (5 minutes) past midnight
                                // as PebbleHelper.timeOfDayMillis measures it. Example: with lpst
                                // 1000, a received 1600 stamped 14:00 today passes, while a resend
                                // of 1000 fails.
                                Calendar nowCalendar = Calendar.getInstance();

                                // Check if we have new data to insert
                                if (lastPebbleSyncTimeSeconds > 0 && lastPebbleSyncTimeSeconds > prefs.getInt("lpst", 0) &&
                                        lastPebbleSyncTime.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR)
                                        && PebbleHelper.timeOfDayMillis(lastPebbleSyncTime.getTimeInMillis()) > 300000) {

                                    // The sync time is committed first, so a resend of the same
                                    // record fails the lpst test and is not imported twice.
                                    prefsEditor.putInt("lpst", lastPebbleSyncTimeSeconds).commit();

                                    // A jump of more than 1000 steps over the in-memory total
                                    // triggers a check against the stored copy. If memory is
                                    // ahead, it is written out; if it is behind, it is reloaded.
                                    // Example: steps 5000, stepCount 3000 and "csc" 3500 give
                                    // stepCount 3500 and activeSecondCount from "cat" before the
                                    // comparison below.
                                    if (steps - stepCount > 1000) {
                                        if (stepCount > prefs.getInt("csc", 0)) {
                                            storeStepCounts(stepCount, activeSecondCount);
                                        } else if (stepCount < prefs.getInt("csc", 0)) {
                                            stepCount = prefs.getInt("csc", 0);
                                            activeSecondCount = prefs.getInt("cat", 0);
                                        }
                                    }

                                    // Runs before the comparison, so on the first sync of a new
                                    // day the old totals are zeroed and the whole received count
                                    // counts as new.
                                    resetDailyStateIfStale();

                                    // Do NOT insert step/cal info to Google Fit from old data.
                                    if (stepCount < steps && activeSecondCount < activeSeconds) {
                                        // Both counts must rise for an upload. importSteps gets
                                        // the new and previous values, and storeStepCounts runs
                                        // only after it returns. Example: stored 3000/1200 and
                                        // received 3500/1300 uploads, then stores 3500/1300. If
                                        // either count equals its stored value, no-new-data is
                                        // broadcast. Any other mix, such as one count dropping,
                                        // goes to broadcastDataReset.
                                        fitUploader.importSteps(activeSeconds, activeSecondCount, steps, stepCount);
                                        storeStepCounts(steps, activeSeconds);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_import_confirmed"));
                                    } else if (stepCount == steps || activeSecondCount == activeSeconds) {
                                        // We don't have new data to import
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_no_new_data"));
                                    } else {
                                        // The received counts don't fit the stored ones, so reset data
                                        broadcastDataReset(steps, activeSeconds, lastPebbleSyncTimeSeconds);
                                    }
                                } else {
                                    // Data that failed the new-data test is reported as a reset
                                    // only when its timestamp is more than 5 minutes into its day.
                                    // Otherwise listeners are told there is nothing new.
                                    if (PebbleHelper.timeOfDayMillis(lastPebbleSyncTime.getTimeInMillis()) > 300000) {
                                        broadcastDataReset(steps, activeSeconds, lastPebbleSyncTimeSeconds);
                                    } else {
                                        // We don't have new data to import
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_no_new_data"));
                                    }
                                }
                            } catch (Exception ex) {
                                // Parse and upload failures end up here. A "lpst" value that was
                                // already committed stays, so the same record is not retried.
                                Log.e(null, "Failed to insert data", ex.fillInStackTrace());
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Called from the import task on fitExecutor and from the poll thread on every pass. When
     * "lut" is not on the current day, it zeroes the totals, which also sets "lut" to now so the
     * reset fires once per day. It then sets "lpst" to the timezone offset in seconds and removes
     * the import log. Next it sends 0 under keys 21 and 22, clears both trackers and their saved
     * results, and closes the watch app. A missing "lut" reads as 0.
     */
    protected void resetDailyStateIfStale() {
        long lastUpdateTime = prefs.getLong("lut", 0);
        if (!PebbleHelper.isSameDay(lastUpdateTime)){
            // Stored data is stale for the next day. Reset step counts.
            storeStepCounts(0, 0);
            prefsEditor.putInt("lpst", PebbleHelper.getTimezoneOffsetSeconds()).commit();
            prefsEditor.remove("importlog").commit();

            PebbleDictionary msg = new PebbleDictionary();
            msg.addInt32(21, 0);
            msg.addInt32(22, 0);
            pebbleSender.sendMessage(msg);

            runTracker.reset(); // Reset last distance
            runTracker.resetTotals(); // Reset last totals
            prefsEditor.remove("pref_last_run_result").commit();

            bikeTracker.reset();
            bikeTracker.resetTotals();
            prefsEditor.remove("pref_last_bike_result").commit();

            pebbleSender.sendAppClosed();
        }
    }

    /**
     * The run and ride trackers survive restarts because they are created only when null. Their
     * receivers and filters are rebuilt on every start and registered only between the watch's
     * start and stop messages.
     */
    private BroadcastReceiver runLocationReceiver;
    private IntentFilter runLocationFilter;
    private RunResult runTracker;

    private BroadcastReceiver bikeLocationReceiver;
    private IntentFilter bikeLocationFilter;
    private BikeResult bikeTracker;

    /**
     * Returning null refuses binding, so the service runs only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Teardown order: running flag, poll thread, PebbleKit receivers, location receivers and
     * services, executors, then the fit subscription. Each unregister is wrapped because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            isRunning = false;
        }

        // The stored flag lets code that reads preferences see that the service has stopped.
        prefsEditor.putBoolean("bg_running", false).commit();
        // Abort polling thread

        try {
            // The interrupt wakes the thread from either Thread.sleep call, and both catch blocks
            // return, which ends the loop. A null pollThread throws here and the exception is
            // ignored.
            pollThread.interrupt();
        } catch (Exception ex) {

        }

        if (dataReceiver != null)
            try {
                context.unregisterReceiver(dataReceiver);
            } catch (Exception ex) {
            }

        if (pebbleStateReceiver != null)
            try {
                context.unregisterReceiver(pebbleStateReceiver);
            } catch (Exception ex) {
            }

        if (appMessageReceiver != null)
            try {
                context.unregisterReceiver(appMessageReceiver);
            } catch (Exception ex) {
            }

        // A run or ride still being tracked ends with the service.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(runLocationReceiver);
        // LocalBroadcastManager.unregisterReceiver does nothing for a receiver it does not hold,
        // so these calls need no try.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(bikeLocationReceiver);
        stopService(new Intent(context, RunLocationService.class));
        stopService(new Intent(context, BikeLocationService.class));

        try {
            // shutdownNow interrupts a running task and discards queued ones, so pending step or
            // sleep uploads do not run. Tasks submitted after this are rejected.
            fitExecutor.shutdownNow();
        } catch (Exception ex) {

        }

        try {
            messageExecutor.shutdownNow();
        } catch (Exception ex) {

        }

        if (fitUploader != null)
            fitUploader.unsubscribe();
    }

    /**
     * Does the full setup on every start, because the system may send repeated starts to the same
     * instance. It returns START_STICKY, so after the process is killed the system recreates the
     * service and calls this again, possibly with a null intent, which this method never reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "Background task started");

        synchronized (this) {
            isRunning = true;
        }

        if (context == null)
            context = getApplicationContext();

        // A repeated start replaces the receivers and executors made below, so the previous ones
        // are released first.
        if (appMessageReceiver != null) {
            try {
                context.unregisterReceiver(appMessageReceiver);
                context.unregisterReceiver(dataReceiver);
                context.unregisterReceiver(pebbleStateReceiver);
            } catch (Exception ex) {
            }
            // shutdown, unlike the shutdownNow in onDestroy, lets imports and uploads already
            // queued finish on the old threads.
            fitExecutor.shutdown();
            messageExecutor.shutdown();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        fitUploader = new GoogleFitManager(context);

        fitExecutor = Executors.newSingleThreadExecutor();

        sleepStore = new SleepDataDao(context);

        // Set before any receiver is registered, so the stored flag reads true for the whole time
        // messages can arrive.
        prefsEditor.putBoolean("bg_running", true).commit();
        messageExecutor = Executors.newSingleThreadExecutor();

        // The in-memory totals and sleep hours are reloaded from preferences, so a recreated
        // process continues from the last stored counts.
        stepCount = prefs.getInt("csc", 0);
        activeSecondCount = prefs.getInt("cat", 0);
        sleepStartHour = prefs.getInt("sstrtime", 23);
        sleepStopHour = prefs.getInt("sstptime", 7);

        gson = new Gson();

        // PebbleHelper gets the service itself as its context.
        pebbleSender = new PebbleHelper(this);
        // Run tracker setup //

        if (runTracker == null)
            runTracker = new RunResult();

        // Both actions go to one receiver, which tells them apart by action.
        runLocationFilter = new IntentFilter();
        runLocationFilter.addAction("run_gps_locking");
        runLocationFilter.addAction("ls_intent_update");

        runLocationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every intent, including the lock notice, overwrites distance, units and speed
                // from its extras. Missing doubles read as 0.0 and missing strings as null.
                BgTask.this.runTracker.setDistance(intent.getDoubleExtra("ls_distance", 0.0))
                        .setDistanceUnit(intent.getStringExtra("ls_distance_unit"))
                        .setSpeed(intent.getDoubleExtra("ls_speed", 0.0))
                        .setSpeedUnit(intent.getStringExtra("ls_speed_unit"))
                        .setDistanceInMeters(intent.getDoubleExtra("ls_dist_in_m", 0.0), false);

                PebbleDictionary msg = new PebbleDictionary();
                switch (intent.getAction()) {
                    case "run_gps_locking":
                        Log.i(logTag, "GPS Locked for running");
                        msg.addString(51, "Linked");
                        break;

                    case "ls_intent_update":
                        // Example: distance 3.14159 with unit "km" becomes "3.14 km".
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma.
                        msg.addString(51, String.format("%.2f %s",
                                BgTask.this.runTracker.getDistance(), BgTask.this.runTracker.getDistanceUnit()));
                        break;
                }
                pebbleSender.sendMessage(msg);
            }
        };

        // Bike Tracker Setup //
        if (bikeTracker == null)
            bikeTracker = new BikeResult();

        bikeLocationFilter = new IntentFilter();
        bikeLocationFilter.addAction("bike_gps_locking");
        bikeLocationFilter.addAction("bike_ls_intent_update");

        bikeLocationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Like the run receiver, but duration in seconds also comes from the update
                // extras. The run gets its duration from the watch instead.
                BgTask.this.bikeTracker.setDistance(intent.getDoubleExtra("bike_ls_distance", 0.0))
                        .setDistanceUnit(intent.getStringExtra("bike_ls_distance_unit"))
                        .setSpeed(intent.getDoubleExtra("bike_ls_speed", 0.0))
                        .setSpeedUnit(intent.getStringExtra("bike_ls_speed_unit"))
                        .setDistanceInMeters(intent.getDoubleExtra("bike_ls_dist_in_m", 0.0), false)
                        .setDuration(intent.getIntExtra("bike_ls_time_in_s", 0), false);

                PebbleDictionary msg = new PebbleDictionary();
                switch (intent.getAction()) {
                    case "bike_gps_locking":
                        Log.i(logTag, "GPS Locked for biking");
                        // On lock, all three ride fields on the watch show "Linked" until the
                        // first update replaces them.
                        msg.addString(52, "Linked");
                        msg.addString(53, "Linked");
                        msg.addString(54, "Linked");
                        break;

                    case "bike_ls_intent_update":
                        msg.addString(52, String.format("%.2f %s",
                                BgTask.this.bikeTracker.getDistance(), BgTask.this.bikeTracker.getDistanceUnit()));
                        // Example: speed 18.46 with "km/h" gives "18.5 km/h". The duration text
                        // comes from PebbleHelper.formatDuration applied to the tracker's seconds.
                        msg.addString(53, String.format("%.1f %s",
                                BgTask.this.bikeTracker.getSpeed(), BgTask.this.bikeTracker.getSpeedUnit()));
                        msg.addString(54, PebbleHelper.formatDuration(
                                BgTask.this.bikeTracker.getDuration()));
                        break;
                }
                pebbleSender.sendMessage(msg);
            }
        };

        // Receives data-logging records for this app's UUID. Each record goes to messageExecutor,
        // so it is handled after any message already queued there and never at the same time as
        // one.
        dataReceiver = new PebbleKit.PebbleDataLogReceiver(AppConstants.appUuid) {
            @Override
            public void onFinishSession(Context context, UUID logUuid, Long timestamp, Long tag) {
                super.onFinishSession(context, logUuid, timestamp, tag);
            }

            @Override
            public void receiveData(Context context, UUID logUuid, Long timestamp, Long tag, byte[] data) {
                BgTask.this.messageExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Only the 0x480 tag carries step/active time data here; other tags are
                        // ignored.
                        if (tag == 0x480) {
                            // Step/active time data received from Pebble. Import to Google Fit
                            Log.i(logTag + "-bg", String.format("Got data from Pebble %s. Importing to Google Fit", new String(data)));
                            // The bytes are decoded with the platform default charset and trimmed
                            // of surrounding whitespace before parsing.
                            importPebbleData(new String(data).trim());
                        }
                    }
                });
            }
        };

        // Handles app messages for this app's UUID on messageExecutor. Each key is checked on its
        // own and in this order, so one dictionary may carry several requests. Many blocks catch
        // their own exceptions, so a failure there does not skip the blocks after it.
        appMessageReceiver = new PebbleKit.PebbleDataReceiver(AppConstants.appUuid) {
            @Override
            public void receiveData(Context context, int transactionId, PebbleDictionary msg) {

                BgTask.this.messageExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The ack goes out before any handling, so the watch sees the message as
                        // accepted even if a later block fails.
                        PebbleKit.sendAckToPebble(context, transactionId);
                        if (msg.contains(1)) {
                            // Step/active time data received from Pebble. Import to Google Fit
                            Log.i(logTag + "-fg", String.format("Got data from Pebble %s. Importing to Google Fit", msg.getString(1)));
                            try {
                                importPebbleData(msg.getString(1));
                            } catch (Exception ex) {
                                Log.e(logTag, "Error receiving step data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(2)) {
                            Log.i(logTag, "Got version info from Pebble. Send to foreground now");
                            try {
                                // Expects "version,battery". Example: "1.4,80%" gives version
                                // "1.4" and battery "80", the digits before the first non-digit.
                                String[] versions = msg.getString(2).split(",");
                                String[] batteryLevel = versions[1].split("[^0-9]+");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_version_info_received")
                                        .putExtra("p_plexfit_version", versions[0])
                                        .putExtra("p_battery_level", batteryLevel[0]));
                            } catch (Exception ex) {
                                Log.e(logTag, "Error receiving version data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(6)) {
                            try {
                                Log.i(logTag, String.format("Got sensitivity data from Pebble: %s",
                                        msg.getString(6)));
                                // The five comma-separated values map in order to ses/3, wfs/4,
                                // cao/5, sts/9 and csqao/31. With fewer than five, the values
                                // already handled stay committed, and the index error skips both
                                // sends below.
                                String[] calibrators = msg.getString(6).split(",");
                                PebbleDictionary calibrationUpdateMsg = new PebbleDictionary();
                                int valsRestored = 0;

                                valsRestored += applySetting(calibrationUpdateMsg, calibrators[0], 1, "ses",
                                        3, IntWidth.int16);
                                valsRestored += applySetting(calibrationUpdateMsg, calibrators[1], 0, "wfs",
                                        4, IntWidth.int16);
                                valsRestored += applySetting(calibrationUpdateMsg, calibrators[2], 0, "cao",
                                        5, IntWidth.int16);
                                valsRestored += applySetting(calibrationUpdateMsg, calibrators[3], 0, "sts",
                                        9, IntWidth.int16);
                                valsRestored += applySetting(calibrationUpdateMsg, calibrators[4], 0, "csqao",
                                        31, IntWidth.int32);

                                if (valsRestored > 0)
                                    // Only notify when a value from the watch was stored
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_calibration_updated"));

                                // The dictionary holds only the stored values for settings the
                                // watch sent as -99. It is sent back to restore them on the watch.
                                if (calibrationUpdateMsg.size() > 0) {
                                    pebbleSender.sendMessage(calibrationUpdateMsg);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_calibration_restored"));
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing calibration data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(23)) {
                            Log.i(logTag, "Got presence info from PlexFit Pebble");
                            try {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_pebble_present"));
                                // Answers presence with update code 11, the same request the poll
                                // loop sends.
                                pebbleSender.startAppAndSendUpdate(11);
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing presence response data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(26)) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_cancel_closing_intent"));
                            Log.i(logTag, "New sleep data available, gonna send a sleep data sync request now");
                            try {
                                // Update code 14 is the same request the poll loop sends outside
                                // the sleep window.
                                pebbleSender.startAppAndSendUpdate(14);
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing presence response data", ex.fillInStackTrace());
                            }
                        }

                        // Keys 8, 7 and 10 fill one sleep intent. Key 8 creates it, and keys 7 and
                        // 10 add extras to it.
                        Intent sleepDataIntent = null;

                        if (msg.contains(70)) {
                            // Stores the offset between the phone clock and the seconds value from
                            // the watch. Example: now 1,700,000,100,000 ms and watch value 100
                            // give a delta of 1,700,000,000,000. This block runs before key 8, so
                            // a message carrying both uses the new delta.
                            prefsEditor.putLong("pref_epoch_delta", System.currentTimeMillis() -
                                            (msg.getInteger(70) * 1000L)
                            ).commit();
                        }

                        if (msg.contains(8)) {
                            sleepDataIntent = new Intent("plexfit_sleep_data_received");
                            // Watch firmware 3 and later sends epoch seconds; older firmware needs converting
                            if (PebbleKit.getWatchFWVersion(context).getMajor() < 3)
                                sleepDataIntent.putExtra("plexfit_sleep_start", TimeUtils.toLocalEpochMillis(msg.getInteger(8).longValue()));
                            else if (prefs.getLong("pref_epoch_delta", -1) > 0) {
                                // On firmware 3 and later, a stored positive delta turns watch
                                // seconds into phone time as seconds × 1000 + delta. Without a
                                // delta, the value is taken as epoch seconds.
                                sleepDataIntent.putExtra("plexfit_sleep_start",
                                        (msg.getInteger(8).longValue() * 1000L) + prefs.getLong("pref_epoch_delta", 0));
                            } else
                                sleepDataIntent.putExtra("plexfit_sleep_start", msg.getInteger(8).longValue() * 1000L);
                        }

                        // The raw sleep bytes travel as hex text through the intent and into the
                        // stored record.
                        if (msg.contains(7))
                            sleepDataIntent.putExtra("plexfit_sleep_data", ByteHexUtils.toHexString(msg.getBytes(7)));

                        if (msg.contains(10)) {
                            // Expects "awake,total,deep". Example: "30,480,120" gives 30, 480 and
                            // 120. A bad element stops parsing there, and the extras already added
                            // are kept.
                            String[] sleepSummary = msg.getString(10).split(",");
                            try {
                                sleepDataIntent.putExtra("plexfit_sleep_summary", Integer.parseInt(sleepSummary[0]));
                                sleepDataIntent.putExtra("plexfit_sleep_total", Integer.parseInt(sleepSummary[1]));
                                sleepDataIntent.putExtra("plexfit_sleep_deep", Integer.parseInt(sleepSummary[2]));
                            } catch (Exception ex) {
                                Log.e(null, "sleepData", ex.fillInStackTrace());
                            }
                        }

                        // getExtras is non-null once any extra has been added, so a record is
                        // saved even when it has only a start time. A missing start defaults to
                        // now and missing times default to 0.
                        if (sleepDataIntent != null && sleepDataIntent.getExtras() != null) {
                            SleepRecord record = new SleepRecord()
                                    .setEntryDate(System.currentTimeMillis())
                                    .setSleepStartTime(sleepDataIntent.getLongExtra("plexfit_sleep_start", System.currentTimeMillis()))
                                    .setSleepData(sleepDataIntent.getStringExtra("plexfit_sleep_data"))
                                    .setAwakeTime(sleepDataIntent.getIntExtra("plexfit_sleep_summary", 0))
                                    .setTotalTime(sleepDataIntent.getIntExtra("plexfit_sleep_total", 0))
                                    .setDeepTime(sleepDataIntent.getIntExtra("plexfit_sleep_deep", 0));

                            try {
                                // Save, broadcast and the follow-up request 30 share one try. A
                                // failed save skips the broadcast and the request, but the upload
                                // below is still queued.
                                BgTask.this.sleepStore.save(record);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(sleepDataIntent);
                                BgTask.this.pebbleSender.startAppAndSendUpdate(30);
                            } catch (Exception ex) {
                                Log.e(logTag, "Failed to import sleep data", ex.fillInStackTrace());
                            }
                            // Builds a session from the record, then inserts one sleep session and
                            // one activity segment per segment. Each end time is start plus
                            // duration.
                            BgTask.this.fitExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SleepSession session = record.buildSession();
                                        BgTask.this.fitUploader.insertSession("sleep", session.startTime, session.startTime + session.totalDuration);
                                        for (SleepSegment segment : session.segments) {
                                            BgTask.this.fitUploader.insertActivitySegment(segment.getStage(), segment.getStartTime(),
                                                    segment.getStartTime() + segment.getDuration());
                                        }
                                    } catch (Exception ex) {
                                        Log.e(logTag, "Failed to import sleep data to Google Fit");
                                    }
                                }
                            });
                        }

                        if (msg.contains(24)) {
                            try {
                                // The phone's value wins here. The watch value is compared
                                // numerically with the stored hour; if they differ, the stored
                                // hour is sent back as uint8 (low 8 bits) and the UI is told. If
                                // they are equal nothing is sent, so the exchange does not repeat.
                                Long sleepStartReceived = msg.getUnsignedIntegerAsLong(24);
                                Log.i(logTag, String.format("Got sleep start time from Pebble: %d",
                                        sleepStartReceived));

                                int sleepStartStored = prefs.getInt("sstrtime", 23);

                                if (sleepStartReceived != sleepStartStored) {
                                    PebbleDictionary sleepMessage = new PebbleDictionary();
                                    sleepMessage.addUint8(24, (byte) (sleepStartStored & 0xff));

                                    pebbleSender.sendMessage(sleepMessage);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_sleep_setting_restored"));
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing sleep setting data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(25)) {
                            try {
                                // Same phone-wins rule as the start hour, using "sstptime" with
                                // default 7.
                                Long sleepStopReceived = msg.getUnsignedIntegerAsLong(25);
                                Log.i(logTag, String.format("Got sleep stop time from Pebble: %d",
                                        sleepStopReceived));

                                int sleepStopStored = prefs.getInt("sstptime", 7);

                                if (sleepStopReceived != sleepStopStored) {
                                    PebbleDictionary sleepMessage = new PebbleDictionary();
                                    sleepMessage.addUint8(25, (byte) (sleepStopStored & 0xff));

                                    pebbleSender.sendMessage(sleepMessage);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_sleep_setting_restored"));
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing sleep setting data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(32)) {
                            try {
                                // Unlike the hour settings, this flag is taken from the watch. Any
                                // positive value stores "mst" as true, and 0 stores false.
                                Long sleepTrackingReceived = msg.getUnsignedIntegerAsLong(32);
                                Log.i(logTag, String.format("Got manual sleep tracking setting from Pebble: %d",
                                        sleepTrackingReceived));

                                if (sleepTrackingReceived > 0) {
                                    prefsEditor.putBoolean("mst", true).commit();
                                } else {
                                    prefsEditor.putBoolean("mst", false).commit();
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing sleep setting data", ex.fillInStackTrace());
                            }
                        }



                        if (msg.contains(34)) {
                            try {
                                // Same phone-wins rule as the sleep hours, using "prefia_start"
                                // with default 9.
                                Long iAStartReceived = msg.getUnsignedIntegerAsLong(34);
                                Log.i(logTag, String.format("Got inactivity start time from Pebble: %d",
                                        iAStartReceived));

                                int iAStartStored = prefs.getInt("prefia_start", 9);

                                if (iAStartReceived != iAStartStored) {
                                    PebbleDictionary iaMessage = new PebbleDictionary();
                                    iaMessage.addUint8(34, (byte) (iAStartStored & 0xff));

                                    pebbleSender.sendMessage(iaMessage);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_inactivity_setting_restored"));
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing inactivity setting data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(35)) {
                            try {
                                // Same phone-wins rule, using "prefia_stop" with default 17.
                                Long iAStopReceived = msg.getUnsignedIntegerAsLong(35);
                                Log.i(logTag, String.format("Got inactivity stop time from Pebble: %d",
                                        iAStopReceived));

                                int iAStopStored = prefs.getInt("prefia_stop", 17);

                                if (iAStopReceived != iAStopStored) {
                                    PebbleDictionary iaMessage = new PebbleDictionary();
                                    iaMessage.addUint8(35, (byte) (iAStopStored & 0xff));

                                    pebbleSender.sendMessage(iaMessage);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_inactivity_setting_restored"));
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing inactivity setting data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(33)) {
                            try {
                                // Taken from the watch, like "mst": a positive value stores
                                // "prefia" as true, and 0 stores false.
                                Long iASettingReceived = msg.getUnsignedIntegerAsLong(33);
                                Log.i(logTag, String.format("Got inactivity alert setting from Pebble: %d",
                                        iASettingReceived));

                                if (iASettingReceived > 0) {
                                    prefsEditor.putBoolean("prefia", true).commit();
                                } else {
                                    prefsEditor.putBoolean("prefia", false).commit();
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing inactivity setting data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(36)) {
                            try {
                                // Phone-wins again, but the interval goes back as uint16, keeping
                                // the low 16 bits. Example: a stored 60 is sent as 60.
                                Long iAIntervalReceived = msg.getUnsignedIntegerAsLong(36);
                                Log.i(logTag, String.format("Got inactivity interval from Pebble: %d",
                                        iAIntervalReceived));

                                int iAIntervalStored = prefs.getInt("prefia_interval", 60);

                                if (iAIntervalReceived != iAIntervalStored) {
                                    PebbleDictionary intervalMessage = new PebbleDictionary();
                                    intervalMessage.addUint16(36, (short) (iAIntervalStored & 0xffff));

                                    pebbleSender.sendMessage(intervalMessage);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_inactivity_setting_restored"));
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing inactivity setting data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(100)) {
                            // Starts a run. The tracker is cleared and the location-link flag is
                            // set, and the receiver is registered before the location service
                            // starts, so the service's first broadcasts have a listener.
                            BgTask.this.runTracker.reset();
                            prefsEditor.putBoolean("pref_location_link_active", true).commit();

                            LocalBroadcastManager.getInstance(context).registerReceiver(runLocationReceiver, runLocationFilter);
                            startService(new Intent(context, RunLocationService.class));
                        }

                        if (msg.contains(50)) {
                            // Ends a run. Location stops first, so no further update changes the
                            // tracker while the final values are set.
                            stopService(new Intent(context, RunLocationService.class));
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(runLocationReceiver);

                            // Expects "steps,duration". Example: "3000,1200" gives a cadence of
                            // 3000 × 60 / 1200 = 150, in integer arithmetic.
                            String[] runData = msg.getString(50).split("[^0-9]+");
                            try {
                                BgTask.this.runTracker.setSteps(Integer.parseInt(runData[0]), false)
                                        .setDuration(Integer.parseInt(runData[1]), false);
                                BgTask.this.runTracker.setCadence(BgTask.this.runTracker.getSteps() * 60 /
                                        BgTask.this.runTracker.getDuration());

                                if (BgTask.this.runTracker != null
                                        && BgTask.this.runTracker.getDuration() > 0) {
                                    // The upload reads the tracker's fields when the task runs on
                                    // the fit thread, not when it is queued.
                                    BgTask.this.fitExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            BgTask.this.fitUploader.importRun(BgTask.this.runTracker.getStartTime(),
                                                    BgTask.this.runTracker.getDuration(), BgTask.this.runTracker.getSteps(),
                                                    BgTask.this.runTracker.getDistanceInMeters());
                                        }
                                    });

                                    BgTask.this.pebbleSender.startAppAndSendUpdate(64);

                                    BgTask.this.runTracker.setSteps(BgTask.this.runTracker.getSteps(), true)
                                            .setDuration(BgTask.this.runTracker.getDuration(), true)
                                            .setDistanceInMeters(BgTask.this.runTracker.getDistanceInMeters(), true);

                                    // finalizeResult runs before serialization, so the JSON in
                                    // "pref_last_run_result" holds the finished result. The
                                    // broadcast comes after the commit, so a listener that reads
                                    // the preference finds it.
                                    BgTask.this.runTracker.finalizeResult(context);
                                    prefsEditor.putString("pref_last_run_result",
                                            BgTask.this.gson.toJson(BgTask.this.runTracker)).commit();

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_run_data_ready_intent"));
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error receiving run data", ex.fillInStackTrace());
                            }
                        }

                        if (msg.contains(101)) {
                            // Cancels a run: location stops, and nothing is uploaded or saved.
                            prefsEditor.putBoolean("pref_location_link_active", false).commit();
                            stopService(new Intent(context, RunLocationService.class));
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(runLocationReceiver);
                        }

                        if (msg.contains(104)) {
                            // Starts a ride, with the same order as a run: clear, flag, register
                            // the receiver, then start the service.
                            BgTask.this.bikeTracker.reset();
                            prefsEditor.putBoolean("pref_location_link_active", true).commit();

                            LocalBroadcastManager.getInstance(context).registerReceiver(bikeLocationReceiver, bikeLocationFilter);
                            startService(new Intent(context, BikeLocationService.class));
                        }

                        if (msg.contains(105)) {
                            // Ends a ride. Duration and distance come only from location updates,
                            // and the upload is queued after the result is saved and announced.
                            prefsEditor.putBoolean("pref_location_link_active", false).commit();
                            stopService(new Intent(context, BikeLocationService.class));
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(bikeLocationReceiver);

                            try {
                                // A ride with zero duration, such as one stopped before any update
                                // arrived, is neither saved nor uploaded.
                                if (BgTask.this.bikeTracker != null
                                        && BgTask.this.bikeTracker.getDuration() > 0) {
                                    BgTask.this.bikeTracker.setDuration(BgTask.this.bikeTracker.getDuration(), true)
                                            .setDistanceInMeters(BgTask.this.bikeTracker.getDistanceInMeters(), true);

                                    BgTask.this.bikeTracker.finalizeResult(context);
                                    prefsEditor.putString("pref_last_bike_result",
                                            BgTask.this.gson.toJson(BgTask.this.bikeTracker)).commit();

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("plexfit_bike_data_ready_intent"));

                                    // Upload bike data to Google Fit
                                    BgTask.this.fitExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            BgTask.this.fitUploader.importBike(BgTask.this.bikeTracker.getStartTime(),
                                                    BgTask.this.bikeTracker.getDuration(), BgTask.this.bikeTracker.getDistanceInMeters());
                                        }
                                    });
                                }

                            } catch (Exception ex) {
                                Log.e(logTag, "Error processing bike data", ex.fillInStackTrace());
                            }
                        }

                    }
                });
            }
        };

        // Relays the connected and disconnected broadcasts to the local broadcast manager, reusing
        // the received intent. On connect it adds a firmware string such as "Pebble Version:
        // 3.12.0".
        pebbleStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().contentEquals("com.getpebble.action.PEBBLE_CONNECTED")) {
                    Log.i(logTag, "Pebble is online");
                    PebbleKit.FirmwareVersionInfo metadata = PebbleKit.getWatchFWVersion(context);

                    intent.putExtra("pebble_fwversion", String.format("Pebble Version: %d.%d.%d",
                            metadata.getMajor(), metadata.getMinor(), metadata.getPoint()));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else if (intent.getAction().contentEquals("com.getpebble.action.PEBBLE_DISCONNECTED")) {
                    Log.i(logTag, "Pebble is offline");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        };

        // Watch messages, data logging and connect/disconnect events are registered here, on the
        // application context that onStartCommand and onDestroy unregister them from.
        PebbleKit.registerReceivedDataHandler(context, appMessageReceiver);
        PebbleKit.registerDataLogReceiver(context, dataReceiver);
        PebbleKit.registerPebbleConnectedReceiver(context, pebbleStateReceiver);

        // The same receiver handles both events and tells them apart by action.
        PebbleKit.registerPebbleDisconnectedReceiver(context, pebbleStateReceiver);

        // Polling for today's count

        if (pollThread == null || !pollThread.isAlive()) {
            // Each pass does the following: request counts (11) if outside the sleep window and
            // "lut" is over 10 minutes old; request again in the last 30 minutes of the day; run
            // the daily reset; request sleep data (14) if outside the window; wait 2 s; close the
            // watch app; then wait 10 minutes.
            pollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        Calendar cal = Calendar.getInstance();
                        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                        // Outside the window means hours 8 through 22 when start is 23 and stop is
                        // 7, and hours 0 and 7 through 23 when start is 1 and stop is 6. Equal
                        // start and stop never match. A missing "lut" reads as now, so on its own
                        // it never triggers a count request.
                        long lastUpdateTime = prefs.getLong("lut", System.currentTimeMillis());
                        if ((System.currentTimeMillis() - lastUpdateTime) > 10 * 60 * 1000 &&
                                (sleepStartHour > sleepStopHour && hourOfDay < sleepStartHour && hourOfDay > sleepStopHour
                                || (sleepStartHour < sleepStopHour &&
                                (hourOfDay < sleepStartHour || hourOfDay > sleepStopHour)))) {
                            // Outside sleeping hours, poll for step counts
                            pebbleSender.startAppAndSendUpdate(11);
                        }

                        // Send out a request in the last half hour of each day

                        if (PebbleHelper.millisUntilEndOfDay() < (30 * 60000)){
                            pebbleSender.startAppAndSendUpdate(11);
                        }

                        // Running the reset here catches a day change even when no step data
                        // arrives.
                        resetDailyStateIfStale();

                        if ((sleepStartHour > sleepStopHour && hourOfDay < sleepStartHour && hourOfDay > sleepStopHour
                                || (sleepStartHour < sleepStopHour &&
                                (hourOfDay < sleepStartHour || hourOfDay > sleepStopHour)))) {
                            // Outside sleeping hours, poll for sleep
                            pebbleSender.startAppAndSendUpdate(14);
                        }

                        try {
                            // sendAppClosed runs 2 s after the requests on every pass, whether or
                            // not any request went out.
                            Thread.sleep(2000);
                        } catch (Exception ex) {
                            // Interrupted by onDestroy, stop polling
                            return;
                        }

                        pebbleSender.sendAppClosed();

                        // Sleep for 10 minutes
                        try {
                            Thread.sleep(10 * 60 * 1000);
                        } catch (Exception ex) {
                            // Interrupted by onDestroy, stop polling
                            return;
                        }
                    }
                }
            });

            pollThread.start();
        }
        return START_STICKY;
    }

    /**
     * Chooses how applySetting writes a restored value. int16 narrows it to a short and keeps the
     * low 16 bits, while int32 sends the full int.
     */
    protected enum IntWidth {
        int16, int32
    }
}
