/*
 * Fills the ride card's distance, duration and average speed text from a stored BikeResult, while
 * TrackingCard decides whether the card is shown.
 */
package com.normetia.plexfit.cards;

import android.app.Activity;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.normetia.plexfit.tracking.BikeResult;

/**
 * Shows the last finished ride stored under "pref_last_bike_result".
 */
public class BikeCard extends TrackingCard<BikeResult> {

    public BikeCard(Activity activity) {
        super(activity, R.id.bike_card, "pref_last_bike_result", BikeResult.class);
    }

    @Override
    protected void show(BikeResult ride) {
        // Two decimals, so 12.3456 km shows as "12.35 km"; the speed on the line below gets one.
        setText(R.id.bike_distance_text, String.format("%.2f %s", ride.getDistance(), ride.getDistanceUnit()));
        setText(R.id.bike_duration_text, PebbleHelper.formatDuration(ride.getDuration()));
        setText(R.id.bike_speed_text, String.format("%.1f %s", ride.getSpeed(), ride.getSpeedUnit()));
    }
}
