package com.normetia.plexfit.tracking;

import android.content.Context;

import com.normetia.plexfit.PebbleHelper;

/**
 * State shared by a tracked run or ride: the live values streamed from the location service,
 * the current activity's meters and duration, and the day's totals. Stored as JSON with Gson, so
 * it holds only plain fields.
 */
public abstract class TrackingResult {

    private double distance;
    private String distanceUnit;
    private double speed;
    private String speedUnit;
    private double distanceInMeters;
    private int duration; // seconds
    private long startTime = System.currentTimeMillis();

    // Day's totals, added to whenever a value is marked final.
    private double totalDistanceInMeters;
    private int totalDuration; // seconds

    public TrackingResult setDistance(double distance) {
        this.distance = distance;
        return this;
    }

    public TrackingResult setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
        return this;
    }

    public TrackingResult setSpeed(double speed) {
        this.speed = speed;
        return this;
    }

    public TrackingResult setSpeedUnit(String speedUnit) {
        this.speedUnit = speedUnit;
        return this;
    }

    /**
     * A final value is also added to the day's total distance.
     */
    public TrackingResult setDistanceInMeters(double distanceInMeters, boolean isFinal) {
        this.distanceInMeters = distanceInMeters;
        if (isFinal) {
            totalDistanceInMeters += distanceInMeters;
        }
        return this;
    }

    /**
     * A final value is also added to the day's total duration.
     */
    public TrackingResult setDuration(int duration, boolean isFinal) {
        this.duration = duration;
        if (isFinal) {
            totalDuration += duration;
        }
        return this;
    }

    public double getDistance() {
        return distance;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public double getSpeed() {
        return speed;
    }

    public String getSpeedUnit() {
        return speedUnit;
    }

    public double getDistanceInMeters() {
        return distanceInMeters;
    }

    public int getDuration() {
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Clears the current activity and starts it now; the day's totals are kept.
     */
    public void reset() {
        distance = 0;
        distanceUnit = null;
        speed = 0;
        speedUnit = null;
        distanceInMeters = 0;
        duration = 0;
        startTime = System.currentTimeMillis();
    }

    public void resetTotals() {
        totalDistanceInMeters = 0;
        totalDuration = 0;
    }

    /**
     * Sets the distance and average speed from the meters and duration, in miles for "us" and in
     * kilometers otherwise.
     */
    public void finalizeResult(Context context) {
        String countryCode = PebbleHelper.getCountryCode(context);
        boolean useMiles = countryCode != null && countryCode.contentEquals("us");

        distance = useMiles ? distanceInMeters / 1609.34 : distanceInMeters / 1000.0;
        distanceUnit = useMiles ? "mi" : "km";
        speed = distance / (duration / 3600.0);
        speedUnit = useMiles ? "mph" : "km/h";
    }

}
