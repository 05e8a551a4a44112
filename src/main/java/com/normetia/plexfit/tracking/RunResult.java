package com.normetia.plexfit.tracking;

/**
 * A run: the shared tracking values plus the watch's step count and cadence.
 */
public class RunResult extends TrackingResult {

    private int steps;
    private int cadence; // steps per minute
    private int totalSteps;

    /**
     * A final value is also added to the day's total steps.
     */
    public RunResult setSteps(int steps, boolean isFinal) {
        this.steps = steps;
        if (isFinal) {
            totalSteps += steps;
        }
        return this;
    }

    public RunResult setCadence(int cadence) {
        this.cadence = cadence;
        return this;
    }

    public int getSteps() {
        return steps;
    }

    public int getCadence() {
        return cadence;
    }

    @Override
    public void reset() {
        super.reset();
        steps = 0;
        cadence = 0;
    }

    @Override
    public void resetTotals() {
        super.resetTotals();
        totalSteps = 0;
    }

}
