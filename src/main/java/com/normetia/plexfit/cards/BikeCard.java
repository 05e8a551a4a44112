package com.normetia.plexfit.cards;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.normetia.plexfit.tracking.BikeResult;

/**
 * Shows the last finished ride stored under "pref_last_bike_result".
 */
public class BikeCard {

    private Activity activity;
    private SharedPreferences prefs;
    private View bikeCard;

    public BikeCard(Activity activity) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        bikeCard = activity.findViewById(R.id.bike_card);
    }

    /**
     * Hides the card when no ride is stored or the stored one can't be read.
     */
    public void refresh() {
        BikeResult ride = null;
        try {
            // fromJson gives null for a missing value
            ride = new Gson().fromJson(prefs.getString("pref_last_bike_result", null), BikeResult.class);
        } catch (Exception e) {
            // unreadable result, treated as none
        }

        if (ride == null) {
            bikeCard.setVisibility(View.GONE);
            return;
        }

        ((TextView) activity.findViewById(R.id.bike_distance_text)).setText(String.format("%.2f %s", ride.getDistance(), ride.getDistanceUnit()));
        ((TextView) activity.findViewById(R.id.bike_duration_text)).setText(PebbleHelper.formatDuration(ride.getDuration()));
        ((TextView) activity.findViewById(R.id.bike_speed_text)).setText(String.format("%.1f %s", ride.getSpeed(), ride.getSpeedUnit()));
        bikeCard.setVisibility(View.VISIBLE);
    }

}
