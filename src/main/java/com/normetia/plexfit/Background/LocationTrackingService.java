/*
 * Base for the run and ride GPS services; each subclass supplies the lock action, the extra prefix
 * and whether a duration is sent. onStartCommand resets the ride state and subscribes to GPS fixes
 * on the main looper. onLocationChanged then adds up the distance between consecutive fixes and
 * broadcasts converted distance and speed locally, and onDestroy unsubscribes. A new start clears
 * the previous ride's distance and start time.
 */
package com.normetia.plexfit.Background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.normetia.plexfit.PebbleHelper;

/**
 * Tracks GPS fixes for a run or ride and broadcasts the distance and speed to BgTask. The first
 * fix sends the lock action; every later one sends prefix + "ls_intent_update" with
 * prefix + "ls_..." extras.
 */
public abstract class LocationTrackingService extends Service implements LocationListener {

    private String logTag = "locationtracking";

    /**
     * Action of the broadcast sent on the first fix, e.g. "bike_gps_locking" for
     * BikeLocationService.
     */
    private final String lockAction;
    /**
     * Goes in front of the update action and every extra key: empty for runs and "bike_" for
     * rides, so the two services' broadcasts stay apart.
     */
    private final String prefix;
    /**
     * Only when true is the elapsed time added as the ls_time_in_s extra.
     */
    private final boolean sendsDuration;

    private LocationManager locationManager;
    private Location lastLocation;
    private double distanceInMeters;
    private long startTime;
    private boolean useMiles;

    protected LocationTrackingService(String lockAction, String prefix, boolean sendsDuration) {
        this.lockAction = lockAction;
        this.prefix = prefix;
        this.sendsDuration = sendsDuration;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "Location tracking started: " + lockAction);

        // Clearing the last fix makes the next fix count as a new lock instead of adding the
        // distance from the previous ride's last point.
        lastLocation = null;
        distanceInMeters = 0;
        // elapsedRealtime is monotonic, so wall clock changes don't alter the elapsed time.
        startTime = SystemClock.elapsedRealtime();
        // Same unit choice as the summary card: only "us" means miles
        useMiles = "us".equals(PebbleHelper.getCountryCode(this));

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Every fix the GPS delivers, no extra time or distance filter
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this,
                    Looper.getMainLooper());
        } catch (SecurityException ex) {
            // Without permission no fix arrives, so no lock or update is ever broadcast, although
            // the service keeps running.
            Log.e(logTag, "No location permission", ex);
        }

        // If the system kills the service it is not recreated, so tracking stops until the service
        // is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationManager is null when onStartCommand never ran.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);

        if (lastLocation == null) {
            // First fix: GPS is locked
            lastLocation = location;
            broadcaster.sendBroadcast(new Intent(lockAction));
            return;
        }

        // distanceTo gives meters along the earth's surface between the two fixes.
        distanceInMeters += lastLocation.distanceTo(location);
        lastLocation = location;

        long elapsedMillis = SystemClock.elapsedRealtime() - startTime;

        // Speed in m/s: the fix's own when it has one, else the average since the start
        double speed = 0;
        if (location.hasSpeed()) {
            speed = location.getSpeed();
        } else if (elapsedMillis > 0) {
            // For example, 1500 m after 300000 ms gives 1500 / 300 = 5 m/s.
            speed = distanceInMeters / (elapsedMillis / 1000.0);
        }

        Intent update = new Intent(prefix + "ls_intent_update");
        if (useMiles) {
            // For example, 5000 m gives 5000 / 1609.34 ≈ 3.11 mi, and 5 m/s gives 5 * 3600 /
            // 1609.34 ≈ 11.18 mph.
            update.putExtra(prefix + "ls_distance", distanceInMeters / 1609.34)
                    .putExtra(prefix + "ls_distance_unit", "mi")
                    .putExtra(prefix + "ls_speed", speed * 3600 / 1609.34)
                    .putExtra(prefix + "ls_speed_unit", "mph");
        } else {
            // For example, 5000 m gives 5.00 km, and 5 m/s gives 18 km/h.
            update.putExtra(prefix + "ls_distance", distanceInMeters / 1000.0)
                    .putExtra(prefix + "ls_distance_unit", "km")
                    .putExtra(prefix + "ls_speed", speed * 3.6)
                    .putExtra(prefix + "ls_speed_unit", "km/h");
        }
        // Raw meters are sent in both unit systems.
        update.putExtra(prefix + "ls_dist_in_m", distanceInMeters);
        // The time is truncated to whole seconds, so 90500 ms gives 90.
        if (sendsDuration)
            update.putExtra(prefix + "ls_time_in_s", (int) (elapsedMillis / 1000));

        broadcaster.sendBroadcast(update);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
