/*
 * Writes finished runs, bike rides and step-count increases into Google Fit, and reads back
 * today's steps and the user's height. The constructor builds a GoogleApiClient with the history,
 * sessions and recording APIs, requests a height recording subscription on it and asks it to
 * connect; the import methods rebuild the client if it is null and ask it to connect again. Each
 * import writes a session through insertSession, then step and distance points through
 * insertStepCount, insertDistance or insertDistanceFromSteps, each of which wraps one point in a
 * DataSet for insertDataSet. The reads and inserts use await, which blocks the calling thread for
 * up to a minute per call. Default shared preferences hold the shared state: the last stored run
 * result, the import log, the height ("prefhht") and the step length ("prefsl").
 */
package com.normetia.plexfit.Background;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.normetia.plexfit.tracking.RunResult;
import com.google.gson.Gson;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleFitManager
{
    private boolean isSubscribed = false;

    private Context context;

    /**
     * Default shared preferences of the given context; they hold the import log, the last run
     * result, the height and the step length.
     */
    private SharedPreferences prefs;

    /**
     * One editor is reused for every write, and each write is followed by commit(), which writes
     * synchronously.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Null until setupClient runs; importSteps, importBike and importRun call setupClient again
     * whenever it is null.
     */
    private GoogleApiClient googleApiClient = null;

    /**
     * Also used as the prefix of every data source name written to Fit (for example "fitinterface
     * - distance"), so changing it changes those names as well as the log tag.
     */
    private String logTag = "fitinterface";

    /**
     * Pattern for the timestamp at the start of each import log line.
     */
    public static String TIME_FORMAT = "HH:mm:ss";

    /**
     * connect() returns at once and the connection comes up asynchronously, which is reported
     * through onConnected in setupClient.
     */
    public GoogleFitManager(Context ctx)
    {
        if(ctx != null)
        {
            context = ctx;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences( ctx );
        prefsEditor = prefs.edit();

        // Must run before the connect request below, because it is what creates the client.
        setupClient();

        if (googleApiClient!=null && (!googleApiClient.isConnected() || !googleApiClient.isConnecting())) {
            googleApiClient.connect();
        }
    }

    /**
     * Replaces googleApiClient with a new client that asks for write scopes on activity, body and
     * location data, then requests a height recording subscription on that client. The
     * subscription outcome is only logged, never stored.
     */
    private void setupClient() {

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.RECORDING_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    // Only the network-lost and service-disconnected causes are logged; any other
                    // cause logs nothing, and no reconnect is attempted here.
                    @Override
                    public void onConnectionSuspended(int cause) {
                        if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                            Log.i(logTag, "Connection lost.  Cause: Network Lost.");
                        } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                            Log.i(logTag, "Connection lost.  Reason: Service Disconnected");
                        }
                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.i(logTag, "Connected!!!");
                    }
                })
                .build();

        // The result arrives asynchronously in the callback, so setupClient returns before the
        // subscription is known to have succeeded.
        Fitness.RecordingApi.subscribe(googleApiClient, DataType.TYPE_HEIGHT)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            // -5001: a subscription already exists
                            if (status.getStatusCode() == -5001) {
                                Log.i(logTag, "Existing subscription for activity detected.");
                            } else {
                                Log.i(logTag, "Successfully subscribed!");
                            }
                        } else {
                            Log.i(logTag, "There was a problem subscribing.");
                        }
                    }
                });

    }

    /**
     * Cancels the height subscription and disconnects a connected client. googleApiClient is not
     * set to null, so later imports reconnect this same client rather than build a new one.
     */
    public void unsubscribe() {
        Fitness.RecordingApi.unsubscribe(googleApiClient, DataType.TYPE_HEIGHT)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            Log.i(logTag, "Successfully unsubscribed");
                        } else {
                            // Subscription not removed
                            Log.i(logTag, "Failed to unsubscribe");
                        }
                    }
                });

        if (googleApiClient!=null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Appends one timestamped line to the "importlog" preference. Nothing in this class trims the
     * log, so it grows by one line per import.
     */
    public void logImport(int toImport, int received, int current)
    {
        // A missing key gives an empty string, so the first call starts a fresh log.
        StringBuilder prevLog = new StringBuilder(prefs.getString("importlog", ""));

        Calendar nowC = Calendar.getInstance();
        // Example line: "14:05:09 : Importing 200 steps (received: 1000 | current: 900)".
        String logStr = String.format("%s : Importing %d steps (received: %d | current: %d)\n", new SimpleDateFormat(TIME_FORMAT).format(nowC.getTime()), toImport, received, current);
        prevLog.append(logStr);

        prefsEditor.putString("importlog", prevLog.toString()).commit();
    }

    /**
     * Writes one distance-delta point of dist metres over startTime to endTime in milliseconds,
     * from a raw data source owned by this app. The result is insertDataSet's; only success is
     * logged here.
     */
    public boolean insertDistance(float dist, long startTime, long endTime)
    {
        DataSource kmSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setName(logTag + " - distance")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet kmSet = DataSet.create(kmSource);

        DataPoint dataPoint = kmSet.createDataPoint().setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);

        dataPoint.getValue(Field.FIELD_DISTANCE)
                .setFloat(dist);

        kmSet.add(dataPoint);
        if(insertDataSet(kmSet))
        {
            Log.i(logTag, "Distance insert was successful!");
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Turns a change in a step counter into a walking session, a step-count point and a distance
     * point, all ending now. new_totaltime and totaltime are active seconds, new_steps and steps
     * are step counts, each given as new and previous values. The step delta is checked against
     * Fit's steps for today minus the steps of the last stored run. Returns true when there is
     * nothing new or when all three inserts succeed. Returns false when Fit already holds at least
     * new_steps, when any insert fails or when an exception is thrown.
     */
    public boolean importSteps(int new_totaltime, int totaltime, int new_steps, int steps)
    {
        // Default delta is the plain counter difference, for example 1000 − 800 = 200.
        int delta = new_steps - steps;
        int deltaTime = new_totaltime - totaltime;

        int lastSteps = 0;
        try
        {
            // A missing key gives a null string, for which Gson returns null, so getSteps throws
            // and the catch below leaves lastSteps at 0.
            lastSteps = new Gson().fromJson(prefs.getString("pref_last_run_result", null), RunResult.class).getSteps();
        }
        catch (Exception ex)
        {
            // no usable stored run result, keep zero
        }

        try
        {
            // getTodaySteps returns -1 on a failed read. The check below then keeps the plain
            // delta.
            int todaySteps = getTodaySteps();
            // Example: 5000 steps in Fit today and 1200 in the last run give 3800.
            int fitToCurrentStepDelta = todaySteps - lastSteps;
            Log.d("GoogleFitSync", String.valueOf(fitToCurrentStepDelta));

            // Example: a Fit delta of 900, new_steps 1000 and steps 800 passes here. Because 900
            // is positive and differs from 800, delta becomes 1000 − 900 = 100 instead of 200.
            if (fitToCurrentStepDelta < new_steps)
            {
                // If the Fit delta equals steps, the plain delta would come out the same anyway,
                // so it is kept.
                if(steps != fitToCurrentStepDelta && fitToCurrentStepDelta > 0)
                {
                    Log.d("GoogleFitSync", String.format(
                            "Fit Step Count: %d | Last Step Count: %d. Delta to Fit will be used",
                            fitToCurrentStepDelta, steps));
                    delta = new_steps - fitToCurrentStepDelta;
                }

                // Any non-positive total, time change, counter or delta counts as nothing to
                // insert and is reported as success.
                if (new_totaltime <=0 || deltaTime <=0 || new_steps <=0 || delta <=0)
                {
                    Log.i(logTag, "No new active data to be inserted");
                    return true;
                }

                // Logged before the inserts, so an attempt is recorded even if the inserts then
                // fail.
                logImport(delta, new_steps, steps);

                if(googleApiClient == null)
                {
                    setupClient();
                }

                if (googleApiClient!=null && (!googleApiClient.isConnected() || !googleApiClient.isConnecting())) {
                    googleApiClient.connect();
                }

                long insertEnd = System.currentTimeMillis();
                // The window spans deltaTime seconds back from now; for example, 600 gives a start
                // 600000 ms earlier.
                long insertStart = insertEnd - (deltaTime * 1000);

                // All three inserts are attempted even when an earlier one fails, and any failure
                // makes the result false.
                int failures = 0;
                if(!insertSession("walking", insertStart, insertEnd))
                {
                    failures++;
                }

                if(!insertStepCount(delta,insertStart, insertEnd))
                {
                    failures++;
                }

                // Repeats the window above rather than reusing insertStart, so both must stay
                // in step.
                if(!insertDistanceFromSteps(delta, insertEnd - (deltaTime*1000), insertEnd))
                {
                    failures++;
                }

                return failures <= 0;
            } else
            {
                Log.d("GoogleFitSync", String.format(
                        "Fit Step Count: %d | Current Step Count: %d. No import will be done",
                        fitToCurrentStepDelta, new_steps));
                // Unlike the no-new-data case above, this path reports false.
                return false;
            }
        } catch (Exception ex)
        {
            // Exceptions from the logging or from the session insert, which has no catch of its
            // own, end here and give false.
            Log.e(logTag, "import error", ex.fillInStackTrace());
        }

        return false;
    }

    /**
     * A count of zero or below writes nothing and returns true, so callers that count failures do
     * not count it as one.
     */
    public boolean insertStepCount(int steps, long startTime, long endTime)
    {
        if (steps > 0) {

            DataSource stepSource = new DataSource.Builder()
                    .setAppPackageName(context)
                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                    .setName(logTag + " - step count")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSet stepSet = DataSet.create(stepSource);

            DataPoint dataPoint = stepSet.createDataPoint().setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);

            dataPoint.getValue(Field.FIELD_STEPS)
                    .setInt(steps);

            stepSet.add(dataPoint);
            if(insertDataSet(stepSet))
            {
                Log.i(logTag, "Step count insert was successful!");
                return true;
            }
            else
            {
                return false;
            }
        } else {
            Log.i(logTag, "No new step count data to be inserted");
            return true;
        }
    }

    /**
     * Writes one activity segment, such as a sleep stage ("sleep.deep"), covering startTime to
     * endTime in milliseconds.
     */
    public boolean insertActivitySegment(String activity, long startTime, long endTime)
    {
        DataSource segmentSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setName(logTag + " - activity segment")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet segmentSet = DataSet.create(segmentSource);

        DataPoint dataPoint = segmentSet.createDataPoint().setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);

        dataPoint.getValue(Field.FIELD_ACTIVITY)
                .setActivity(activity);

        segmentSet.add(dataPoint);
        // Unlike the other writers, this returns insertDataSet's result without logging a success
        // message of its own.
        return insertDataSet(segmentSet);
    }

    /**
     * Writes a biking session and, when dist is positive, a distance point. timeStart is in
     * milliseconds and timeDuration in seconds. A non-positive duration returns false without
     * writing anything.
     */
    public boolean importBike(long timeStart, int timeDuration, double dist) {
        // Stays false unless the try block completes.
        boolean allSuccess = false;

        if(timeDuration <= 0)
        {
            Log.i(logTag, "No new bike data to import");
            return false;
        }

        try {
            if(googleApiClient == null)
            {
                setupClient();
            }

            if (googleApiClient!=null && (!googleApiClient.isConnected() || !googleApiClient.isConnecting())) {
                googleApiClient.connect();
            }

            // Example: timeStart 1000000 and 60 seconds give a window from 1003000 to 1063000.
            long startTime = timeStart + 3000;
            long endTime = startTime + timeDuration * 1000;

            int failures = 0;

            if(!insertSession("biking", startTime, endTime))
                failures++;

            // A distance of zero or below skips the distance point without counting as a failure.
            if (dist>0) {
                if(!insertDistance((float)dist, startTime, endTime))
                    failures++;
            }

            allSuccess = failures <= 0;
        } catch (Exception ex) {
            Log.e(logTag, "Google Fit Errors", ex.fillInStackTrace());
            allSuccess = false;
        }

        return allSuccess;
    }

    /**
     * Writes a running session, a step-count point and a distance point over the same window as
     * importBike. The distance is either the given one or an estimate from the stored height. A
     * non-positive duration returns false without writing anything.
     */
    public boolean importRun(long timeStart, int timeDuration, int totalSteps, double dist) {
        boolean allSuccess = false;

        if(timeDuration <= 0)
        {
            Log.i(logTag, "No new run data to import");
            return false;
        }

        try {
            if(googleApiClient == null)
            {
                setupClient();
            }

            if (googleApiClient!=null && (!googleApiClient.isConnected() || !googleApiClient.isConnecting())) {
                googleApiClient.connect();
            }

            long startTime = timeStart + 3000;
            long endTime = startTime + timeDuration * 1000;

            int failures = 0;

            if(!insertSession("running", startTime, endTime))
                failures++;

            // insertStepCount returns true for zero or negative steps, so a run without steps can
            // still fully succeed.
            if(!insertStepCount(totalSteps,startTime, endTime))
                failures++;

            // Example: 1000 steps with the default height of 1.76 gives 1000 × 0.72864 = 728.64.
            if (dist<=0) {
                // estimate the distance from the stored height
                if(!insertDistance(totalSteps * (prefs.getFloat("prefhht", 1.76f) * 0.414f), startTime, endTime))
                    failures++;
            }
            else
            {
                if(!insertDistance((float)dist, startTime, endTime))
                    failures++;
            }

            allSuccess = failures <= 0;
        } catch (Exception ex) {
            Log.e(logTag, "error", ex.fillInStackTrace());
            allSuccess = false;
        }

        return allSuccess;
    }

    /**
     * Shared path for every data-point write. A non-success status, including one from the
     * one-minute timeout, gives false, and so does any exception.
     */
    public boolean insertDataSet(DataSet dataSet)
    {
        try
        {
            Log.i(logTag, "Inserting the dataset in the History API");
            // await blocks the calling thread; anything it throws is caught below.
            Status insertStatus = Fitness.HistoryApi.insertData(googleApiClient, dataSet)
                    .await(1, TimeUnit.MINUTES);

            if (!insertStatus.isSuccess()) {
                Log.i(logTag, "There was a problem inserting the dataset.");
                return false;
            }
            else
            {
                Log.i(logTag, "Data insert was successful!");
                return true;
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The identifier is "PlexFit-" plus timeStop, so two sessions ending in the same millisecond
     * share an identifier. The name is the upper-cased type, the description is "PlexFitImport"
     * and the activity is the type as given.
     */
    public boolean insertSession(String type, long timeStart, long timeStop)
    {
        Session session = new Session.Builder()
                .setName(type.toUpperCase())
                .setDescription("PlexFitImport")
                .setIdentifier(String.format("PlexFit-%d", timeStop))
                .setActivity(type)
                .setStartTime(timeStart, TimeUnit.MILLISECONDS)
                .setEndTime(timeStop, TimeUnit.MILLISECONDS)
                .build();

        SessionInsertRequest insertRequest =  new SessionInsertRequest.Builder()
                .setSession(session)
                .build();

        // Nothing here catches exceptions, so they reach the try blocks of the import methods.
        Status status = Fitness.SessionsApi.insertSession(googleApiClient, insertRequest)
                .await(1, TimeUnit.MINUTES);

        if (!status.isSuccess()) {
            Log.i(logTag, "There was a problem inserting the session: " + status.getStatusMessage());
            return false;
        }
        else
        {
            Log.i(logTag, "Session insert was successful!");
            return true;
        }
    }

    /**
     * Reads one height point from a fixed 2014 start until now. It also stores the height as
     * "prefhht" and a step length of height × 0.414 as "prefsl". Returns -99 when no point exists.
     */
    public float getUserHeight()
    {
        Calendar start = Calendar.getInstance();
        // Hour, minute and second stay at the current time.
        start.set(Calendar.YEAR, 2014);
        start.set(Calendar.MONTH, Calendar.JUNE);
        start.set(Calendar.DATE, 25);

        Date from = start.getTime();

        Date to = new Date();
        DataReadRequest readHeightRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_HEIGHT)
                .setTimeRange(from.getTime(), to.getTime(), TimeUnit.MILLISECONDS)
                .setLimit(1)
                .build();

        // There is no try here, so an exception from the read reaches the caller;
        // insertDistanceFromSteps passes it on to importSteps, whose catch handles it.
        DataReadResult heightResult =
                Fitness.HistoryApi.readData(googleApiClient, readHeightRequest).await(1, TimeUnit.MINUTES);

        // setLimit(1) above allows at most one point in this list.
        List<DataPoint> dataPoints = heightResult.getDataSet(DataType.TYPE_HEIGHT).getDataPoints();

        if(dataPoints.size() > 0)
        {
            DataPoint heightPoint  = dataPoints.iterator().next();

            float height =  heightPoint.getValue(Field.FIELD_HEIGHT).asFloat();

            // importRun reads this value to estimate a run's distance when none is given.
            prefsEditor.putFloat("prefhht", height).commit();

            // Example: a height of 1.76 gives 0.72864, the same as the fallback step length used
            // in insertDistanceFromSteps.
            float stepLength = height * 0.414f;

            // insertDistanceFromSteps reads this as the step length.
            prefsEditor.putFloat("prefsl", stepLength).commit();

            return height;
        }
        else
        {
            // Callers in this class ignore the returned value and read the stored preferences
            // instead.
            return -99;
        }
    }

    /**
     * Sums every step-count delta from local midnight until now. Returns 0 when Fit has no points
     * and -1 when an exception is thrown.
     */
    public int getTodaySteps()
    {
        int steps = -1;

        try {
            Calendar calendar = Calendar.getInstance();
            long endTime = calendar.getTimeInMillis();
            // Midnight in the device's default time zone, because Calendar.getInstance() uses it.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long startTime = calendar.getTimeInMillis();

            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_STEP_COUNT_DELTA)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(googleApiClient, readRequest).await(1, TimeUnit.MINUTES);

            // Set to 0 only after the read returns, so a failure earlier keeps -1.
            steps = 0;
            for (DataPoint dp : dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA).getDataPoints()) {
                steps += dp.getValue(Field.FIELD_STEPS).asInt();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            steps = -1;
        }

        return steps;
    }

    /**
     * Distance is steps × stored step length. Example: 100 steps × 0.72864 = 72.864 metres,
     * inserted over the given window.
     */
    public boolean insertDistanceFromSteps(int steps, long startTime, long endTime)
    {
        float stepLen = prefs.getFloat("prefsl", 0);

        if(stepLen <= 0)
        {
            // Stores "prefsl" only when Fit returns a height; any exception it throws passes on to
            // the caller.
            getUserHeight();
            // With no stored step length, 0.72864 is used, which is the value a height of 1.76
            // gives.
            stepLen =  prefs.getFloat("prefsl", 0.72864f);
        }

        float dist = steps * stepLen;

        return insertDistance(dist, startTime, endTime);
    }
}
