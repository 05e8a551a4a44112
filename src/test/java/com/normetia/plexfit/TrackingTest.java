/*
 * Drives runs and rides the way the watch starts them. A one-key message starts a location
 * service, a simulated GPS fix links it, and later fixes stream distance, duration and speed back
 * to the watch as strings. Ending messages then fill the result cards and the Fit session and data
 * points, which are read through WatchSyncTest's helpers. Each test calls start first, because it
 * sets main and gps, grants location permission and launches the activity and background task.
 */
package com.normetia.plexfit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.normetia.plexfit.Background.BgTask;
import com.normetia.plexfit.Background.BikeLocationService;
import com.normetia.plexfit.Background.RunLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static com.normetia.plexfit.WatchSyncTest.points;
import static com.normetia.plexfit.WatchSyncTest.session;
import static com.normetia.plexfit.WatchSyncTest.uint8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Runs and rides started from the watch: GPS tracking streamed to the watch, cards and Fit. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * 0.009 degrees of latitude is about one kilometre.
     */
    private static final Location START = fix(0), ONE_KM = fix(0.009);
    /**
     * The expected text is formatted from the real distance between the two fixes, so it does not
     * rest on how close 0.009 degrees comes to 1 km.
     */
    private static final String DISTANCE = String.format("%.2f km", START.distanceTo(ONE_KM) / 1000.0);
    private PlexFitMain main;
    private ShadowLocationManager gps;

    @Test
    public void runStreamedToWatchThenStoredShownAndUploaded() throws Exception {
        start();
        long begin = System.currentTimeMillis();
        // Key 100 set to 1 starts a run and its RunLocationService.
        Host.watchSends(uint8(100, 1));
        track(RunLocationService.class);
        // Key 51 shows "Linked" after the first fix, then the distance once a second fix arrives.
        Host.waitFor(() -> "Linked".equals(sentString(51)));
        gps.simulateLocation(ONE_KM);
        Host.waitFor(() -> DISTANCE.equals(sentString(51)));

        PebbleDictionary end = new PebbleDictionary();
        // Key 50 ends the run with steps and seconds. 3000 steps over 1200 s, which is 20 minutes,
        // gives 150 steps/min.
        end.addString(50, "3000,1200");
        Host.watchSends(end);
        Host.waitFor(() -> main.findViewById(R.id.run_card).getVisibility() == View.VISIBLE);
        assertEquals("3000 steps", text(R.id.run_steps_text));
        assertEquals("150 steps/min", text(R.id.run_cadence_text));
        assertEquals("00:20:00", text(R.id.run_duration_text));
        assertEquals(DISTANCE, text(R.id.run_distance_text));

        Host.waitFor(() -> session("running", begin) != null);
        Session run = session("running", begin);
        long from = run.getStartTime(TimeUnit.MILLISECONDS), to = run.getEndTime(TimeUnit.MILLISECONDS);
        // The session spans the 1200 seconds the watch reported, not the time the test took.
        assertEquals(1200000, to - from);
        Host.waitFor(() -> points(DataType.TYPE_STEP_COUNT_DELTA, from, to).size() == 1);
        assertEquals(3000, points(DataType.TYPE_STEP_COUNT_DELTA, from, to).get(0).getValue(Field.FIELD_STEPS).asInt());
    }

    @Test
    public void cancelledRunStopsTrackingAndStoresNothing() throws Exception {
        start();
        Host.watchSends(uint8(100, 1));
        track(RunLocationService.class);
        // Key 101 cancels the run.
        Host.watchSends(uint8(101, 1));
        // A one-element array lets the lambda hand back the stopped intent.
        Intent[] stopped = new Intent[1];
        Host.waitFor(() -> (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null);
        assertEquals(RunLocationService.class.getName(), stopped[0].getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("pref_last_run_result"));
        assertEquals(View.GONE, main.findViewById(R.id.run_card).getVisibility());
    }

    @Test
    public void runWithoutGpsDistanceIsEstimatedFromStepLength() throws Exception {
        start();
        long begin = System.currentTimeMillis();
        Host.watchSends(uint8(100, 1));
        PebbleDictionary end = new PebbleDictionary();
        end.addString(50, "1000,600");
        Host.watchSends(end);
        Host.waitFor(() -> session("running", begin) != null);
        Session run = session("running", begin);
        long from = run.getStartTime(TimeUnit.MILLISECONDS), to = run.getEndTime(TimeUnit.MILLISECONDS);
        Host.waitFor(() -> points(DataType.TYPE_DISTANCE_DELTA, from, to).size() == 1);
        // With no fixes, the distance is 1000 steps × 1.76 × 0.414 ≈ 728.64, checked within 0.01.
        assertEquals(1000 * 1.76f * 0.414f, points(DataType.TYPE_DISTANCE_DELTA, from, to).get(0)
                .getValue(Field.FIELD_DISTANCE).asFloat(), 0.01);
    }

    @Test
    public void runTrackingStopsWithTheService() throws Exception {
        BgTask task = start();
        Host.watchSends(uint8(100, 1));
        track(RunLocationService.class);
        Host.waitFor(() -> "Linked".equals(sentString(51)));
        // Destroying the background task also stops the running location service.
        task.onDestroy();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(RunLocationService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void rideStreamedToWatchThenShownAndUploaded() throws Exception {
        start();
        long begin = System.currentTimeMillis();
        // Key 104 starts a ride and its BikeLocationService, and key 54 reports the status and
        // later the duration.
        Host.watchSends(uint8(104, 1));
        track(BikeLocationService.class);
        Host.waitFor(() -> "Linked".equals(sentString(54)));
        // Moving the clock 10 minutes before the second fix makes the ride last 600 s. The speed
        // is then the distance / 600 s × 3.6, about 6 km/h for 1 km.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        gps.simulateLocation(ONE_KM);
        String speed = String.format("%.1f km/h", START.distanceTo(ONE_KM) / 600.0 * 3.6);
        Host.waitFor(() -> "00:10:00".equals(sentString(54)));
        // Distance and speed arrive under keys 52 and 53.
        assertEquals(DISTANCE, sentString(52));
        assertEquals(speed, sentString(53));

        // Key 105 ends the ride, and the card and the 600,000 ms session carry the values tracked
        // so far.
        Host.watchSends(uint8(105, 1));
        Host.waitFor(() -> main.findViewById(R.id.bike_card).getVisibility() == View.VISIBLE);
        assertEquals(DISTANCE, text(R.id.bike_distance_text));
        assertEquals("00:10:00", text(R.id.bike_duration_text));
        assertEquals(speed, text(R.id.bike_speed_text));
        Host.waitFor(() -> session("biking", begin) != null);
        Session ride = session("biking", begin);
        assertEquals(600000, ride.getEndTime(TimeUnit.MILLISECONDS) - ride.getStartTime(TimeUnit.MILLISECONDS));
    }

    private BgTask start() throws Exception {
        Host.register();
        // Location permission is granted before the activity and the background task are started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = Host.launch().get();
        BgTask task = Host.startBgTask();
        gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return task;
    }

    /** Runs the location service the watch's message started and gives it a first fix. */
    private void track(Class<? extends android.app.Service> service) throws Exception {
        // Waits until the app has asked to start the service, then runs it and feeds it the first
        // fix.
        Host.waitFor(() -> {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
                if (intent.getComponent().getClassName().equals(service.getName()))
                    return true;
            return false;
        });
        Host.runStartedService(service);
        gps.simulateLocation(START);
    }

    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(0);
        // Both fixes are static, so each is stamped with the time the class was loaded.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String sentString(int key) {
        // Returns null while nothing has been sent with the key, which the waitFor conditions
        // handle by calling equals on the expected text.
        PebbleDictionary msg = Host.lastSentWith(key);
        return msg == null ? null : msg.getString(key);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
