/*
 * Fills the run card's distance, duration, step count and cadence from a stored RunResult, while
 * TrackingCard's refresh decides when the card is shown.
 */
package com.normetia.plexfit.cards;

import android.app.Activity;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.normetia.plexfit.tracking.RunResult;

/**
 * Shows the last finished run stored under "pref_last_run_result".
 */
public class RunCard extends TrackingCard<RunResult> {

    public RunCard(Activity activity) {
        super(activity, R.id.run_card, "pref_last_run_result", RunResult.class);
    }

    @Override
    protected void show(RunResult run) {
        setText(R.id.run_distance_text, String.format("%.2f %s", run.getDistance(), run.getDistanceUnit()));
        setText(R.id.run_duration_text, PebbleHelper.formatDuration(run.getDuration()));
        // Steps and cadence are ints formatted with %d, so a cadence of 168 shows as "168
        // steps/min".
        setText(R.id.run_steps_text, String.format("%d steps", run.getSteps()));
        setText(R.id.run_cadence_text, String.format("%d steps/min", run.getCadence()));
    }
}
