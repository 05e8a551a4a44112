package com.normetia.plexfit.cards;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.normetia.plexfit.tracking.RunResult;

/**
 * Shows the last finished run stored under "pref_last_run_result".
 */
public class RunCard {

    private Activity activity;
    private SharedPreferences prefs;
    private View runCard;

    public RunCard(Activity activity) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        runCard = activity.findViewById(R.id.run_card);
    }

    /**
     * Hides the card when no run is stored or the stored one can't be read.
     */
    public void refresh() {
        RunResult run = null;
        try {
            // fromJson gives null for a missing value
            run = new Gson().fromJson(prefs.getString("pref_last_run_result", null), RunResult.class);
        } catch (Exception e) {
            // unreadable result, treated as none
        }

        if (run == null) {
            runCard.setVisibility(View.GONE);
            return;
        }

        ((TextView) activity.findViewById(R.id.run_distance_text)).setText(String.format("%.2f %s", run.getDistance(), run.getDistanceUnit()));
        ((TextView) activity.findViewById(R.id.run_duration_text)).setText(PebbleHelper.formatDuration(run.getDuration()));
        ((TextView) activity.findViewById(R.id.run_steps_text)).setText(String.format("%d steps", run.getSteps()));
        ((TextView) activity.findViewById(R.id.run_cadence_text)).setText(String.format("%d steps/min", run.getCadence()));
        runCard.setVisibility(View.VISIBLE);
    }

}
