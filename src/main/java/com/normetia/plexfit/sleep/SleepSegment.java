/*
 * Immutable run of one sleep stage, holding its start time, its duration in milliseconds and the
 * stage label; SleepSession creates one each time the stage changes and one for the final run.
 */
package com.normetia.plexfit.sleep;

public class SleepSegment {

    private long startTime;
    private String stage;
    private long duration;

    public SleepSegment(long startTime, String stage, long duration) {
        this.startTime = startTime;
        this.stage     = stage;
        this.duration  = duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getStage() {
        return stage;
    }

    public long getDuration() {
        return duration;
    }
}
